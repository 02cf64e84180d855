// Stand-in for the Facebook SDK (not served by any registry): the states a Session reports.
package com.facebook;

public enum SessionState {
    OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
