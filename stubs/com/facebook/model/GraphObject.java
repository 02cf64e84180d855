// Stand-in for the Facebook SDK (not served by any registry): base type of graph data.
package com.facebook.model;

public interface GraphObject {
}
