/*
 * Shows an update or share screen: the subclass sets the layout, initUI sizes the main image and
 * wires the click targets, and onResume rebuilds a row of share icons for the device's region.
 * Every tap goes through onClick, which drops taps that come less than 300 ms apart and then
 * routes by view id: the update panel opens the update URL, close and back go on to
 * CalendarActivity, join opens a community page, and any other view's tag picks a share target.
 * openSharedEventActivity builds the message and image, starts the matching app, and reports the
 * chosen target as a Tiara event.
 */
package net.daum.android.solcalendar;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.update.UpdateManager;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.ScheduleShareHelper;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraFragmentBaseActivity;
import net.daum.mf.tiara.TiaraManager;

/**
 * Sets no content view in onCreate, so a subclass must set its layout before calling initUI or
 * makeShareIcon, because both look views up with findViewById.
 */
public abstract class SolShareActivity extends TiaraFragmentBaseActivity implements View.OnClickListener {
    private static final String TAG = SolShareActivity.class.getSimpleName();
    public static final String LAYOUT_ID = "LAYOUT_ID";
    private static final String SHARE_IMG_PATH = "solcalendarToShare.png";
    private static final String IS_UPDATE = "is_update";

    public static long DEFULT_CLICK_TURM = 300;

    private ViewGroup mScoreView;
    private ImageView mainImgView;
    private ViewGroup mUpdataList;
    private String[] mUpdateContent;
    private ImageView mCloseBt;
    private View mJoinView;

    /**
     * Starts at construction time, so a tap within 300 ms of creating the activity is rejected by
     * canClickAction.
     */
    private long mSharedButtonClickTime = System.currentTimeMillis();

    /**
     * Share tags used in the region that DeviceUtils.isChina reports as China; each tag is matched
     * in openSharedEventActivity. Entry i pairs with icon i in mSchemePackChinaImg, so both arrays
     * must keep the same length and order.
     */
    private String[] mSchemePackChina = {
            "com.tencent.mm",
            "com.sina.weibo",
            "sms",
            "com.facebook.katana",
            "com.twitter.android",
            "com.google.android.apps.plus",
            "mailto:"
    };
    private int[] mSchemePackChinaImg = {
            R.drawable.update_ico_share_wechat,
            R.drawable.update_ico_share_weibo,
            R.drawable.update_ico_share_sms,
            R.drawable.update_ico_share_fb,
            R.drawable.update_ico_share_tweet,
            R.drawable.update_ico_share_ggplus,
            R.drawable.update_ico_share_mail
    };
    /**
     * Share tags used in every other region, paired index by index with mSchemePackElseChinaImg,
     * in the same way as the China arrays.
     */
    private String[] mSchemePackElseChina = {
            "com.twitter.android",
            "com.facebook.katana",
            "com.google.android.apps.plus",
            "sms",
            "mailto:"
    };
    private int[] mSchemePackElseChinaImg = {
            R.drawable.update_ico_share_tweet,
            R.drawable.update_ico_share_fb,
            R.drawable.update_ico_share_ggplus,
            R.drawable.update_ico_share_sms,
            R.drawable.update_ico_share_mail
    };

    /**
     * Set when the general chooser is opened, so a second tap cannot stack another chooser. It is
     * cleared in onResume once the user comes back.
     */
    private boolean mClickedElseActivity = false;
    private int CLICK_ELSE_RESULT_CODE = 100;

    public static Intent newInstance(Context packageContext, int layoutId, int optionalLayout, boolean isUpdate) {
        Intent intent = new Intent(packageContext, SolShareActivity.class);
        intent.putExtra(LAYOUT_ID, layoutId);
        intent.putExtra(IS_UPDATE, isUpdate);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugUtils.d(TAG, "onCreate");
    }

    /**
     * Scales the main image from its drawable's intrinsic size. The size is turned into dip,
     * doubled, and then taken as a share of a 1280 by 720 reference frame, which is stretched over
     * the real display.
     */
    public void initUI() {
        Display display = getWindowManager().getDefaultDisplay();
        mScoreView = (ViewGroup) findViewById(R.id.update_fighting);
        mainImgView = (ImageView) findViewById(R.id.main_view);
        mJoinView = (View) findViewById(R.id.join);
        int height = 0;
        int width = 0;
        if (mainImgView != null) {
            height = mainImgView.getDrawable().getIntrinsicHeight();
            width = mainImgView.getDrawable().getIntrinsicWidth();
            float DpHeight = CommonUtils.convertPixelToDip(getApplicationContext(), height);
            float DpWidth = CommonUtils.convertPixelToDip(getApplicationContext(), width);
            // The cast happens before the doubling, so a result of 150.7 dip becomes 150 and then
            // 300.
            height = (int) DpHeight * 2;
            width = (int) DpWidth * 2;
            // With height 300 on a 1920 px tall display, the view becomes 1920 * 300 / 1280 = 450
            // px tall.
            mainImgView.getLayoutParams().height = (int) (display.getHeight() * (height / 1280.0));
            mainImgView.getLayoutParams().width = (int) (display.getWidth() * (width / 720.0));
        }
        if (mScoreView != null) {
            mScoreView.setOnClickListener(this);
        }
        mCloseBt = (ImageView) findViewById(R.id.close);
        if (mCloseBt != null) {
            mCloseBt.setOnClickListener(this);
        }
        if (mJoinView != null) {
            mJoinView.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the icons on every resume, so region-dependent icons follow the device's state
        // each time the screen returns.
        makeShareIcon();

        // Allows the chooser to open again after the user comes back from it.
        mClickedElseActivity = false;

        DebugUtils.d(TAG, "onResume");
    }

    public void makeShareIcon() {

        // Cleared first so that repeated resumes do not append a second set of icons.
        ViewGroup mShareEventContainer = (ViewGroup) findViewById(R.id.share_update_container);
        if (mShareEventContainer != null) {
            mShareEventContainer.removeAllViews();
            ScheduleShareHelper iconHelper = new ScheduleShareHelper();

            float margin = CommonUtils.convertDipToPixels(getApplicationContext(), 19);
            if (!DeviceUtils.isChina(this)) {
                iconHelper.setPack(mSchemePackElseChina, mSchemePackElseChinaImg, margin);
                // Both branches pass 3 to ScheduleShareHelper and differ only in the tag and icon
                // arrays.
                iconHelper.makeShareIcon(this, mShareEventContainer, this, 3);
            } else {
                iconHelper.setPack(mSchemePackChina, mSchemePackChinaImg, margin);
                iconHelper.makeShareIcon(this, mShareEventContainer, this, 3);
            }

            // Appends one more icon tagged "apps_with_send_action", which opens the general share
            // chooser in openSharedEventActivity.
            iconHelper.buildShareItem(this, mShareEventContainer, this, "apps_with_send_action", R.drawable.update_ico_share_ect, true, false);
        }
    }

    /**
     * True only when the ISO country reported by DeviceUtils is "idn" or "id". The country is
     * looked up again for the log line and for each comparison.
     */
    public static boolean isUpdateLanguage(Context context) {
        DebugUtils.d(TAG, "DeviceUtils.getISOCountry(context)= " + DeviceUtils.getISOCountry(context));
        return DeviceUtils.getISOCountry(context).equals("idn") || DeviceUtils.getISOCountry(context).equals("id");
    }

    /**
     * Debounces taps and updates the timestamp even when it rejects one. With taps at 0, 200 and
     * 400 ms after a previous accepted tap, the 200 and 400 ms taps are both rejected, because
     * each is compared to the tap just before it.
     */
    public boolean canClickAction() {
        long current = System.currentTimeMillis();

        if (current - mSharedButtonClickTime < 300L) {
            mSharedButtonClickTime = current;
            return false;
        } else {
            mSharedButtonClickTime = current;
            return true;
        }
    }

    @Override
    public void onClick(View v) {

        if (canClickAction()) {
            if (v.getId() == R.id.update_fighting) {

                // Expects the update panel's first child to be a ViewGroup with at least two
                // children, and marks both as pressed for visual feedback.
                ViewGroup group = (ViewGroup) ((ViewGroup) v).getChildAt(0);
                group.getChildAt(0).setPressed(true);
                group.getChildAt(1).setPressed(true);

                // A null update URL shows the network-failure toast, and no tracking event is
                // sent.
                String updateUrl = UpdateManager.getInstance().getUpdateWebUrl();
                if (updateUrl != null) {
                    String depth = "google_play";
                    TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder("SolCalendar", "main", "update_layer", depth, getPageUniqueId(), null, 0, 0);
                    TiaraManager.getInstance().trackEvent(builder);

                    Uri uri = Uri.parse(updateUrl);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    Toast.makeText(getApplicationContext(), R.string.account_auth_fail_network, Toast.LENGTH_SHORT).show();
                }
            } else if (v.getId() == R.id.close) {
                nextStep();
            } else if (v.getId() == R.id.join) {
                startGooglePlus();
            } else {
                // Any other clickable view is a share icon whose tag is one of the scheme strings
                // or "apps_with_send_action".
                openSharedEventActivity(v.getTag().toString());
            }
        }
    }

    /**
     * Opens CalendarActivity with the HISTORY_BACK extra and finishes this screen, so back does
     * not return here.
     */
    public void nextStep() {

        Intent mInent = CalendarActivity.newLaunchIntent(this, 1, true);
        mInent.putExtra("HISTORY_BACK", true);
        startActivity(mInent);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 clears the chooser guard; other results are passed to the
        // superclass alone.
        if (requestCode == CLICK_ELSE_RESULT_CODE) {
            mClickedElseActivity = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts like close, going on to the calendar instead of just finishing.
        nextStep();
    }

    /**
     * Matches the tag against the scheme strings and records a tracking label in depth. An unknown
     * tag starts nothing and leaves depth null, so no event is sent.
     */
    private void openSharedEventActivity(String tag) {

        String msgToSend = getShareMessage(getApplicationContext());
        String depth = null;
        // The share image is rewritten to the cache on every tap, even for targets that only send
        // text, such as SMS and WeChat.
        Uri imgUri = getImageUriPath(getApplicationContext());

        if (tag.equals("sms")) {
            depth = "sms";
            shareToSMS(getApplicationContext(), msgToSend);

        } else if (tag.equals("mailto:")) {
            try {
                depth = "email";
                shareToMail(msgToSend, imgUri);

            } catch (android.content.ActivityNotFoundException ex) {

                DebugUtils.e(TAG, ex);
                Toast.makeText(this, getString(R.string.no_related_apps_chooser), Toast.LENGTH_SHORT).show();
            }
        } else if (tag.equals("com.twitter.android")) {
            depth = "twitter";
            shareToTwitter(msgToSend, imgUri);

        } else if (tag.equals("com.google.android.apps.plus")) {
            depth = "google_plus";
            Intent msgIntent = new Intent(Intent.ACTION_SEND);
            msgIntent.setType("image/png");
            msgIntent.putExtra(Intent.EXTRA_TEXT, msgToSend);
            msgIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
            msgIntent.setPackage(tag);
            // The send is aimed at the app by package name; startActivity is not wrapped here, so
            // a missing app surfaces as an ActivityNotFoundException.
            msgIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(msgIntent);
        } else if (tag.equals("com.facebook.katana")) {
            depth = "facebook";
            // Opens a preview screen instead of sending directly; the message and image built
            // above are not passed to it.
            Intent intent = new Intent(SolShareActivity.this, SharePreviewFacebookActivity.class);
            startActivity(intent);
        } else if ("com.tencent.mm".equals(tag)) {
            depth = "china_wechat";
            shareToWechat(tag, msgToSend);
        } else if ("com.sina.weibo".equals(tag)) {
            depth = "china_weibo";
            Intent msgIntent = new Intent(Intent.ACTION_SEND);
            msgIntent.setType("image/png");
            msgIntent.putExtra(Intent.EXTRA_TEXT, msgToSend);
            msgIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
            msgIntent.setPackage(tag);
            msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(msgIntent);
        } else if (tag.equals("apps_with_send_action")) {

            // A repeat tap while the chooser is pending returns early, so it is not tracked
            // either.
            if (mClickedElseActivity) {
                return;
            }
            mClickedElseActivity = true;

            depth = "others";
            Intent msgIntent = new Intent(Intent.ACTION_SEND);
            msgIntent.setType("image/png");
            msgIntent.putExtra(Intent.EXTRA_TEXT, msgToSend);
            msgIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
            msgIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            try {
                // The chooser lists every app that accepts an image/png ACTION_SEND, and the same
                // flags are set on both the inner and the chooser intent.
                Intent chooserIntent = Intent.createChooser(msgIntent, getString(R.string.update_introduce));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(R.string.recommend_no_related_apps_chooser), Toast.LENGTH_SHORT).show();
            }
        }
        // Sends one event for each routed share, labelled with the target's depth.
        if (!TextUtils.isEmpty(depth)) {
            TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder("SolCalendar", "main", "update_layer", depth, getPageUniqueId(), null, 0, 0);
            TiaraManager.getInstance().trackEvent(builder);
        }
    }

    /**
     * Uses the launch intent only to test whether the app is installed. If it is, the community
     * page opens through that app's URL gateway; otherwise the same page opens in a browser. The
     * event is tracked before either path.
     */
    public void startGooglePlus() {

        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.google.android.apps.plus");

        TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder("SolCalendar", "main", "update_layer", "google_community", getPageUniqueId(), null, 0, 0);
        TiaraManager.getInstance().trackEvent(builder);


        if (intent != null) {

            Intent intent1 = new Intent(Intent.ACTION_VIEW);
            intent1.setClassName("com.google.android.apps.plus", "com.google.android.apps.plus.phone.UrlGatewayActivity");
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setData(Uri.parse("http://plus.google.com/u/0/communities/114268789932460565401"));
            startActivity(intent1);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://plus.google.com/u/0/communities/114268789932460565401"));
            startActivity(browserIntent);
        }
    }

    /**
     * Joins the recommendation text and the fixed share URL resource with a single newline.
     */
    public static String getShareMessage(Context context) {
        ArrayList<String> msgStringArray = new ArrayList<String>();
        String postScript = context.getResources().getString(R.string.recommand_share);

        msgStringArray.add(postScript);
        msgStringArray.add(context.getResources().getString(R.string.update_share_url));

        String msgToSend = TextUtils.join("\n", msgStringArray);
        return msgToSend;
    }

    /**
     * Uses the update URL from UpdateManager instead of the resource URL, leaves it out when it is
     * empty, and separates the parts with a blank line.
     */
    public String getLinkShareMessage(Context context) {
        ArrayList<String> msgStringArray = new ArrayList<String>();
        String postScript = context.getResources().getString(R.string.recommand_share);
        String updateUrl = UpdateManager.getInstance().getUpdateWebUrl();

        msgStringArray.add(postScript);
        if (!TextUtils.isEmpty(updateUrl)) {
            msgStringArray.add(updateUrl);
        }

        String msgToSend = TextUtils.join("\n\n", msgStringArray);
        return msgToSend;
    }

    public static Uri getImageUriPath(Context context) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.social_img);

        Bitmap bitmap = bitmapDrawable.getBitmap();
        File cache = context.getExternalCacheDir();
        File sharefile = new File(cache, SHARE_IMG_PATH);

        // The old file is deleted first so the new PNG is not written over stale content; a failed
        // delete is only logged.
        if (sharefile.exists()) {
            if (!sharefile.delete()) {
                DebugUtils.e(TAG, new IOException("this file couldn't be deleted : " + sharefile));
            }
        }

        FileOutputStream outStream = null;

        try {
            outStream = new FileOutputStream(sharefile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
        } catch (IOException e) {
            DebugUtils.e(TAG, e);
        } finally {
            CommonUtils.closeQuietly(outStream);
        }

        // The URI is returned even if writing failed, in which case it may point at a missing or
        // partial file.
        return Uri.parse("file://" + sharefile);
    }

    /**
     * Sends plain text only to the given package, in the same way as shareToWechat.
     */
    private void shareToRenren(String tag, String msgToSend) {

        Intent msgIntent = new Intent(Intent.ACTION_SEND);
        msgIntent.setType("text/plain");
        msgIntent.putExtra(Intent.EXTRA_TEXT, msgToSend);
        msgIntent.setPackage(tag);
        msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(msgIntent);
    }

    /**
     * WeChat gets text only; the image URI is not attached.
     */
    private void shareToWechat(String tag, String msgToSend) {

        Intent msgIntent = new Intent(Intent.ACTION_SEND);
        msgIntent.setType("text/plain");
        msgIntent.putExtra(Intent.EXTRA_TEXT, msgToSend);
        msgIntent.setPackage(tag);
        msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(msgIntent);
    }

    /**
     * Searches the apps that accept a text ACTION_SEND and starts the first one whose activity
     * class name contains "twitter", passing both text and image. If none matches, nothing starts,
     * and openSharedEventActivity still tracks the "twitter" event.
     */
    private void shareToTwitter(String msgToSend, Uri imgUri) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, msgToSend);
            intent.setType("text/plain");
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
            int len = activityList.size();
            for (int i = 0; i < len; i++) {
                ResolveInfo app = activityList.get(i);
                DebugUtils.d(TAG, "pkg=" + app.activityInfo.name);
                DebugUtils.d(TAG, "pkg1=" + app.activityInfo.applicationInfo.packageName);

                if (app.activityInfo.name.contains("twitter")) {
                    final ActivityInfo activity = app.activityInfo;
                    final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                    final Intent intent1 = new Intent(Intent.ACTION_SEND);
                    intent1.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent1.setComponent(name);
                    intent1.putExtra(Intent.EXTRA_STREAM, imgUri);
                    intent1.putExtra(Intent.EXTRA_TEXT, msgToSend);
                    intent1.setType("image/png");
                    startActivity(intent1);
                    break;
                }
            }
        } catch (final ActivityNotFoundException e) {
            Log.i("mufumbo", "no twitter native", e);
        }
    }

    private void shareToMail(String msgToSend, Uri imgUri) {
        // The mailto URI carries the subject and body percent-encoded. The same values are also
        // set as extras, so mail apps that read either form get the text.
        String uriText = "mailto:?subject=" + Uri.encode(getString(R.string.recommand_share)) + "&body=" + Uri.encode(msgToSend);
        Uri uri = Uri.parse(uriText);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(uri);
        emailIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
        emailIntent.putExtra(Intent.EXTRA_TEXT, msgToSend);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommand_share));
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Shown through a chooser titled with the introduction string; if no app matches, the
        // caller's catch shows a toast.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.update_introduce)));
    }

    /**
     * 启动短信发送界面; SDK>=19 且默认短信应用为 Google Hangouts 时直接用 ACTION_SEND 发送文本.
     */
    public static void shareToSMS(Context context, String message) {
        // Only writes to the debug log the packages that handle mmsto: links; it does not affect
        // which app is chosen.
        logMmsIntentActivityPackages(context);

        boolean succeeded = false;
        // Telephony.Sms.getDefaultSmsPackage exists only from API 19, so older devices go straight
        // to the fallback.
        if (Build.VERSION.SDK_INT >= 19) {
            String smsPkg = Telephony.Sms.getDefaultSmsPackage(context);
            if ("com.google.android.talk".equals(smsPkg)) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(smsPkg);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    succeeded = true;
                } catch (Throwable e) {
                    DebugUtils.e(TAG, e);
                }
            }
        }
        // Falls back to ACTION_VIEW and then ACTION_SENDTO. If both fail, the first exception is
        // logged and a message is shown.
        if (!succeeded) {
            try {
                startSmsActivity(context, Intent.ACTION_VIEW, message);
            } catch (Exception e) {
                try {
                    startSmsActivity(context, Intent.ACTION_SENDTO, message);
                } catch (Exception e1) {
                    DebugUtils.e(TAG, e.getCause(), e.getMessage());
                    Toast.makeText(context, context.getString(R.string.no_related_apps_chooser), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Starts the SMS composer through the legacy vnd.android-dir/mms-sms type, with the text in
     * the "sms_body" extra. Any failure to start is thrown back to shareToSMS.
     */
    private static void startSmsActivity(Context context, String action, String message) {
        Intent it = new Intent(action);
        it.putExtra("sms_body", message);
        it.setType("vnd.android-dir/mms-sms");
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    private static void logMmsIntentActivityPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("mmsto:"));
        List<ResolveInfo> list = pm.queryIntentActivities(it, 0);
        for (ResolveInfo resolve : list) {
            DebugUtils.d("packageName", "packageName = " + resolve.activityInfo.applicationInfo.packageName);
        }
    }

}
