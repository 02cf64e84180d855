package net.daum.android.solcalendar.util;

/**
 * A callback that takes one value.
 */
public interface Function<T> {
    void apply(T value);
}
