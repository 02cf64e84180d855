/*
 * Runs SharedEventDao.getSharedUri on an AsyncTask and reports the outcome through a callback on
 * the main thread. load starts a task only when none is running, as tracked by mIsLoading, which
 * is cleared when the task finishes or is cancelled. A completed task calls onStart, then
 * onSuccess with a non-empty link or onFailed with a code and message, then onFinish. A cancelled
 * task calls onStart and then only onFinish. setCallback returns the loader so it can be chained
 * with load.
 */
package net.daum.android.solcalendar.shared;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.daum.android.solcalendar.util.DebugUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

public class SharedEventUriLoader {
	private static final String TAG = SharedEventUriLoader.class.getSimpleName();
	
	SharedEventUriLoaderCallback mSharedEventUriLoaderCallback;
	SharedEventUriTaskLoader mTaskLoader;
	AtomicBoolean mIsLoading = new AtomicBoolean(false);
	Context mContext;
	
	public SharedEventUriLoader(Context context){
		mContext = context;
	}
	
	public SharedEventUriLoader setCallback(SharedEventUriLoaderCallback callback){
		this.mSharedEventUriLoaderCallback = callback;
		return this;
	}
	
	public void load(long eventId){
		// Calls made while a task is in flight are dropped, not queued, so the later event id is
		// ignored.
		if(mIsLoading.get() == false){
			mIsLoading.set(true);
			mTaskLoader = new SharedEventUriTaskLoader();
			mTaskLoader.execute(eventId);
		}
	}
	
	public void cancel(){
		// Only a running task is interrupted; the flag is cleared later in onCancelled.
		if(mIsLoading.get() == true){
			if(mTaskLoader != null){
				mTaskLoader.cancel(true);
			}
		}
	}
	
	private class SharedEventUriTaskLoader extends AsyncTask<Long, Void, String>{

		/**
		 * 500 is the default, so a failing retcode, which returns null without throwing, is
		 * reported as 500 with an empty message.
		 */
		int errorCode = 500;
		String errorMsg = "";
		
		@Override
		protected void onPreExecute() {
			if(mSharedEventUriLoaderCallback != null){
				mSharedEventUriLoaderCallback.onStart();
			}
		}
		
		@Override
		protected String doInBackground(Long... params) {
			String result = null;
			long eventId = params[0];
			try {
				result = SharedEventDao.getSharedUri(mContext, eventId);
			} catch (IOException e) {
				errorCode = 500;
				errorMsg = e.getMessage();
				DebugUtils.e(TAG, e, e.getMessage());
			} catch (JSONException e) {
				// JSON parse failures report 300, I/O failures 500.
				errorCode = 300;
				errorMsg = e.getMessage();
				DebugUtils.e(TAG, e, e.getMessage());
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(mSharedEventUriLoaderCallback != null && !isCancelled()){
				// A null or empty link counts as failure.
				if(!StringUtils.isEmpty(result)){
					mSharedEventUriLoaderCallback.onSuccess(result);
				}else{
					mSharedEventUriLoaderCallback.onFailed(errorCode, errorMsg);
				}
				mSharedEventUriLoaderCallback.onFinish();
			}
			
			mIsLoading.set(false);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(mSharedEventUriLoaderCallback != null){
				mSharedEventUriLoaderCallback.onFinish();
			}
			mIsLoading.set(false);
		}
	}
	
	public interface SharedEventUriLoaderCallback {
		public void onStart();
		public void onSuccess(String uri);
		public void onFailed(int errorCode, String errorMsg);
		public void onFinish();
	}
}
