/*
 * Singleton that checks for a newer app version and opens its download. request starts a
 * background task that stores the AppInfoDao result in mAppInfoModel, saves the request time and
 * notifies observers. It is throttled only while a model is cached. The query methods read that
 * shared model and fall back to defaults while it is null. showDownloadDialog and startDownload
 * use it to prompt the user and to open the web or market link.
 */
package net.daum.android.solcalendar.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.daum.android.solcalendar.CalendarApplication;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.common.ObserverManager;
import net.daum.android.solcalendar.util.ApplicationUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.NetworkConnectionUtil;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;
import net.daum.mf.common.task.AsyncTask;

import org.json.JSONException;

public final class UpdateManager {
    private static final String TAG = UpdateManager.class.getSimpleName();
    private static final UpdateManager instance = new UpdateManager();

    /**
     * Thirty minutes in milliseconds: 1000 * 60 * 30 = 1,800,000.
     */
    private static final long REQUEST_UPDATE_INTERVAL = 1000 * 60 * 30;
    public static final String DEFAULT_VERSION = "0.0.0";
    private RequestUpdateAsyncTask mRequestTask;
    private AppInfoModel mAppInfoModel;

    /**
     * Set false when a task is constructed and true when its background work ends, whether or not
     * the fetch succeeded.
     */
    private final AtomicBoolean mDoneUpdateCheck = new AtomicBoolean();

    public static UpdateManager getInstance() {
        return instance;
    }

    public void request(Context context) {
        if (NetworkConnectionUtil.getInstance().isNetworkConnected()) {
            long now = System.currentTimeMillis();
            long lastTime = PreferenceUtils.getLastRequestedAppInfoTime(context);
            // A request is skipped only when both conditions hold. For example, a request 10
            // minutes ago with a cached model is skipped, while 31 minutes ago, or no cached model
            // at all, sends a new one.
            boolean isAlreadyRequested = now - lastTime <= REQUEST_UPDATE_INTERVAL && mAppInfoModel != null;
            boolean reallyRequest = !isAlreadyRequested;
            if (reallyRequest) {
                // Any earlier task is cancelled before the reference is replaced, so only the
                // newest task is tracked.
                if (mRequestTask != null) {
                    mRequestTask.cancel(true);
                }
                mRequestTask = new RequestUpdateAsyncTask(context);

                DebugUtils.d(TAG, "Task requested");
                mRequestTask.execute();
            }
        }
    }

    private void setDoneUpdateCheck(boolean done) {
        mDoneUpdateCheck.set(done); //Update 체크 완료 여부
    }

    public String getLatestVersion() {
        // Returns "0.0.0" both when no model is cached and when the server sent an empty version
        // string.
        String version = DEFAULT_VERSION;
        if (mAppInfoModel == null) {
            version = DEFAULT_VERSION;
        } else {
            version = mAppInfoModel.versionInfo.latestVersionString;
            if (TextUtils.isEmpty(version)) {
                version = DEFAULT_VERSION;
            }
        }

        return version;
    }

    // Pads each version part to a fixed width so that versions compare as strings.
    private String normalizedVersion(String version) {
        return normalizedVersion(version, ".", 4);
    }

    /**
     * Splits on the separator taken literally rather than as a regex, then right-aligns each part
     * in maxWidth spaces. For example, "1.2.10" at width 4 becomes "   1   2  10". Parts longer
     * than maxWidth are kept whole.
     */
    private String normalizedVersion(String version, String sep, int maxWidth) {
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }

    public boolean isUpdateAvailable() {
        boolean available = false;
        //서버 응답이 있어야 비교할 수 있다.
        if (mAppInfoModel != null) {
            String curVer = normalizedVersion(ApplicationUtils.getPackageVersionName());
            String latestVer = normalizedVersion(mAppInfoModel.versionInfo.latestVersionString);
            // Padding lets string order follow numeric order per part. "   1   9" against "   1
            // 10" differs first at index 6, where space sorts before '1', so 1.9 is older than
            // 1.10. A version with fewer parts, such as 1.2 against 1.2.0, also counts as older,
            // because a prefix sorts first.
            if (curVer.compareTo(latestVer) < 0) {
                available = true;
            }
        }

        return available;
    }

    /**
     * 최신 버전이 존재하지 않으면 상관 없지만, 이 옵션이 true인 경우 강제 업데이트를 수행해야 한다.
     *
     * @return 강제 업데이트 유무
     */
    public boolean isCriticalUpdate() {
        return mAppInfoModel == null ? false : mAppInfoModel.versionInfo.criticalUpdate;
    }

    /**
     * 최신버전을 다운받을 마켓의 url을 리턴한다.
     *
     * @return 최신버전을 다운받을 마켓의 url - 마켓에서 앱을 검색할 수 있는 형태
     */
    public String getUpdateMarketUrl() {
        String marketUrl = null;
        if (mAppInfoModel == null) {
            DebugUtils.d(TAG, "getUpdateMarketUrl = is null ");
            marketUrl = null;
        } else {
            DebugUtils.d(TAG, "getUpdateMarketUrl = " + mAppInfoModel.versionInfo.updateUrl);
            marketUrl = mAppInfoModel.versionInfo.updateUrl;
        }

        return marketUrl;
    }

    /**
     * 최신버전을 다운받을 apk의 url을 리턴한다.
     *
     * @return 최신버전을 다운 받을 apk의 url - 바로 받을 수 있는 apk파일 외부 링크
     */
    public String getUpdateWebUrl() {
        String webUrl = null;
        if (mAppInfoModel == null) {
            DebugUtils.d(TAG, "getUpdateWebUrl = is null ");
            webUrl = null;
        } else {
            DebugUtils.d(TAG, "getUpdateMarketUrl = " + mAppInfoModel.versionInfo.updateWebUrl);
            webUrl = mAppInfoModel.versionInfo.updateWebUrl;
        }

        return webUrl;
    }

    public static void showDownloadDialog(final Activity activity) {
        final UpdateManager manager = UpdateManager.getInstance();
        // No dialog is shown unless the cached model marks the update as critical.
        if (manager.isCriticalUpdate()) {
            CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(activity);
            builder.setTitle(R.string.download_dialog_title)
                    .setMessage(R.string.download_dialog_message)
                    .setPositiveButtonText(R.string.ok)
                    .setNegativeButtonText(R.string.cancel)
                    .setCustomPopupDialogOnClickListener(new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int whichButtonType, int itemPosition) {
                            // Button type 1 starts the download. Afterwards the activity finishes
                            // if the update is still critical when rechecked at click time, so
                            // dismissing a critical update also closes the screen.
                            if (whichButtonType == 1) {
                                startDownload(activity);
                            }

                            if (manager.isCriticalUpdate())
                                activity.finish();
                        }
                    });

            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    public static void startDownload(Context context) {
        String updateWebUrl = UpdateManager.getInstance().getUpdateWebUrl();
        String updateMarketUrl = UpdateManager.getInstance().getUpdateMarketUrl();
        // A non-empty web URL takes priority and is opened with ACTION_VIEW; the market path runs
        // only when it is null or empty.
        if (TextUtils.isEmpty(updateWebUrl)) {
            startAndroidMarketActivity(context, updateMarketUrl);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateWebUrl));
            context.startActivity(intent);
        }
    }

    private static void startAndroidMarketActivity(Context context, String updateMarketUrl) {
        try {
            // With no market URL, it falls back to a market details link for this app's own
            // package name.
            if (TextUtils.isEmpty(updateMarketUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CalendarApplication.getInstance().getPackageName()));
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateMarketUrl));
                context.startActivity(intent);
            }
        } catch (NullPointerException e) {
            DebugUtils.e(TAG, e);
        } catch (ActivityNotFoundException e) {
            DebugUtils.e(TAG, e);
        }
    }

    /**
     * Runs the fetch off the main thread and writes the model and the done flag straight into the
     * singleton.
     */
    static final class RequestUpdateAsyncTask extends AsyncTask<Void, Void, Boolean> {
        Context mContext;

        RequestUpdateAsyncTask(Context context) {
            mContext = context;

            //각 요청을 시작할 때 리셋 해야 한다. 안 그러면 한번 끝나고 변경한 값이 새로운 요청에도 영향을 준다.
            UpdateManager.getInstance().setDoneUpdateCheck(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UpdateManager updateManager = UpdateManager.getInstance();
            DebugUtils.d(TAG, "doInBackground");
            try {
                // A thrown exception leaves the previously cached model in place, while a blank
                // body or a non-200 retcode stores null.
                updateManager.mAppInfoModel = AppInfoDao.getAppInfo(mContext);
            } catch (IOException e) {
                DebugUtils.e(TAG, e);
            } catch (JSONException e) {
                DebugUtils.e(TAG, e);
            } catch (Exception e) {
                DebugUtils.e(TAG, e);
            }

            // Set to true even after an error, so the flag means finished, not succeeded; the
            // returned result is likewise always true.
            updateManager.setDoneUpdateCheck(true);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isOK) {
            super.onPostExecute(isOK);

            DebugUtils.d(TAG, "onPostExecute");

            long now = System.currentTimeMillis();
            // The time is saved whatever the outcome. Combined with request(), a failed fetch that
            // left an older model cached is not retried for thirty minutes.
            PreferenceUtils.setLastRequestedAppInfoTime(mContext, now);
            // Observers are notified after every completed task, whether it succeeded or not.
            ObserverManager.getInstance().notifyAfterChanging(1000, Integer.valueOf(0));
        }
    }

    public AppInfoModel getAppInfoModel() {
        return mAppInfoModel;
    }

    /**
     * Replacing the model changes every query answer and the request throttle, since request skips
     * only while a model is cached.
     */
    public void setAppInfoModel(AppInfoModel appInfoModel) {
        mAppInfoModel = appInfoModel;
    }

}
