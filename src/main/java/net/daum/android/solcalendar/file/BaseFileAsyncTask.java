/*
 * Base for file tasks that show a progress dialog while they run and report an int result to an
 * optional listener. onPreExecute opens the dialog on the UI thread, subclasses do their work in
 * doInBackground, and onPostExecute passes the result to performPostExecute before dismissing the
 * dialog. Cancellation only dismisses the dialog. The setters return this for chaining and must be
 * called before execute to have any effect.
 */
package net.daum.android.solcalendar.file;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.view.widget.CustomProgressDialog;

public class BaseFileAsyncTask extends AsyncTask<FileAsyncTaskParam, String, Integer> {
    protected OnExecuteListener mListener;
    protected Context mContext;
    protected CustomProgressDialog dialog;
    protected String mProgressMsg;

    public interface OnExecuteListener {
        public void onPostExecute(int result, File resultFile);
    }
    
    public BaseFileAsyncTask(Context context) {
        mContext = context;
    }
    
    public BaseFileAsyncTask setOnExecuteListener(OnExecuteListener lis) {
        mListener = lis;
        return this;
    }
    
    public BaseFileAsyncTask setProgressMessage(String msg) {
        mProgressMsg = msg;
        return this;
    }
    
    /**
     * The string is resolved immediately, so mContext must be non-null.
     */
    public BaseFileAsyncTask setProgressMessage(int msgId) {
        mProgressMsg = mContext.getString(msgId);
        return this;
    }
    
    protected void performPostExecute(int result) {
        if(mListener != null)
            mListener.onPostExecute(result, null);
    }
    
    @Override
    protected void onPreExecute() {
        if(mContext != null) {
            // Falls back to the generic loading text when no message was set.
            dialog = CustomProgressDialog.show(mContext, null, mProgressMsg == null ? mContext.getString(R.string.loading) : mProgressMsg);
        }
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(FileAsyncTaskParam... params) {
        // The default does no work and reports 0.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        performPostExecute(result);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
