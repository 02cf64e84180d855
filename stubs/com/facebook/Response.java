// Stand-in for the Facebook SDK (not served by any registry): the outcome of a Request; no error means
// success.
package com.facebook;

public class Response {
    private final Exception error;

    Response(Exception error) {
        this.error = error;
    }

    public Exception getError() {
        return error;
    }
}
