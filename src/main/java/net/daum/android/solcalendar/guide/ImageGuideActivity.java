/*
 * Runs a first-launch guide screen. onCreate lays three full-screen pages side by side in a
 * horizontal scroller and fills the second page's icon row with region-specific backgrounds and
 * type tags. After a one-second delay it grows those icons in with staggered scale animations. One
 * GuideTouchListener is shared as the scroller's touch listener, the gesture listener and the
 * click listener for the skip, icon and register views. onResume marks icons as selected when
 * matching exchange-type accounts exist; goToCalendar and goToTutorial confirm the guide and
 * finish this activity.
 */
package net.daum.android.solcalendar.guide;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.GuideHelper;
import net.daum.android.solcalendar.util.NetworkUtil;
import net.daum.android.solcalendar.util.SyncAccountHelper;
import net.daum.android.solcalendar.widget.AlertDialogBuilder;
import net.daum.mf.tiara.TiaraBaseActivity;

public class ImageGuideActivity extends TiaraBaseActivity {

	GestureDetector gestureDetector;
	HorizontalScrollView scrollContainer;
	int screenWidth;
	ImageView blurImage;
	ImageView colorImage;
	ViewGroup syncIconLayout;
	View coachMark;
	float alpha = 0;
	/**
	 * Overwritten on every hasGoogleAccount call with the current accounts of type "com.google".
	 */
	Account[] googleAccounts;
	/**
	 * Position of the icon-row child tagged "Exchange", or -1 if none; computed once in onCreate.
	 */
	private int exchangeIndex;
	private View logoText;
	private int lastSelected = -1;
	/**
	 * Starts true and is cleared on the first startAnimations call, so the icon animation runs at
	 * most once per activity instance.
	 */
	private boolean animationPending = true;

	// 앞에서 부터 순서대로 나온다.
	private final static int[] defaultBackgrounds = new int[] {
		R.drawable.guide_sync_google_bg,
		R.drawable.guide_sync_daum_bg,
		R.drawable.guide_sync_yahoo_bg,
		R.drawable.guide_sync_ex_bg,
		R.drawable.guide_sync_icloud_bg
	};
	
	/**
	 * In each of these arrays, entry i becomes the background of child i of the sync icon row.
	 */
	private final static int[] yahooJpBackgrounds = new int[] {
		R.drawable.guide_sync_google_bg,
		R.drawable.guide_sync_yahoojp_bg,
		R.drawable.guide_sync_icloud_bg,
		R.drawable.guide_sync_ex_bg,
		R.drawable.guide_sync_daum_bg
	};
	
	private final static int[] chinaBackgrounds = new int[] {
		R.drawable.guide_sync_google_bg,
		R.drawable.guide_sync_qq_bg,
		R.drawable.guide_sync_139_bg,
		R.drawable.guide_sync_icloud_bg,
		R.drawable.guide_sync_ex_bg
	};
	
	private final static int[] yahooBackgrounds = new int[] {
		R.drawable.guide_sync_google_bg,
		R.drawable.guide_sync_yahoo_bg,
		R.drawable.guide_sync_icloud_bg,
		R.drawable.guide_sync_ex_bg,
		R.drawable.guide_sync_daum_bg
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Resources resources = getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();
    this.screenWidth = metrics.widthPixels;
    final int screenHeight = metrics.heightPixels;
    // The status bar height is estimated as 25dp rounded up: density 2.0 gives 50px and density
    // 1.5 gives ceil(37.5) = 38px.
    final int statusBarHeight = (int) Math.ceil(25 * metrics.density);

    final GuideTouchListener touchListener = new GuideTouchListener(this);
    
    // Must run first, because it sets the content view that findViewById(R.id.container) below
    // searches.
    initViews(touchListener);
		
    // With a 1920px screen at density 2.0, each page is 1920 - 50 = 1870px tall.
    final int pageHeight = screenHeight - statusBarHeight;
		final LayoutInflater inflater = getLayoutInflater();
		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		// The order of these calls fixes the left-to-right page order inside the container.
		addPage1(inflater, container, pageHeight);
		addPage2(inflater, container, pageHeight, touchListener);
		addPage3(inflater, container, pageHeight, touchListener);

		// Must follow addPage2, which sets the syncIconLayout field and the tags this search
		// reads.
		exchangeIndex = findExchangeIndex();
		
		// init guesture
		this.gestureDetector = new GestureDetector(this, touchListener);
		// The Handler is created here on the UI thread, so the start task also runs on that
		// thread.
		scheduleStart(1000);
  }

/** layout */
	private void initViews(GuideTouchListener touchListener) {
		setContentView(R.layout.image_guide_layout);
		this.scrollContainer = (HorizontalScrollView)findViewById(R.id.container_scroll);
		this.scrollContainer.setOnTouchListener(touchListener);
		this.blurImage = (ImageView) findViewById(R.id.blur_img);
		this.colorImage = (ImageView) findViewById(R.id.color_img);
		
		// Loads the blur and color images off the UI thread, so it must start after both image
		// views are found.
		new Thread(new BackgroundLoader(this)).start();
	}

	private void addPage1(final LayoutInflater inflater, final ViewGroup container, final int pageHeight) {
		final View v = inflater.inflate(R.layout.guide_page1, null);
		
		// Each page is exactly screenWidth wide, so one page fills the scroller's viewport.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, pageHeight);
		v.setLayoutParams(params);
		container.addView(v);
		
		this.coachMark = v.findViewById(R.id.coach_mark);
		// The coach mark is hidden when the page is built.
		this.coachMark.setVisibility(View.GONE);
		this.logoText = v.findViewById(R.id.logo_text);
		TextView guideText = (TextView) v.findViewById(R.id.guide_text);
		guideText.setTypeface(DisplayUtils.getTypeface(this));
	}
	
	private void addPage2(final LayoutInflater inflater, final ViewGroup container, final int pageHeight, GuideTouchListener touchListener) {
		final View view = inflater.inflate(R.layout.guide_page2, null);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, pageHeight);
		view.setLayoutParams(params);
		container.addView(view);
		
		view.findViewById(R.id.skip).setOnClickListener(touchListener);
		
		ViewGroup syncIconLayout = (ViewGroup) view.findViewById(R.id.sync_icon_layout);
		syncIconLayout.setVisibility(View.GONE);
		
		int[] backgrounds;
		String[] syncTypes;
		final Context appCon = getApplicationContext();
		// Regions are tested in a fixed order: Korea, China, Japan, then a default, and the first
		// match wins.
		if (NetworkUtil.isKorea(appCon)) {
			backgrounds = defaultBackgrounds;
			syncTypes = SyncAccountHelper.DEFAULT_SYNC_TYPES;
		} else if (NetworkUtil.isChina(appCon)) {
			backgrounds = chinaBackgrounds;
			syncTypes = SyncAccountHelper.CHINA_SYNC_TYPES;
		} else if (NetworkUtil.isJapan(appCon)) {
			backgrounds = yahooJpBackgrounds;
			syncTypes = SyncAccountHelper.YAHOO_JP_SYNC_TYPES;
		} else {
			backgrounds = yahooBackgrounds;
			syncTypes = SyncAccountHelper.YAHOO_SYNC_TYPES;
		}
		
		// Requires the icon row to have at least five children and both chosen arrays to have at
		// least five entries; child i gets background i and type tag i.
		for (int i = 0; i < 5; i++) {
			View v = syncIconLayout.getChildAt(i);
			v.setBackgroundResource(backgrounds[i]);
			v.setTag(syncTypes[i]);
			v.setOnClickListener(touchListener);
		}
		
		// the last icon is the user's own sync entry
		View v = syncIconLayout.getChildAt(syncIconLayout.getChildCount() - 1);
		// Set after the loop, so the last child always ends with this tag and listener, even if
		// the loop also reached it.
		v.setTag("User Custom");
		v.setOnClickListener(touchListener);
		
		// This field is set only here; startAnimations, refreshSyncStates, findExchangeIndex and
		// checkGoogleSync all read it.
		this.syncIconLayout = syncIconLayout;
		
		final SpannableString bold = new SpannableString("1/2");
		ForegroundColorSpan span = new ForegroundColorSpan(Color.WHITE);
		// The span covers only index 0, so just the leading digit of "1/2" is white.
		bold.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) view.findViewById(R.id.page_indicator)).setText(bold);
	}
	
	private void addPage3(final LayoutInflater inflater, final ViewGroup container, final int pageHeight, GuideTouchListener touchListener) {
		final View v = inflater.inflate(R.layout.guide_page3, null);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, pageHeight);
		v.setLayoutParams(params);
		container.addView(v);
		
		
		final SpannableString bold = new SpannableString("2/2");
		ForegroundColorSpan span = new ForegroundColorSpan(Color.WHITE);
		bold.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) v.findViewById(R.id.page_indicator)).setText(bold);
		
		v.findViewById(R.id.skip).setOnClickListener(touchListener);
		v.findViewById(R.id.register_event).setOnClickListener(touchListener);
	}

	/** animation */
	
	private void scheduleStart(long delay) {
		new Handler().postDelayed(new StartAnimationTask(this), delay);
	}
	
	private void fadeInLogo() {
		final Animation animation = new AlphaAnimation(0f, 1f);
		animation.setInterpolator(new DecelerateInterpolator());
		// The logo fades from fully transparent to opaque over 3 seconds, slowing toward the end.
		animation.setDuration(3000);
		this.logoText.startAnimation(animation);
	}
	
	final void startAnimations() {
		if (this.animationPending) {
			this.animationPending = false;
			// Each set gets its own duration and a pivot index from 0 to 5, which is handed to its
			// listener.
			AnimationSet a1 = createSetAnimation(1500, 0);
			AnimationSet a2 = createSetAnimation(700, 1);
			AnimationSet a3 = createSetAnimation(1700, 2);
			AnimationSet a4 = createSetAnimation(500, 3);
			AnimationSet a5 = createSetAnimation(1000, 4);
			AnimationSet a6 = createSetAnimation(800, 5);
			
			final Handler chain = new AnimationChainHandler(this, a1, a2, a3, a4, a5, a6);
			// Message values 0 to 5 match the pivot indices and fire after 100, 400, 600 and 700
			// ms; the last three share 700 ms.
			chain.sendMessageDelayed(chain.obtainMessage(0), 100);
			chain.sendMessageDelayed(chain.obtainMessage(1), 400);
			chain.sendMessageDelayed(chain.obtainMessage(2), 600);
			chain.sendMessageDelayed(chain.obtainMessage(3), 700);
			chain.sendMessageDelayed(chain.obtainMessage(4), 700);
			chain.sendMessageDelayed(chain.obtainMessage(5), 700);		
			// The row becomes visible at once, before any delayed message has been handled.
			this.syncIconLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private AnimationSet createSetAnimation(int duration, int pivotIndex) {
		final AnimationSet setAnimation = new AnimationSet(true);
		setAnimation.setDuration(duration);
		// Scales from zero to full size on both axes, about the view's own center (0.5 relative to
		// self).
		final Animation scaleAnim = new ScaleAnimation(0, 1, 0, 1,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		setAnimation.addAnimation(scaleAnim);
		setAnimation.setAnimationListener(new GuideAnimationListener(this, pivotIndex));
		return setAnimation;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so accounts added while away are shown as selected on return.
		refreshSyncStates();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after every resume, so the logo fade replays each time the activity comes back.
		fadeInLogo();
	}
	
	/**
	 * Besides the boolean, stores the fetched array in googleAccounts as a side effect.
	 */
	private boolean hasGoogleAccount() {
		final Context context = getApplicationContext();
		final AccountManager accountManager = AccountManager.get(context);
		googleAccounts = accountManager.getAccountsByType("com.google");
		if (googleAccounts == null || googleAccounts.length == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * loadExchangeAccounts runs first because it refills the qq, 139 and other lists read here. In
	 * China, child 1 or 2 is selected only if it has the expected tag and matching accounts exist.
	 * The Exchange icon is selected only when neither list has entries.
	 */
	private void refreshSyncStates() {
		// check exchange
		boolean hasExchangeAccount = this.loadExchangeAccounts();
		Context context = getApplicationContext();
		if (NetworkUtil.isChina(context)) {
			if (qqAccounts.size() != 0  && "QQ".equals(syncIconLayout.getChildAt(1).getTag())) {
				selectSyncItem((ViewGroup)syncIconLayout.getChildAt(1), true);
			}
			if (mail139Accounts.size() != 0  && "139\u90ae\u7bb1".equals(syncIconLayout.getChildAt(2).getTag())) {
				selectSyncItem((ViewGroup)syncIconLayout.getChildAt(2), true);
			}
			if (qqAccounts.size() == 0 && mail139Accounts.size() == 0 && hasExchangeAccount && exchangeIndex != -1) {
				selectSyncItem((ViewGroup)syncIconLayout.getChildAt(this.exchangeIndex), true);
			}
		} else {
			if (hasExchangeAccount && exchangeIndex != -1) {
				selectSyncItem((ViewGroup)syncIconLayout.getChildAt(this.exchangeIndex), true);
			}
		}
	}
	
	/**
	 * Cleared and refilled on every loadExchangeAccounts call; they hold no other state between
	 * calls.
	 */
	ArrayList<Account> qqAccounts = new ArrayList<Account>();
	ArrayList<Account> mail139Accounts = new ArrayList<Account>();
	ArrayList<Account> otherAccounts = new ArrayList<Account>();
	private boolean loadExchangeAccounts() {
		Context context = getApplicationContext();
		final AccountManager accountManager = AccountManager.get(context);
		// The first account type is tried first, and the second is queried only when the first
		// returns nothing.
		Account[] accounts = accountManager.getAccountsByType("com.google.android.exchange");
		mail139Accounts.clear();
		qqAccounts.clear();
		otherAccounts.clear();
		if (accounts == null || accounts.length == 0) {
			accounts = accountManager.getAccountsByType("com.android.exchange");
		}
		
		if (NetworkUtil.isChina(context)) {
			for (Account account : accounts) {
				if (account.name.endsWith("139.com")) {
					mail139Accounts.add(account);
				}
				
				if (account.name.endsWith("qq.com")) {
					qqAccounts.add(account);
				}
				
				if (!account.name.endsWith("139.com") && !account.name.endsWith("qq.com")) {
					otherAccounts.add(account);
				}
			}
		} else {
			for (Account account : accounts) {
				otherAccounts.add(account);
			}
		}
		
		// The result reflects whichever array was used last, so it is true if either account type
		// had entries.
		if (accounts == null || accounts.length == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	private int findExchangeIndex() {
		// Returns the first child whose tag equals "Exchange"; a duplicate later tag is never
		// found.
		for (int i = 0, n = syncIconLayout.getChildCount(); i < n; i++) {
			View cilildView = syncIconLayout.getChildAt(i);
			if ("Exchange".equals(cilildView.getTag())) {
				return i;
			}
		}
		return -1;
	}
	
	final boolean hasGoogleAccountCheck() {
		return this.hasGoogleAccount();
	}
	
	final void goToCalendar() {
		this.syncIconLayout.clearAnimation();
		// Launches with arguments 1 and true and the HISTORY_BACK extra. finish() removes this
		// guide from the back stack.
		final Intent intent = CalendarActivity.newLaunchIntent(this, 1, true);
		intent.putExtra("HISTORY_BACK", true);
		// Marks guide 1 as confirmed before the calendar starts.
		GuideHelper.getInstance(getApplicationContext()).confirmGuide(1);
		startActivity(intent);
		finish();
	}
	
	final void goToTutorial() {
		// Uses arguments 14 and false, and adds event_tutorial so the calendar opens in tutorial
		// mode.
		final Intent intent = CalendarActivity.newLaunchIntent(this, 14, false);
		intent.putExtra("HISTORY_BACK", true);
		intent.putExtra("event_tutorial", true);
		GuideHelper.getInstance(getApplicationContext()).confirmGuide(1);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any successful result shows the sync-in-progress dialog, unless its request code is
		// R.id.sync_icon6.
		if (requestCode != R.id.sync_icon6 && resultCode == Activity.RESULT_OK) {
			showSyncDoing(requestCode);
		}
	}
	
	private void selectSyncItem(ViewGroup viewGroup, boolean animate) {
		// Selecting shows the group's first child; the rotation is applied only when animate is
		// true.
		viewGroup.setSelected(true);
		View syncBlurView = viewGroup.getChildAt(0);
		syncBlurView.setVisibility(View.VISIBLE);
		if (animate) {
			final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.guide_sync_rotate_animator);
			syncBlurView.startAnimation(animation);
		}
	}
	
	final void checkGoogleSync() {
		View googleView = this.syncIconLayout.getChildAt(0);
		// Selects only child 0, only when its tag is "Google" and the device has such an account,
		// and without animation.
		if ("Google".equals(googleView.getTag()) && hasGoogleAccountCheck()) {
			selectSyncItem((ViewGroup) googleView, false);
		}
	}
	
	void showAccountConfirm(final Object[] accounts, final String type, final int requestCode) {
		// An empty array starts setup for the given type instead. Other types do nothing and
		// return.
		if (accounts.length == 0) {
			if ("Google".equals(type)) {
				AccountManager.get(getApplicationContext()).addAccount("com.google", null, null, null, this, null, null);
			} else if ("Exchange".equals(type)) {
				SyncAccountHelper.startExchangeSetup(this, requestCode);
			} else if ("QQ".equals(type) || "139\u90ae\u7bb1".equals(type)) {
				SyncAccountHelper.startMailSetup(this, type, requestCode);
			}
			return;
		}
		
		String valueString = "";
		// Every element must be an Account. Names are joined with newlines, so two accounts "a"
		// and "b" give "a\nb", which is formatted into the confirmation message.
		for (int i = 0; i < accounts.length; i++) {
			valueString += ((Account)accounts[i]).name;
			if (i != accounts.length - 1) {
				valueString += "\n";
			}
		}
		
		String message = String.format(getString(R.string.guide_google_sync_ids), valueString);
		final AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setMessage((CharSequence) message);
		builder.setPositiveButton(R.string.ok);
		builder.setNegativeButton(R.string.cancel);
		// The choice listener gets the type and request code, so it can act for the same icon.
		builder.setOnButtonClickListener(new SyncChoiceListener(this, type, requestCode));
		builder.create().show();

	}
	
	private void showSyncDoing(final int requestCode) {
		final AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setMessageResource(R.string.guide_doing_sync);
		builder.setPositiveButton(R.string.ok);
		// The dialog's listener gets the request code from the finished activity result.
		builder.setOnButtonClickListener(new SyncDoingListener(this, requestCode));
		builder.create().show();
	}
}
