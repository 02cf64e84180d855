// Stand-in for the Facebook SDK (not served by any registry): the error a refused sign-in, permission
// request or request without an open session reports.
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
