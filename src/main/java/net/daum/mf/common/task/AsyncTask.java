package net.daum.mf.common.task;

/**
 * The library's name for {@link android.os.AsyncTask}; it adds nothing.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
