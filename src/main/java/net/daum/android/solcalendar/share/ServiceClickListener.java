package net.daum.android.solcalendar.share;

import net.daum.android.solcalendar.util.Function;

/**
 * Told which service of a ShareBar was tapped.
 */
public interface ServiceClickListener extends Function<ShareService> {
}
