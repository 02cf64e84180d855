package net.daum.mf.login.impl;

import net.daum.mf.common.net.WebClient;

/**
 * Helpers shared by the login actors.
 */
class LoginActorUtil {

    /**
     * Sets the client's Connection header for the next request; the actors send "Close" first
     * and retry a failed post once with keep-alive.
     */
    static void setKeepAliveIfNeeded(WebClient webClient, boolean keepAlive) {
        webClient.setKeepAlive(keepAlive);
    }
}
