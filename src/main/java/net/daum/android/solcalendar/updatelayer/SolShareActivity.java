/*
 * Shows a row of share icons on an update screen and turns each tap into an outgoing intent.
 * showShareIcons picks one of two tag/icon array pairs depending on CountryUtil.isChina, then
 * appends a catch-all send icon, passing this activity to the builder. onClick debounces taps,
 * then dispatches by view id to the store page, close, the community page, or shareTo with the
 * tapped view's tag. shareTo maps that tag to a sending helper and a type label, which is reported
 * afterwards. sharePending blocks a second system chooser until onResume or a matching
 * onActivityResult clears it.
 */
package net.daum.android.solcalendar.updatelayer;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.UrlProvider;
import net.daum.android.solcalendar.config.ConfigStore;
import net.daum.android.solcalendar.util.CountryUtil;
import net.daum.android.solcalendar.util.DensityUtil;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.ShareIconBuilder;
import net.daum.mf.tiara.TiaraFragmentBaseActivity;
import net.daum.mf.tiara.h;
import net.daum.mf.tiara.j;

/**
 * SOL Calendar share 액티비티
 */
public abstract class SolShareActivity extends TiaraFragmentBaseActivity implements View.OnClickListener {
    public static final String TAG = SolShareActivity.class.getSimpleName();

    public static long clickIntervalMillis = 300L;   //300ms
    /**
     * Starts at object creation, so a tap within 300 ms of the activity being constructed is
     * dropped as a repeat.
     */
    private long lastClickTime = System.currentTimeMillis();
    /**
     * Filled by initViews; any of these may be missing from the layout, so each use is
     * null-checked.
     */
    private ViewGroup fightingView;
    private View joinView;
    private ImageView closeButton;

    /**
     * Index i pairs with shareTargetIcons[i], so both arrays must keep the same length and order.
     * The "sms" and "mailto:" entries are not package names but tags that shareTo matches
     * literally.
     */
    private String[] shareTargetPackages = new String[] {
            "com.tencent.mm",
            "com.sina.weibo",
            "sms",
            "com.facebook.katana",
            "com.twitter.android",
            "com.google.android.apps.plus",
            "mailto:"
    };

    private int[] shareTargetIcons = new int[] {
            R.drawable.update_ico_share_wechat,
            R.drawable.update_ico_share_weibo,
            R.drawable.update_ico_share_sms,
            R.drawable.update_ico_share_fb,
            R.drawable.update_ico_share_tweet,
            R.drawable.update_ico_share_ggplus,
            R.drawable.update_ico_share_mail,
    };

    /**
     * Same pairing rule with iconsWithoutChina; the order here is the display order used outside
     * China.
     */
    private String[] packagesWithoutChina = new String[] {
            "com.twitter.android",
            "com.facebook.katana",
            "com.google.android.apps.plus",
            "sms",
            "mailto:"
    };

    private int[] iconsWithoutChina = new int[] {
            R.drawable.update_ico_share_tweet,
            R.drawable.update_ico_share_fb,
            R.drawable.update_ico_share_ggplus,
            R.drawable.update_ico_share_sms,
            R.drawable.update_ico_share_mail,
    };

    /**
     * Set when the system chooser is launched and cleared in onResume and onActivityResult; while
     * true, further taps on the catch-all icon return before doing anything.
     */
    private boolean sharePending = false;
    /**
     * Compared in onActivityResult to decide whether a returning result clears sharePending.
     */
    private int requestCode = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after the content view is set, because it resolves views by id; a view missing from
     * the layout gets no listener, so onClick never sees its id.
     */
    public void initViews() {
        getWindowManager().getDefaultDisplay();
        fightingView = (ViewGroup) findViewById(R.id.update_fighting);
        joinView = findViewById(R.id.join);

        if(fightingView != null) {
            fightingView.setOnClickListener(this);
        }

        //X버튼(닫기)
        closeButton = (ImageView) findViewById(R.id.close);
        if(closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        if(joinView != null){
            joinView.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The container is cleared before icons are added, so rebuilding on every resume replaces
        // the icons rather than duplicating them.
        showShareIcons();
        // Coming back to this screen for any reason re-enables the catch-all share.
        sharePending = false;
        Logger.debug(TAG, "onResume");
    }

    /**
     * The builder receives 19 dp converted to pixels and the value 3 in both country cases. The
     * last icon added carries the "apps_with_send_action" tag, which shareTo routes to the system
     * chooser.
     */
    public void showShareIcons() {
        ViewGroup shareLayout = (ViewGroup) findViewById(R.id.share_update_container);
        if(shareLayout != null) {
            shareLayout.removeAllViews();
            ShareIconBuilder shareIconBuilder = new ShareIconBuilder();
            float iconSize = DensityUtil.dpToPx(getApplicationContext(), 19.0F);
            if(CountryUtil.isChina(this)) {
                shareIconBuilder.setIcons(shareTargetPackages, shareTargetIcons, iconSize);
                shareIconBuilder.addIcons(this, shareLayout, this, 3);
            } else {
                shareIconBuilder.setIcons(packagesWithoutChina, iconsWithoutChina, iconSize);
                shareIconBuilder.addIcons(this, shareLayout, this, 3);
            }
            shareIconBuilder.addIcon(this, shareLayout, this, "apps_with_send_action", R.drawable.update_ico_share_ect, true, false);
        }
    }

    /**
     * Returns true only when at least 300 ms have passed since the previous call. For example,
     * with taps at 1000, 1200 and 1400 ms, the first passes and the next two fail, because each is
     * under 300 ms after the one before.
     */
    public boolean isDebounceElapsed() {
        boolean result = false;
        long now = System.currentTimeMillis();
        if(now - lastClickTime < 300L) {
            //already pressed
            result = false;
        } else {
            //debounced
            result = true;
        }
        // Updating on rejected taps too means a steady stream of fast taps keeps being rejected
        // until a 300 ms gap occurs.
        lastClickTime = now;
        return result;
    }

    @Override
    public void onClick (View v) {
        if(isDebounceElapsed()) {
            // Expects the tapped view's first child to be a ViewGroup with at least two children;
            // both are shown pressed before the store opens.
            if(v.getId() == R.id.update_fighting) {
                //google play
                ViewGroup inner = (ViewGroup) ((ViewGroup) v).getChildAt(0);
                View imageView = inner.getChildAt(0);
                imageView.setPressed(true);
                imageView = inner.getChildAt(1);
                imageView.setPressed(true);

                openGooglePlay();

            } else if(v.getId() == R.id.close) {
                close();
            } else if (v.getId() == R.id.join){
                openGooglePlus();
            } else {
                // Any other clickable view is treated as a share icon; its tag must be non-null,
                // and its string form selects the target in shareTo.
                shareTo(v.getTag().toString());
            }
        }
    }

    /**
     * With no store URL configured, nothing is launched and a short network-failure message is
     * shown. Otherwise the hit is submitted before the view intent starts.
     */
    private void openGooglePlay() {
        final String googlePlayUrl = ConfigStore.getInstance().getGooglePlayUrl();
        if (googlePlayUrl != null) {
            h tiaraHit = h.a("SolCalendar", "main", "update_layer", "google_play", y(), null, 0, 0);
            j.a().a(tiaraHit);
            Uri uri = Uri.parse(googlePlayUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            Toast.makeText(getApplicationContext(), R.string.account_auth_fail_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * update 화면을 종료한다.
     */
    public void close() {
        // Opens the main screen with a HISTORY_BACK extra, then finishes this one;
        // SolUpdateShareActivity overrides this to only finish.
        Intent mainIntent = CalendarActivity.createIntent(this, 1, true);
        mainIntent.putExtra("HISTORY_BACK", true);
        startActivity(mainIntent);
        finish();
    }

    /**
     * 공유 요청이 끝나면 다시 공유할 수 있도록 한다.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The parameter shadows the field, hence the explicit this; only results carrying the
        // field's code clear the pending flag.
        if (requestCode == this.requestCode) {
            sharePending = false;
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Each branch sets type to a label and calls the matching sender. A tag that matches no branch
     * leaves type null, so nothing is reported. The package tags go through sendToPackage, and one
     * of them receives getShareTextWithUrl instead of getShareText.
     */
    private void shareTo(String selectedPackage){

        String shareText = getShareText(getApplicationContext());

        String type = null;

        if(selectedPackage.equals("sms")){
            type = "sms";
            sendSms(getApplicationContext(), shareText);
        } else if(selectedPackage.equals("mailto:")) {
            try {
                type = "email";
                Uri tempUri = null;
                sendEmail(shareText, tempUri);
            } catch (ActivityNotFoundException e) {
                Logger.error(TAG, e);
                Toast.makeText(this, getString(R.string.no_related_apps_chooser), Toast.LENGTH_SHORT).show();
            }
        } else if(selectedPackage.equals("com.twitter.android")){
            type = "twitter";
            shareToTwitter(shareText, (Uri)null);
        }else if(selectedPackage.equals("com.google.android.apps.plus")){
            type = "google_plus";
            sendToPackage(selectedPackage, shareText);
        }else if(selectedPackage.equals("com.facebook.katana")){
            type = "facebook";
            sendToPackage(selectedPackage,  getShareTextWithUrl(getApplicationContext()));
        }else if("com.tencent.mm".equals(selectedPackage)){
            type = "china_wechat";
            sendToPackage(selectedPackage, shareText);
        }else if("com.sina.weibo".equals(selectedPackage)){
            type = "china_weibo";
            sendToPackage(selectedPackage, shareText);
        } else if(selectedPackage.equals("apps_with_send_action")) {
            // A second tap while a chooser is pending returns before type is set, so it is neither
            // launched nor reported.
            if (sharePending) {
                return;
            }
            sharePending = true;
            type = "others";
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            Uri tempUri = null;
            if (tempUri != null) {
                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_STREAM, tempUri);
            } else {
                shareIntent.setType("text/plain");
            }
            // NEW_TASK combined with CLEAR_TASK starts the target in a fresh task; the chooser
            // intent gets the same flags.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            try {
                Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.update_introduce));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.recommend_no_related_apps_chooser), Toast.LENGTH_SHORT).show();
            }
        }

        // type is assigned before each send attempt, so an email launch that fails with a toast is
        // still reported.
        if (!TextUtils.isEmpty(type)) {
            h tiaraHit = h.a("SolCalendar", "main", "update_layer", type, y(), null, 0, 0);
            j.a().a(tiaraHit);
        }
    }

    /**
     * The hit is submitted before the launch intent is checked, so it is recorded on both paths.
     * If the named package has a launch intent, the community URL goes straight to its gateway
     * activity; otherwise a plain view intent lets the system choose a handler.
     */
    public void openGooglePlus() {
        Intent googlePlusIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.google.android.apps.plus");
        h tiaraHit = h.a("SolCalendar", "main", "update_layer", "google_community", y(), null, 0, 0);
        j.a().a(tiaraHit);

        if (googlePlusIntent != null) {
            Intent googleCommunityIntent = new Intent(Intent.ACTION_VIEW);
            googleCommunityIntent.setClassName("com.google.android.apps.plus",
                    "com.google.android.apps.plus.phone.UrlGatewayActivity");
            googleCommunityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            googleCommunityIntent.setData(Uri.parse(UrlProvider.getCommunityUrl()));
            startActivity(googleCommunityIntent);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlProvider.getCommunityUrl())));
        }
    }

    /**
     * share 문구를 가져온다.
     * @param context
     */
    public static String getShareText(Context context) {

        String shareLine;
        ArrayList<String> shareLines = new ArrayList<String>();
        shareLines.add(context.getResources().getString(R.string.recommand_share));
        shareLines.add(context.getResources().getString(R.string.update_share_url));
        shareLine = TextUtils.join("\n", shareLines);

        return shareLine;
    }

    /**
     * Joins the recommendation line and the fixed store link with a blank line between them,
     * giving "A\n\nlink", unlike the single newline used in getShareText.
     */
    public String getShareTextWithUrl(Context context) {

        String recommendLine;
        ArrayList<String> recommendLines = new ArrayList<String>();
        recommendLines.add(context.getResources().getString(R.string.recommand_share));
        if(!TextUtils.isEmpty("https://play.google.com/store/apps/details?id=com.example.calendar&referrer=utm_source%3Dfb")){
            recommendLines.add("https://play.google.com/store/apps/details?id=com.example.calendar&referrer=utm_source%3Dfb");
        }

        recommendLine = TextUtils.join("\n\n", recommendLines);

        return recommendLine;
    }

    /**
     * 선택된 package의 어플리케이션으로 공유
     * @param selectedPackage
     */
    private  void sendToPackage(String selectedPackage, String shareTextWithUrl) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextWithUrl);
        shareIntent.setPackage(selectedPackage);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(shareIntent);
    }

    /**
     * 트위터로 공유. 텍스트와 (있으면) 이미지.
     * @param shareText
     * @param tempUri
     */
    private void shareToTwitter(String shareText, Uri tempUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType( "text/plain" );
            List<?> resInfo = getPackageManager().queryIntentActivities(intent, 0);
            if (!resInfo.isEmpty()){
                for (int i = 0, size = resInfo.size(); i < size; i++) {
                    final ResolveInfo resolveInfo = (ResolveInfo)resInfo.get(i);
                    if(resolveInfo.activityInfo.name.contains("twitter")) {
                        final ActivityInfo activityInfo = resolveInfo.activityInfo;
                        final ComponentName component = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                        Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                        twitterIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        twitterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        twitterIntent.setComponent(component);
                        twitterIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        if (tempUri != null) {
                            twitterIntent.putExtra(Intent.EXTRA_STREAM, tempUri);
                            twitterIntent.setType("image/png");
                        } else {
                            twitterIntent.setType("text/plain");
                        }
                        startActivity(twitterIntent);
                        break;
                    }
                }
            }
        } catch (ActivityNotFoundException e) {
            Log.i("ShareLog", "no twitter native", e);
        }
    }

    /**
     * 이메일 보내기
     * @param shareText
     * @param tempUri
     */
    private void sendEmail(String shareText, Uri tempUri) {
        Uri uri = Uri.parse("mailto:" + "?subject=" + Uri.encode(getString(R.string.recommand_share)) + "&body=" + Uri.encode(shareText));
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setData(uri);
        i.putExtra(Intent.EXTRA_TEXT, shareText);

        if(tempUri != null) {
            i.putExtra(Intent.EXTRA_STREAM, tempUri);
        }
        // Intent.setType clears data set earlier, so the mailto URI built above is dropped, and
        // the chooser targets see only the type and the text and subject extras.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommand_share));
        startActivity(Intent.createChooser(i, getString(R.string.update_introduce)));
    }

    /**
     * send SMS
     * @param context
     * @param shareText
     */
    public static void sendSms(Context context, String shareText) {

        logSmsApps(context);

        boolean sent = false;
        if(Build.VERSION.SDK_INT >= 19) {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
            // Only this one default package gets the direct send; any other default app, or a null
            // result, goes to the fallback.
            if ("com.google.android.talk".equals(defaultSmsPackage)) {
                final Intent hangoutsIntent = new Intent(Intent.ACTION_SEND);
                hangoutsIntent.setPackage(defaultSmsPackage);
                hangoutsIntent.setType("text/plain");
                hangoutsIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                hangoutsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(hangoutsIntent);
                    sent = true;
                } catch (Throwable t) {
                    Logger.error(TAG, t);
                }
            }
        }

        // Fallback order is ACTION_VIEW first, then ACTION_SENDTO if VIEW throws. If both fail,
        // the first exception's message is logged and a message is shown.
        if (!sent) {
            try {
                sendSmsIntent(context, Intent.ACTION_VIEW, shareText);
            } catch(Exception e) {
                try {
                    sendSmsIntent(context, Intent.ACTION_SENDTO, shareText);
                } catch(Exception e1) {
                    Logger.error(e.getMessage(), e.getCause());
                    Toast.makeText(context, context.getString(R.string.no_related_apps_chooser), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Both fallback actions share the sms_body extra and the mms-sms directory MIME type;
     * exceptions from startActivity propagate to the handlers in sendSms.
     */
    private static void sendSmsIntent(Context context, String action, String shareText) {
        final Intent sendIntent = new Intent(action);
        sendIntent.putExtra("sms_body", shareText);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sendIntent);
    }

    /**
     * Used only for diagnostics: it lists the activities that handle an mmsto: view and logs each
     * package name, and nothing it finds changes which intent is sent.
     */
    private static void logSmsApps(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mmsto:"));
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> smsActivities = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo info : smsActivities) {
            String packageName = "packageName";
            Logger.debug(packageName, "packageName = " + info.activityInfo.applicationInfo.packageName);
        }
    }
}
