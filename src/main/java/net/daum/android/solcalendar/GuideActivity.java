/*
 * Shows a two-page intro before the calendar: page 0 is a single image and page 1 asks for consent
 * to collect location. An ok or cancel choice is recorded through GuideHelper.confirmGuide(1) and
 * PreferenceUtils.setAgreeCollectLocation, then nextStep opens CalendarActivity and finishes. When
 * GuideHelper says guide 1 need not be shown, onCreate moves on at once. A row of dots, one per
 * page, follows the pager through onPageSelected and jumps to a page on tap. Back leaves only on a
 * second press within three seconds.
 */
package net.daum.android.solcalendar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import net.daum.android.solcalendar.util.BitmapUtils;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.GuideHelper;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;
import net.daum.mf.tiara.TiaraBaseActivity;

public class GuideActivity extends TiaraBaseActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Window in milliseconds in which a second back press exits.
	 */
	private final static long FINSH_INTERVAL_TIME = 3000;
	
	PagerAdapter mAdapter;
	ViewPager    mViewPager;
	ViewGroup    mPagingContainer;
	LayoutInflater mInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!GuideHelper.getInstance(this).needToShowGuid(1)) {
			// 별도의 확인이 필요없는 [ 가이드 ]이면 바로 다음 Activity로 이동한다.
			nextStep();
		}
		
        setContentView(R.layout.guide_layout);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdapter = new GuidViewPagerAdapter(this);
        mPagingContainer = (ViewGroup) findViewById(R.id.guide_paging);
        mViewPager = (ViewPager) findViewById(R.id.guide_pager);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(mAdapter);
        createPaging(mAdapter.getCount());
	}
	
	/**
	 * Adds one 21dp square dot per page, each jumping to its own index when tapped. The first dot
	 * is then marked by hand, as no page change has happened yet to call onPageSelected.
	 */
	private void createPaging(int size) {
		int viewSize = CommonUtils.convertDipToPixels(this, 21);
		for (int i=0; i<size; i++) {
			View page = mInflater.inflate(R.layout.guide_paging_layout, null);
			final int index = i;
			page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goPage(index);
				}
			});
			mPagingContainer.addView(page, viewSize, viewSize);
		}
		
		onPageSelected(0);
	}
	
	/**
	 * Agreeing records consent and moves on at once. Declining opens a popup, and only button type
	 * 1 saves the refusal and moves on; any other button leaves the user on the guide with nothing
	 * saved.
	 */
	private void agreeCollectLocation(boolean agree) {
		if (agree == false) {
			CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(this);
			builder.setTitle(R.string.guide_agree_popup_title);
			builder.setMessage(R.string.guide_agree_popup_content);
			
			builder.setPositiveButtonText(R.string.guide_agree_button_start);
			builder.setCustomPopupDialogOnClickListener(new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
				
				@Override
				public void onClick(Dialog dialog, int whichButtonType, int itemPosition) {
					if (whichButtonType == 1) {
						GuideHelper.getInstance(GuideActivity.this).confirmGuide(1);
						PreferenceUtils.setAgreeCollectLocation(GuideActivity.this, false);
						nextStep();
					}
				}
			});
			
			Dialog dialog = builder.create();
			dialog.show();
		}else {
			GuideHelper.getInstance(this).confirmGuide(1);
			PreferenceUtils.setAgreeCollectLocation(GuideActivity.this, agree);
			nextStep();
		}
	}
	
	void goPage(int page) {
		// Indices at or past the page count are ignored.
		if (page < mAdapter.getCount()) {
			mViewPager.setCurrentItem(page, true);
		}
	}
	
	private void nextStep() {
	    
	    Intent intent = CalendarActivity.newLaunchIntent(this, 1, true);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public void onPageSelected(int selectedPage) {
		// Marks exactly the dot at selectedPage as selected and clears the others, so the selector
		// drawable follows the pager.
		for(int i=0; i<mPagingContainer.getChildCount(); i++) {
			View item = mPagingContainer.getChildAt(i);
			if (i == selectedPage) {
				item.setSelected(true);
			} else {
				item.setSelected(false);
			}
		}
	}
	
	/**
	 * With inJustDecodeBounds set, only the size is read and no bitmap is allocated. Returns the
	 * view height over half the decoded height; for example, a 800px view and a 1600px image give
	 * 800 / 800 = 1.0.
	 */
	private float getImageScaleY(ImageView view)
	{
		int height = view.getHeight();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.guide_img_menuview, options);
		return (float)height / (float)(options.outHeight / 2);
	}
	
	long mBackPressedTime;
	@Override
	public void onBackPressed() {
		// mBackPressedTime starts at 0, so the first press sees a huge interval and only records
		// the time. A second press 0 to 3000 ms later exits. A negative interval, from a clock
		// moved back, does not exit, and the toast is shown on every press.
		long tempTime        = System.currentTimeMillis();
        long intervalTime    = tempTime - mBackPressedTime;
        if ( 0 <= intervalTime && FINSH_INTERVAL_TIME >= intervalTime ) {
            super.onBackPressed();
        }
        mBackPressedTime = tempTime;
        Toast.makeText(getApplicationContext(), getString(R.string.alert_message_close_app), Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Page 0 is the monthly image; any other position is the consent page. getCount fixes the
	 * total at two.
	 */
	class GuidViewPagerAdapter extends PagerAdapter {
		Context mContext;
		public GuidViewPagerAdapter(Context context) {
			super();
			mContext = context;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			if (position == 0) {
				view = new ImageView(mContext);
				((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
				int drawableResId = R.drawable.guide_img_monthly;
				// If the full image runs out of memory, it is decoded again downsampled toward
				// 200x200 in RGB_565. If that also fails, the error is logged and the view stays
				// empty.
				try {
					((ImageView)view).setImageResource(drawableResId);
			    } catch (OutOfMemoryError e) {
			        try {
			        	((ImageView)view).setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(GuideActivity.this.getBaseContext().getResources(), drawableResId, 200, 200, Bitmap.Config.RGB_565, false));
			        } catch (Exception ex) {
			            DebugUtils.e(getClass().getSimpleName(), ex);
			        }
			    }
			}else {
				view = mInflater.inflate(R.layout.guid_location_agree_layout, null);
				final ViewGroup buttonContainer = (ViewGroup) view.findViewById(R.id.guid_agree_container);
				final ImageView img = (ImageView) view.findViewById(R.id.guid_image);
				ImageButton ok = (ImageButton) view.findViewById(R.id.guid_agree_ok);
				ImageButton cancel = (ImageButton) view.findViewById(R.id.guid_agree_cancel);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				int drawableResId = R.drawable.guide_img_menuview;
				try {
					img.setImageResource(drawableResId);
			    } catch (OutOfMemoryError e) {
			        try {
			        	img.setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(GuideActivity.this.getBaseContext().getResources(), drawableResId, 200, 200, Bitmap.Config.RGB_565, false));
			        } catch (Exception ex) {
			            DebugUtils.e(getClass().getSimpleName(), ex);
			        }
			    }
				// Posted so it runs after layout, when img has a real height; before that
				// getHeight returns 0. The button bar's bottom margin becomes 110 times the image
				// scale, which is 110px at scale 1.0.
				img.post(new Runnable() {
					@Override
					public void run() {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) buttonContainer.getLayoutParams();
						int margin = (int) (110 * getImageScaleY(img));
						params.bottomMargin = margin;
						buttonContainer.setLayoutParams(params);
					}
				});
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						agreeCollectLocation(true);
					}
				});
				
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						agreeCollectLocation(false);
					}
				});
			}
			// The added view itself is the page key returned here, which isViewFromObject matches
			// by identity and destroyItem removes.
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
	}
	
}
