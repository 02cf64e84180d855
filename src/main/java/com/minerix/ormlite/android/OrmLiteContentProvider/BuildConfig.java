package com.minerix.ormlite.android.OrmLiteContentProvider;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
