/*
 * Lists the share targets, each with a normal and a selected icon, the package of the app that
 * handles it and whether it takes photos. isAvailable combines these with the apps installed on
 * the device to decide whether a target fits a share type. ShareServiceAgent.create reads
 * packageName to send the default targets straight to that app.
 */
package net.daum.android.solcalendar.share;

import android.content.Context;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.CustomScheme;

/**
 * The services a share goes to, with the icons ShareBar shows for them. The name travels in
 * ShareActivity's "service" extra.
 */
public enum ShareService {
    /**
     * The constructor arguments are the icon, the selected icon, the handling app's package (null
     * where no single app is addressed) and whether photo shares are accepted.
     */
    FACEBOOK(R.drawable.schedule_ico_share_appinfo_fb, R.drawable.update_ico_share_fb, CustomScheme.FACEBOOK_PKG_NAME, true),
    /** No package of its own is known; it goes with KakaoTalk's. */
    KAKAOSTORY(R.drawable.schedule_ico_share_kakao, R.drawable.setting_btn_share_kakao, CustomScheme.KAKAO_TALK_PKG_NAME, true),
    KAKAOTALK(R.drawable.schedule_ico_share_kakao, R.drawable.setting_btn_share_kakao, CustomScheme.KAKAO_TALK_PKG_NAME, true),
    TWITTER(R.drawable.schedule_ico_share_twitter, R.drawable.update_ico_share_tweet, CustomScheme.TWITTER_PKG_NAME, true),
    MYPEOPLE(R.drawable.schedule_ico_share_mypp, R.drawable.setting_btn_share_mypp, CustomScheme.MYPEOPLE_PKG_NAME, true),
    LINE(R.drawable.schedule_ico_share_line, R.drawable.setting_btn_share_line, CustomScheme.LINE_PKG_NAME, true),
    FBMESSENGER(R.drawable.schedule_ico_share_fbmsg, R.drawable.setting_btn_share_fbmsg, CustomScheme.FACEBOOK_MESSENGER_PKG_NAME, true),
    WHATSAPP(R.drawable.schedule_ico_share_whatsapp, R.drawable.setting_btn_share_whatsapp, CustomScheme.WHATS_APP_PKG_NAME, true),
    /** Text only. */
    SMS(R.drawable.schedule_ico_share_sms, R.drawable.setting_btn_share_sms, null, false),
    MAIL(R.drawable.schedule_ico_share_mail, R.drawable.setting_btn_share_mail, null, true),
    WECHAT(R.drawable.schedule_ico_share_wechat, R.drawable.setting_btn_share_wechat, CustomScheme.CHINA_WECHAT_PKG_NAME, true),
    WEIBO(R.drawable.schedule_ico_share_weibo, R.drawable.setting_btn_share_weibo, CustomScheme.CHINA_WEIBO_PKG_NAME, true),
    /** The system chooser. */
    _MORE(R.drawable.schedule_ico_share_more, R.drawable.setting_btn_share_more, null, true);

    public final int iconResId;
    public final int selectedIconResId;
    /**
     * Package-private so ShareServiceAgent can read it. It is null for SMS, MAIL and _MORE.
     */
    final String packageName;
    private final boolean sharesPhotos;

    private ShareService(int iconResId, int selectedIconResId, String packageName, boolean sharesPhotos) {
        this.iconResId = iconResId;
        this.selectedIconResId = selectedIconResId;
        this.packageName = packageName;
        this.sharesPhotos = sharesPhotos;
    }

    /** The service can share the type and its app is installed (mail and the chooser always are). */
    public boolean isAvailable(Context context, ShareType type) {
        // Only SMS is built with sharesPhotos false, so a photo share rules out SMS alone, and a
        // link share passes this check for every constant.
        if (type == ShareType.PHOTO && !sharesPhotos) {
            return false;
        }
        // SMS is tested before the package check because its packageName is null, which would
        // otherwise count it as available with no SMS app present.
        if (this == SMS) {
            return CommonUtils.existAppWithSMSPackageName(context);
        }
        // A null package (MAIL, _MORE) counts as available without any lookup.
        return packageName == null || CommonUtils.existAppWithPackageName(context, packageName);
    }
}
