package net.daum.android.solcalendar.share;

/**
 * What is shared. The order is the value of ShareBar's shareType attribute (link=0, photo=1).
 */
public enum ShareType {
    LINK,
    PHOTO
}
