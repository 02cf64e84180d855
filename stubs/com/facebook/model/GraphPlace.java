// Stand-in for the Facebook SDK (not served by any registry): a place to tag a post with (only held).
package com.facebook.model;

public interface GraphPlace extends GraphObject {
}
