/*
 * A settings screen that lets the user recommend the app through other apps. Fixed Twitter and
 * Facebook buttons, plus a row of share icons chosen by network state, all use this activity as
 * their click listener. Each of those views carries a String tag naming its target, a package name
 * or one of "sms", "mailto:" and "apps_with_send_action". onClick passes the tag to shareToApp,
 * which builds the message, launches the matching intent and then sends a tracking event. The back
 * view is told apart by its id and just closes the screen.
 */
package net.daum.android.solcalendar.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.SolShareActivity;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.NetworkUtil;
import net.daum.android.solcalendar.util.ScheduleShareHelper;
import net.daum.mf.tiara.TiaraBaseActivity;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class AppShareActivity extends TiaraBaseActivity implements View.OnClickListener {

    /**
     * These two views get package-name tags in initViews, and onClick reads the tags back.
     */
    private View tweetView, facebookView;
    private View prevView;
    private TextView titleView;
    private ViewGroup shareContainer;
    /**
     * Base URLs for the web fallbacks; the text to share is appended directly after "u=" or
     * "status=".
     */
    private final String facebookShareUrl = "https://www.facebook.com/sharer/sharer.php?u=";
    private final String twitterShareUrl = "https://mobile.twitter.com/compose/tweet?status=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews and setupShareButtons look up views by id.
        setContentView(R.layout.app_share_layout);
        initViews();
        setupShareButtons();


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initViews() {
        tweetView = findViewById(R.id.app_share_tweet);
        facebookView = findViewById(R.id.app_share_fb);

        tweetView.setVisibility(View.VISIBLE);
        // shareToApp compares this tag against its branches, so it must match the Twitter branch
        // string exactly.
        tweetView.setTag("com.twitter.android");
        tweetView.setOnClickListener(this);
        
        facebookView.setVisibility(View.VISIBLE);
        facebookView.setTag("com.facebook.katana");
        facebookView.setOnClickListener(this);
        
        titleView = (TextView) findViewById(R.id.app_share_title);
        titleView.setTypeface(DisplayUtils.getTypeface(getApplicationContext()));

        prevView = findViewById(R.id.app_share_prev);
        // The back view shares this listener, and onClick sorts it out by id before reading any
        // tag.
        prevView.setOnClickListener(this);
    }

    private void setupShareButtons() {

        shareContainer = (ViewGroup) findViewById(R.id.app_share_layout);

        ScheduleShareHelper shareAppListBuilder = new ScheduleShareHelper();

        // Each tag array sits beside an image array of the same length in the same order: 7, 8 and
        // 7 entries. "sms" and "mailto:" are not package names; shareToApp handles them directly.
        String[] appTags = new String[] { "com.kakao.talk", "net.daum.android.air", "jp.naver.line.android", 
                "com.facebook.orca", "com.whatsapp", "sms", "mailto:"};
        int[] appImages = new int[] { R.drawable.setting_btn_share_kakao, R.drawable.setting_btn_share_mypp, 
                R.drawable.setting_btn_share_line, R.drawable.setting_btn_share_fbmsg, 
                R.drawable.setting_btn_share_whatsapp, R.drawable.setting_btn_share_sms,
                R.drawable.setting_btn_share_mail};

        String[] cnMobileAppTags = new String[] { "com.tencent.mm", "com.sina.weibo", 
                "com.kakao.talk", "jp.naver.line.android", "com.whatsapp", "com.facebook.orca", "sms", "mailto:" };
        int[] cnMobileAppImages = new int[] { R.drawable.setting_btn_share_wechat, R.drawable.setting_btn_share_weibo,
                R.drawable.setting_btn_share_kakao, R.drawable.setting_btn_share_line,
                R.drawable.setting_btn_share_whatsapp, R.drawable.setting_btn_share_fbmsg,
                R.drawable.setting_btn_share_sms, R.drawable.setting_btn_share_mail };

        String[] fgAppTags = new String[] { "com.whatsapp", "com.facebook.orca","com.kakao.talk", "jp.naver.line.android", "com.tencent.mm", "sms", "mailto:" };
        int[] fgAppImages = new int[] { R.drawable.setting_btn_share_whatsapp, R.drawable.setting_btn_share_fbmsg,
                R.drawable.setting_btn_share_kakao, R.drawable.setting_btn_share_line, R.drawable.setting_btn_share_wechat, 
                R.drawable.setting_btn_share_sms, R.drawable.setting_btn_share_mail };

        // With Wi-Fi the first set is used. With neither Wi-Fi nor mobile data the fgApp set is
        // used. With mobile data and no Wi-Fi the cnMobileApp set is used.
        if (NetworkUtil.isWifiConnected(this)) {
            shareAppListBuilder.setPack(appTags, appImages, 0.0F);
            shareAppListBuilder.makeShareIcon(getApplicationContext(), shareContainer, this, 2);
        } else if (!NetworkUtil.isMobileConnected(getApplicationContext())) {
            shareAppListBuilder.setPack(fgAppTags, fgAppImages, 0.0F);
            shareAppListBuilder.makeShareIcon(getApplicationContext(), shareContainer, this, 2);
        } else {
            shareAppListBuilder.setPack(cnMobileAppTags, cnMobileAppImages, 0.0F);
            shareAppListBuilder.makeShareIcon(getApplicationContext(), shareContainer, this, 2);
        }

        // Adds a "more" item tagged "apps_with_send_action", which shareToApp turns into the
        // system share chooser.
        shareAppListBuilder.buildShareItem(getApplicationContext(), shareContainer, this, "apps_with_send_action", R.drawable.setting_btn_share_more, true, false);

        // When the container ends up with a single child, that child's LinearLayout weight is set
        // to 2. The cast requires the children to carry LinearLayout.LayoutParams.
        if (shareContainer.getChildCount() == 1) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shareContainer.getChildAt(0).getLayoutParams();
            params.weight = 2;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.app_share_prev) {
            finish();
        } else {
            // Every clickable view other than the back view must carry a non-null String tag,
            // because shareToApp calls equals on it.
            String tag = (String) v.getTag();
            shareToApp(tag);    
        }
    }

    private void shareToApp(String tag) {
        Logger.error("tag=" + tag);

        // The message is the base string, then a blank line, then the install URL, for example
        // "A\n\nB". When the URL resource is empty, the message is just "A".
        ArrayList<String> texts = new ArrayList<String>();
        String iLoveSolcalendar = getResources().getString(R.string.i_love_solcalendar);
        String updateInstallUrl = getResources().getString(R.string.update_install_url);
        texts.add(iLoveSolcalendar);
        if (!TextUtils.isEmpty(updateInstallUrl)) {
            texts.add(updateInstallUrl);
        }
        String separator = "\n\n";
        String shareText = TextUtils.join(separator, texts);

        // 직접 지원
        if (tag.equals("sms")) {
            // SMS goes through SolShareActivity rather than an intent built here.
            SolShareActivity.shareToSMS(getApplicationContext(), shareText);
        } else if (tag.equals("net.daum.android.air")) {
            // When this package is installed, the text goes out as the "message" query parameter
            // of a custom-scheme URI, which appendQueryParameter encodes. Otherwise a fixed web
            // page opens in a browser.
            if (DisplayUtils.isAppInstalled(this, "net.daum.android.air")) {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("mypto").authority("sendMessage").appendQueryParameter("message", shareText);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setData(builder.build());
                startActivity(shareIntent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shortlink.example/ixug"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (tag.equals("mailto:")) {
            try {
                // Subject and body are encoded with Uri.encode so that spaces and line breaks
                // survive in the mailto URI. ACTION_SENDTO with a mailto URI limits the chooser to
                // apps that handle mail, and a missing handler shows a toast.
                Uri mailUri = Uri.parse("mailto:"
                        + "?subject=" + Uri.encode(getString(R.string.app_name))
                        + "&body=" + Uri.encode(shareText));

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(mailUri);

                startActivity(Intent.createChooser(emailIntent, getString(R.string.recommend_the_app)));
            } catch (ActivityNotFoundException e) {
                Logger.error(e);
                Toast.makeText(getApplicationContext(), getString(R.string.no_related_apps_chooser), Toast.LENGTH_SHORT).show();
            }
        } else if (tag.equals("com.kakao.talk") || tag.equals("com.facebook.orca") || tag.equals("com.google.android.talk")
                    || tag.equals("com.whatsapp") || tag.equals("com.skype.raider") || tag.equals("jp.naver.line.android")) { // tag문자열로 처리 가능한경우
                // setPackage makes the plain-text send go straight to the app named by the tag
                // instead of through a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.setPackage(tag);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shareIntent);
        } else if (tag.equals("apps_with_send_action")) {

            // The chooser lets the user pick any app that accepts a plain-text send, and a toast
            // is shown when none can open it.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            try {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.recommend_the_app)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_related_apps_chooser), Toast.LENGTH_SHORT).show();
            }
        } else if(tag.equals("com.twitter.android")){
            shareToTwitter(shareText);
        } else if (tag.equals("com.facebook.katana")) {
            // Facebook gets different text, built by getShareText from the recommend string, not
            // shareText.
            String shareTextFb = getShareText(getApplicationContext());

            if (DisplayUtils.isAppInstalled(getApplicationContext(), "com.facebook.katana")) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTextFb);
                shareIntent.setPackage(tag);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(shareIntent);
            } else {
                try {
                    // The web fallback shares only the install URL, appended without further
                    // encoding, not the message text.
                    String url = facebookShareUrl + updateInstallUrl;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // This event is sent after any branch that returns normally, including tags that match no
        // branch, and whether or not a share actually started.
        TiaraEventTrackParamsBuilder event = TiaraEventTrackParamsBuilder.createBuilder("SolCalendar", "setting", "about", "recommend_apps", getPageUniqueId(), null, 0, 0);
        TiaraManager.getInstance().trackEvent(event);
    }

    /**
     * Uses the same join rule as shareToApp: the recommend string, then the install URL after a
     * blank line when the URL is non-empty.
     */
    public  String getShareText(Context context){
        ArrayList<String> texts = new ArrayList<String>();
        String tempString = context.getResources().getString(R.string.recommand_share);
        String updateInstallUrl = getResources().getString(R.string.update_install_url);
        texts.add(tempString);
        if (!TextUtils.isEmpty(updateInstallUrl)) {
            texts.add(updateInstallUrl);
        }

        String separator = "\n\n";
        String shareText = TextUtils.join(separator, texts);
        return shareText;
    }

    private void shareToTwitter(String shareText){
        try {
            // Among activities that accept a plain-text send, the first whose class name contains
            // "twitter" is launched with an explicit component. If none matches, nothing is
            // launched and the method still returns.
            if (DisplayUtils.isAppInstalled(getApplicationContext(), "com.twitter.android")) {
                Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                tweetIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                tweetIntent.setType("text/plain");

                PackageManager pm = getPackageManager();
                List<ResolveInfo> lract = pm.queryIntentActivities(tweetIntent, 0);

                for (int i = 0; i < lract.size(); i++) {
                    ResolveInfo ri = lract.get(i);
                    if (ri.activityInfo.name.contains("twitter")) {
                        ActivityInfo ai = ri.activityInfo;
                        ComponentName component = new ComponentName(
                                ai.applicationInfo.packageName, ai.name);

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                        intent.setComponent(component);
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        intent.setType("image/png");

                        startActivity(intent);
                        break;
                    }
                }
                return;
            } else {
                    // The web fallback always joins the message and the install URL with one
                    // space, even when the URL is empty. The text is URL-decoded rather than
                    // encoded before it is appended to the compose URL and parsed.
                    String tweetText = getResources().getString(R.string.i_love_solcalendar) + " " + getResources().getString(R.string.update_install_url);
                    String decodeUrl = URLDecoder.decode(tweetText, "UTF-8");
                    String url = twitterShareUrl + decodeUrl;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, such as a missing activity or an unsupported encoding, is only logged,
            // and the user sees no message.
            Logger.error("no twitter native", e);
        }
    }
}
