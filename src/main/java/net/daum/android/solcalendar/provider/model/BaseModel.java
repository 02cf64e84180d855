package net.daum.android.solcalendar.provider.model;

/**
 * Common base of the ORMLite row models served by the app's content providers: every row has a
 * generated "_id".
 */
public abstract class BaseModel {
    public abstract long getId();
}
