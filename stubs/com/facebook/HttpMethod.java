// Stand-in for the Facebook SDK (not served by any registry): the HTTP method of a graph request.
package com.facebook;

public enum HttpMethod {
    GET, POST
}
