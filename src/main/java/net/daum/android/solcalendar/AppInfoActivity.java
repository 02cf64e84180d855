/*
 * Shows an about screen with the current and latest version, an update button, homepage and
 * support links, two sibling-app buttons and a row of share icons. onCreate requests a custom
 * title, sets the content view, reads the device region and then calls initView. initView wires
 * the click listeners and fills in the version info. It builds a region-specific set of share
 * icons only when the update manager reports a web URL. Every click goes through the one onClick:
 * it dispatches by view id, and any other view falls back to its String tag, which openActivity
 * handles. onResume sends a page-view event to TiaraManager.
 */
package net.daum.android.solcalendar;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.update.UpdateManager;
import net.daum.android.solcalendar.util.ApplicationUtils;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.NetworkConnectionUtil;
import net.daum.android.solcalendar.util.ScheduleShareHelper;
import net.daum.mf.tiara.TiaraBaseActivity;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class AppInfoActivity extends TiaraBaseActivity implements OnClickListener {

    /**
     * Used as the log tag when the mail chooser can't be started.
     */
    private static final String TAG = AppInfoActivity.class.getSimpleName();
    private Button mUpdateButton;
    private Button mGoToHomeButton;

    private Button mContactUsButton;

    /**
     * Read once in onCreate from DeviceUtils.isKorea; only initView uses it, to choose the
     * share-icon set. The homepage and contact buttons instead check isKoreaLocale at click time.
     */
    private boolean mIsKorea;

    /**
     * Receives the generated share icons, while the outer layout field below is the view hidden
     * whole when there is no update web URL.
     */
    private LinearLayout mShareViewContainer;
    private View mShareViewContainerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content is set, so this comes before
        // super.onCreate and setContentView. The later setFeatureInt call then supplies the title
        // layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_info_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.default_theme_title);
        // Set before initView, which reads it to pick the share icons.
        mIsKorea = DeviceUtils.isKorea(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page-view event carrying the section names and this page's unique id.
        TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar", "setting", "about", getPageUniqueId(), null);
        TiaraManager.getInstance().trackEvent(builder);
    }

    /**
     * Must run after setContentView because it looks views up by id. It ends with
     * initializeUpdateInformation, which needs mUpdateButton assigned first.
     */
    private void initView() {
        mUpdateButton = (Button) findViewById(R.id.update_button);
        mUpdateButton.setOnClickListener(this);
        mGoToHomeButton = (Button) findViewById(R.id.go_to_homepage);
        mGoToHomeButton.setOnClickListener(this);
        mContactUsButton = (Button) findViewById(R.id.contact_us);
        mContactUsButton.setOnClickListener(this);

        // These two views are not kept in fields; onClick recognises them by id alone.
        findViewById(R.id.solmail).setOnClickListener(this);
        findViewById(R.id.solgroup).setOnClickListener(this);
        
        mShareViewContainer = (LinearLayout) this.findViewById(R.id.share_container);
        mShareViewContainerLayout = (View) this.findViewById(R.id.share_container_layout);

        // Without an update web URL the whole share area is hidden and no icons are built.
        if (UpdateManager.getInstance().getUpdateWebUrl() == null) {
            mShareViewContainerLayout.setVisibility(View.GONE);
        } else {
            mShareViewContainerLayout.setVisibility(View.VISIBLE);
            ScheduleShareHelper iconHelper = new ScheduleShareHelper();
            // Each tag array lines up index by index with the drawable array after it, and the
            // pair goes to setPack together. A new target must be added to both arrays at the same
            // position. The tag strings match the values openActivity compares against, such as
            // "sms" and "mailto:".
            String mSchemePack[] = { "com.twitter.android", "com.facebook.katana", "mailto:", "net.daum.android.air",
                    "com.kakao.talk", "jp.naver.line.android", "com.facebook.orca", "com.whatsapp", "com.skype.raider", "sms" };

            int mSchemeImg[] = { R.drawable.schedule_ico_share_twitter, R.drawable.schedule_ico_share_appinfo_fb, R.drawable.schedule_ico_share_mail, R.drawable.schedule_ico_share_mypp,
                    R.drawable.schedule_ico_share_kakao, R.drawable.schedule_ico_share_line, R.drawable.schedule_ico_share_fbmsg, R.drawable.schedule_ico_share_whatsapp,
                    R.drawable.schedule_ico_share_skype, R.drawable.schedule_ico_share_sms };

            // The China set has six entries in each array, against ten in each of the other two
            // sets.
            String mSchemePackChina[] = { "sms", "mailto:", "com.tencent.mm", "com.sina.weibo", "com.whatsapp", "com.facebook.orca" };

            int mSchemePackChinaImg[] = { R.drawable.schedule_ico_share_sms, R.drawable.schedule_ico_share_mail, R.drawable.schedule_ico_share_wechat, R.drawable.schedule_ico_share_weibo,
                    R.drawable.schedule_ico_share_whatsapp, R.drawable.schedule_ico_share_fbmsg };

            String mSchemePackElseChina[] = { "com.twitter.android", "com.facebook.katana", "mailto:", "com.whatsapp", "com.facebook.orca", "com.tencent.mm", "jp.naver.line.android",
                    "net.daum.android.air", "com.skype.raider", "sms" };

            int mSchemePackElseChinaImg[] = { R.drawable.schedule_ico_share_twitter, R.drawable.schedule_ico_share_appinfo_fb, R.drawable.schedule_ico_share_mail, R.drawable.schedule_ico_share_whatsapp,
                    R.drawable.schedule_ico_share_fbmsg, R.drawable.schedule_ico_share_wechat, R.drawable.schedule_ico_share_line, R.drawable.schedule_ico_share_mypp, R.drawable.schedule_ico_share_skype,
                    R.drawable.schedule_ico_share_sms };

            float margin = (float) getResources().getDimension(R.dimen.appinfo_margin);

            
            // Korea is checked first; any other device that is not in China gets the second set,
            // and China gets the last.
            if(mIsKorea) {
                // KOR
                iconHelper.setPack(mSchemePack, mSchemeImg, margin);
                iconHelper.makeShareIcon(getApplicationContext(), mShareViewContainer, this, 4);
            } else if (!DeviceUtils.isChina(getApplicationContext())) {
                // OTHER COUNTRY
                iconHelper.setPack(mSchemePackElseChina, mSchemePackElseChinaImg, margin);
                iconHelper.makeShareIcon(getApplicationContext(), mShareViewContainer, this, 4);
            } else {
                // CHINA
                iconHelper.setPack(mSchemePackChina, mSchemePackChinaImg, (float) getResources().getDimension(R.dimen.appinfo_margin));
                iconHelper.makeShareIcon(getApplicationContext(), mShareViewContainer, this, 4);
            }

            // After the region icons, one more item tagged "apps_with_send_action" is appended;
            // openActivity maps that tag to a generic send chooser.
            iconHelper.buildShareItem(getApplicationContext(), mShareViewContainer, this, "apps_with_send_action", R.drawable.schedule_ico_share_more, true, false);
        }

        // The title bar's home view behaves like the back key.
        findViewById(R.id.home).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initializeUpdateInformation();

    }

    /**
     * Shows the current version as the latest when the reported latest is blank, equals "0.0.0",
     * or no update is available. Example: current 1.2.0 and reported 1.3.0 with an update
     * available shows 1.3.0 in the label and in the button text. With no update available, both
     * labels read 1.2.0.
     */
    private void initializeUpdateInformation() {
        UpdateManager updateManager = UpdateManager.getInstance();
        final String currentVersionName = ApplicationUtils.getPackageVersionName();
        TextView textViewCurrentVersionName = (TextView) findViewById(R.id.current_version);
        TextView textViewLatestVersionName = (TextView) findViewById(R.id.latest_version);
        String latestVersionName = updateManager.getLatestVersion();

        if (TextUtils.isEmpty(latestVersionName.trim()) || latestVersionName.compareTo("0.0.0") == 0 || updateManager.isUpdateAvailable() == false) {
            latestVersionName = currentVersionName;
        }

        textViewCurrentVersionName.setText(currentVersionName);
        textViewLatestVersionName.setText(latestVersionName);

        // The button is enabled only when an update is available, so its click path below is
        // reachable only in that state.
        if (updateManager.isUpdateAvailable()) {
            mUpdateButton.setText(getString(R.string.update_to_the_latest, latestVersionName));
            mUpdateButton.setEnabled(true);
        } else {
            mUpdateButton.setText(getString(R.string.you_are_using_the_latest));
            mUpdateButton.setEnabled(false);
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The tag is read before dispatch, but only the final else branch uses it, for generated
        // share icons whose id matches none of the fixed buttons.
        String tag = (String) view.getTag();
        if (id == R.id.update_button) {
            NetworkConnectionUtil networkConnectionUtil = NetworkConnectionUtil.getInstance();
            // The download starts only when showMesageIfNetworkDisconnected returns false.
            if (!networkConnectionUtil.showMesageIfNetworkDisconnected()) {
                UpdateManager.startDownload(this);
            }
        } else if (id == R.id.go_to_homepage) {
            String url;
            // The locale, not the device region, picks the homepage language parameter: "kr" for a
            // Korean locale, otherwise "en".
            if(DeviceUtils.isKoreaLocale(this)) {
                url = String.format("http://home.example/?lang=%s", "kr");
            } else {
                url = String.format("http://home.example/?lang=%s", "en");
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Added so the browser activity is started as a new task.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(browserIntent);
        } else if (id == R.id.contact_us) {
            // A Korean locale opens a help web page. Other locales get an email compose chooser,
            // and a toast is shown if no app can take it.
            if (DeviceUtils.isKoreaLocale(this)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/m/faq/site/354"));
                startActivity(browserIntent);
            } else {
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    Uri uri = Uri.parse("mailto:contact@mail.example");
                    emailIntent.setData(uri);
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.recommend_the_app)));
                } catch (ActivityNotFoundException ex) {
                    DebugUtils.e(TAG, ex);
                    Toast.makeText(getApplicationContext(), getString(R.string.no_related_apps_chooser), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.solmail) {
            // Each sibling app is identified by its package name.
            onSolFamilyClick("net.daum.android.solmail");
        } else if (id == R.id.solgroup) {
            onSolFamilyClick("net.daum.android.joy");
        } else {
            // openActivity calls equals on the tag, so any other clickable view here must carry a
            // String tag.
            openActivity(tag);
        }
    }

    /**
     * Launches the app through its launch intent when that package is installed; otherwise it
     * opens the store details page built from the package name.
     */
    private void onSolFamilyClick(String pkg) {
        if (CommonUtils.existAppWithPackageName(this, pkg)) {
            startActivity(getPackageManager().getLaunchIntentForPackage(pkg));
        } else {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + pkg);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Builds the share text as the recommendation string, a blank line and then the share URL
     * resource when it is not empty. For example, text "Try it" and URL u give "Try it\n\nu",
     * while an empty URL leaves only "Try it". It then branches on the tag, and the analytics
     * event at the end is sent for every tag, including ones no branch matches.
     */
    private void openActivity(String tag) {
        ArrayList<String> msgStringArray = new ArrayList<String>();
        String postScript = getResources().getString(R.string.recommand_share);
        String updateUrl = getResources().getString(R.string.update_share_url);
        msgStringArray.add(postScript);
        if (!TextUtils.isEmpty(updateUrl)) {
            msgStringArray.add(updateUrl);
        }
        String msgToSend = TextUtils.join("\n\n", msgStringArray);

        if (tag.equals("sms")) {
            SolShareActivity.shareToSMS(getApplicationContext(), msgToSend);
        } else if (tag.equals("net.daum.android.air")) {
            // When the package is installed, the message goes out as a query parameter on a
            // custom-scheme URI; otherwise a web link opens instead.
            if(CommonUtils.existAppWithPackageName(this, "net.daum.android.air")) {
                Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme("mypto")
                          .authority("sendMessage")
                          .appendQueryParameter("message", msgToSend);
                
                Intent msgIntent = new Intent(Intent.ACTION_SEND);
                msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                msgIntent.setData(uriBuilder.build());
                startActivity(msgIntent);
            } else {
                Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.example/ixug"));
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newIntent);
            }
        } else if (tag.equals("mailto:") ) {
            try {
                // Subject and body are URI-encoded so that spaces and the blank-line separator
                // survive inside the mailto query.
                Uri uri = Uri.parse("mailto:?subject=" + Uri.encode(getString(R.string.app_name)) + "&body=" + Uri.encode(msgToSend));
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(uri);
                startActivity(Intent.createChooser(emailIntent, getString(R.string.recommend_the_app)));
            } catch (ActivityNotFoundException ex) {
                DebugUtils.e(TAG, ex);
                Toast.makeText(getApplicationContext(), getString(R.string.no_related_apps_chooser), Toast.LENGTH_SHORT).show();
            }
        } else if (tag.equals("com.kakao.talk") || tag.equals("com.facebook.orca") || tag.equals("com.google.android.talk")
                || tag.equals("com.whatsapp") || tag.equals("com.skype.raider")) {
            Intent msgIntent = new Intent(Intent.ACTION_SEND);
            msgIntent.setType("text/plain");
            msgIntent.putExtra(Intent.EXTRA_TEXT, msgToSend);
            msgIntent.setPackage(tag);
            msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(msgIntent);
        } else if (tag.equals("apps_with_send_action")) {
            // Unlike the per-app branches, no package is set, so the chooser lists every app that
            // accepts plain text.
            Intent msgIntent = new Intent(Intent.ACTION_SEND);
            msgIntent.setType("text/plain");
            msgIntent.putExtra(Intent.EXTRA_TEXT, msgToSend);
            msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(Intent.createChooser(msgIntent, getString(R.string.recommend_the_app)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_related_apps_chooser), Toast.LENGTH_SHORT).show();
            }
        } else if (tag.equals("com.twitter.android")) {
            shareToTwitter(msgToSend);
        } else if (tag.equals("com.facebook.katana")) {
            // Replaces the message with getLinkShareMessage, so this branch carries the update web
            // URL instead of the share URL resource.
            msgToSend = getLinkShareMessage(getApplicationContext());
            Intent msgIntent = new Intent(Intent.ACTION_SEND);
            msgIntent.setType("text/plain");
            msgIntent.putExtra(Intent.EXTRA_TEXT, msgToSend);
            msgIntent.setPackage(tag);
            msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(msgIntent);
        }
        // Sent after whichever branch ran, with zeros for the two numeric arguments.
        TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder("SolCalendar", "setting", "about", "recommend_apps", getPageUniqueId(), null, 0, 0);
        TiaraManager.getInstance().trackEvent(builder);
    }

    // Share message built with the update web URL instead of the share URL resource.
    public String getLinkShareMessage(Context context) {
        // Uses the same join as openActivity; TextUtils.isEmpty treats a null or empty update web
        // URL alike and leaves only the recommendation text.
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

    /**
     * Queries every activity that accepts a plain-text send and takes the first whose activity
     * class name contains the searched substring. It launches that one by explicit component and
     * stops looking. If none matches, nothing starts and no message is shown.
     */
    private void shareToTwitter(String msgToSend) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, msgToSend);
            intent.setType("text/plain");

            PackageManager pm = getPackageManager();
            List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
            for (int i = 0, l = activityList.size(); i < l; i++) {
                ResolveInfo app = activityList.get(i);
                if (app.activityInfo.name.contains("twitter")) {
                    ActivityInfo activity = app.activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    Intent intent3 = new Intent(Intent.ACTION_SEND);
                    intent3.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent3.setComponent(name);
                    intent3.putExtra(Intent.EXTRA_TEXT, msgToSend);
                    intent3.setType("image/png");
                    startActivity(intent3);
                    break;
                }
            }
        } catch (ActivityNotFoundException e) {
            // A failed launch is only logged, with no toast.
            Log.i("TwitterShare", "no twitter native", e);
        }
    }
}
