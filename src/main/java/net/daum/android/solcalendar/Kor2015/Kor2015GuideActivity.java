/*
 * Shows a one-off event guide with a swipeable pager, dismiss buttons and a share bar, opened from
 * three static entry points. Each entry point tags the intent with a caller string, which onCreate
 * sends to analytics, and either sets or clears the sticker picker held by Kor2015Event. Automatic
 * display at init is gated by shouldShowGuide, which spends a remaining-view counter kept in
 * preferences. Sharing opens ShareActivity with request code 1, and a successful result is
 * reported to Kor2015Event.
 */
package net.daum.android.solcalendar.Kor2015;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Function;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.NetworkUtil;
import net.daum.android.solcalendar.share.ServiceClickListener;
import net.daum.android.solcalendar.share.ShareActivity;
import net.daum.android.solcalendar.share.ShareBar;
import net.daum.android.solcalendar.share.ShareService;
import net.daum.android.solcalendar.sticker.StickerPicker;
import net.daum.mf.tiara.TiaraFragmentBaseActivity;

public class Kor2015GuideActivity extends TiaraFragmentBaseActivity implements View.OnClickListener {
    /**
     * Time in ms of the last accepted click, so onClick can drop taps that come within 300 ms of
     * it.
     */
    private long lastClickTime = 0;

    /**
     * Returns true only when the guide was launched. In that case the eligibility check has
     * already used up one remaining view.
     */
    public static boolean startIfEligible(Context context, boolean isInitRunning) {
        if (shouldShowGuide(context, isInitRunning)) {
            Intent i = createIntent(context);
            i.putExtra("android.intent.extra.KEY_EVENT", "called_from_init");
            context.startActivity(i);
            Kor2015Event.setStickerPicker((StickerPicker)null);
            return true;
        }
        return false;
    }
    
    /**
     * Only the sticker id "friends" opens the guide. The picker is stored in Kor2015Event, while
     * the other entry points clear it to null.
     */
    public static boolean startFromSticker(Context context, String id, StickerPicker picker) {
    	if("friends".equals(id)) {
            Intent i = createIntent(context);
            i.putExtra("android.intent.extra.KEY_EVENT", "called_from_sticker");
            context.startActivity(i);
            Kor2015Event.setStickerPicker(picker);
            return true;
        }
    	return false;
    }
    
    /**
     * Always opens, skipping the network, counter and date checks.
     */
    public static boolean startFromPush(Context context) {
    	Intent i = createIntent(context);
    	i.putExtra("android.intent.extra.KEY_EVENT", "called_from_push");
        context.startActivity(i);
        Kor2015Event.setStickerPicker((StickerPicker)null);
        return true;
    }
    
    /**
     * The counter is decremented and saved only after every check passes, so a rejected call
     * leaves it as it was. If no value is stored it starts at 5: five eligible launches store 4,
     * 3, 2, 1 and 0, and the sixth call returns false at the leftCnt <= 0 check.
     */
    private static boolean shouldShowGuide(Context context, boolean isInitRunning)
    {
        boolean isOnline = NetworkUtil.isOnline(context);

        if(!isOnline) return false;

        int leftCnt = AppWidgetPrefs.getInt(context, "net.daum.android.solcalendar.preference", "event_kor_2015_cnt", 5);
        if(leftCnt <= 0) return false;
        if(AppWidgetPrefs.shouldSkipEvent(context)) return false;
        if(!isInitRunning) return false;

        Calendar today = new GregorianCalendar();
        if(today.get(Calendar.YEAR) != 2014) return false;
        if(today.get(Calendar.MONTH) != Calendar.DECEMBER) return false;
        if(today.get(Calendar.DAY_OF_MONTH)  > 31) return false;  // ~ 2014.12.31

        leftCnt--;
        AppWidgetPrefs.putInt(context, "net.daum.android.solcalendar.preference", "event_kor_2015_cnt", leftCnt);

        return true;
    }

    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, Kor2015GuideActivity.class);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.kor_2015_guide_layout);

        View loadDownBtn = findViewById(R.id.btn_never_again);
        loadDownBtn.setOnClickListener(this);
        View loadStoreBtn = findViewById(R.id.btn_close);
        loadStoreBtn.setOnClickListener(this);
        findViewById(R.id.btn_x).setOnClickListener(this);

        ShareBar shareBar = (ShareBar)findViewById(R.id.share_bar);
        shareBar.setOnServiceClickListener(new ServiceClickListener() {
			@Override
			public void apply(ShareService value) {
				shareEvent(value);
			}
		});
        
        ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
        // Pager setup is skipped if the layout has no view with this id. setCurrentItem(2) opens
        // on page index 2 instead of the first page.
        if(viewPager != null) {
        	viewPager.setAdapter(new Kor2015GuidePagerAdapter(viewPager, getSupportFragmentManager()));
        	viewPager.setCurrentItem(2);
        }

        // The label is the caller tag set by the start methods. It is null if the activity was
        // started with createIntent alone.
        Analytics.sendEvent("이벤트 레이어 노출", "friends", getIntent().getStringExtra("android.intent.extra.KEY_EVENT"), null);
    }

    @Override
    public void onClick(View v) {
        long curClickTime = System.currentTimeMillis();
        // For example, clicks at 1000 ms and 1200 ms are 200 ms apart, so the second is dropped. A
        // dropped click does not move lastClickTime.
        if (curClickTime - lastClickTime < 300) {
            return;
        }
        lastClickTime = curClickTime;

        switch (v.getId()) {
            case R.id.btn_never_again:
                // Setting the counter to zero makes every later init check fail. The sticker and
                // push entry points never read this counter.
                AppWidgetPrefs.putInt(this, "net.daum.android.solcalendar.preference", "event_kor_2015_cnt", 0);
                finish();
                break;

            case R.id.btn_close:
            case R.id.btn_x:
                finish();
                break;
        }
    }
    
	private void shareEvent(ShareService service) {
		// KakaoTalk gets the long message and every other service the short one. Facebook gets its
		// own link. Request code 1 must match the check in onActivityResult.
		Intent intent = ShareActivity.createLinkIntent(this, service,
				getString(service == ShareService.KAKAOTALK ? R.string.korea_2015_holiday_share_message : R.string.korea_2015_holiday_share_message_short),
				service == ShareService.FACEBOOK ? "http://promo.example/event/calendar/CalendarPromo_v6.html" : "http://short.example/7vvvos",
				getString(R.string.korea_2015_holiday_share_link_label),
				"http://cdn.example/mimg/solcalendar/banner/katalk_1.png");
		startActivityForResult(intent, 1);		
		Analytics.sendEvent("황금연휴 이벤트 공유", service.name(), null, null);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1) {
			Logger.debug("share result: "+resultCode);
			// Both RESULT_OK and RESULT_FIRST_USER count as a completed share. Any other code,
			// including cancel, is only logged.
			if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
				Kor2015Event.onShareCompleted(getBaseContext());
			}
		}
	}
}
