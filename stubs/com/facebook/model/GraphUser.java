// Stand-in for the Facebook SDK (not served by any registry): the signed-in user a "me" request returns.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
