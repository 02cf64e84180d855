// Stand-in for the Facebook SDK (not served by any registry): the error of a sign-in the user cancels.
// This stand-in shows no sign-in screen, so it never raises it; callers only test for the type.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
