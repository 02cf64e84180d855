/*
 * Shows a day's all-day and multi-day events in a ListView with an expand/collapse control over
 * its bottom-right corner, and works out the height the list should take in each state. setEvent
 * moves the matching models out of the caller's list into both the local models list and the
 * adapter, then recomputes the heights and opens the list. Toggling the control switches between
 * the open height, capped to the screen, and a closed height of at most three rows, and updates
 * the control's icon and label. getCalculatorHeight reports the height for the current state, and
 * a Handler lets the scrollbar stay visible for a while before it fades again.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.util.TimeUtils;

public class DailyAlldayListView extends FrameLayout implements View.OnClickListener {
	public static final int MAX_ROW = 6;
	/**
	 * Rows shown when closed; with more models than this, the expand control is shown and the
	 * closed label counts the hidden rows.
	 */
	public static final int MIN_ROW = 3;
	
	private ListView mListView;
	private DailyAllDayAdapter mAdapter;
	private View mLayoutExpand;
	private ImageView mImageExpand;
	private TextView mTextExpand;
	private RelativeLayout mCountLayout;
	/**
	 * Height in pixels of one list row, read from resources; all height arithmetic uses multiples
	 * of it.
	 */
	private int mRowHeight;
	
	/**
	 * True while open; set by expand() and cleared by close().
	 */
	private boolean mCurrentViewState = false;
	private final String TAG = "DAILY";
	
	/**
	 * Height for the current state, copied from mOpenHeight or mCloseHeight.
	 */
	private int mHeight;
	private int mOpenHeight;
	private int mCloseHeight;
	
	/**
	 * Index 0 is the icon shown when closed, index 1 the icon shown when open.
	 */
	private int[] mExpandImgs = {R.drawable.view_btn_open_normal, R.drawable.view_btn_close_normal}; 
	/**
	 * Mirrors the adapter's contents in the same order, so getItem can index it directly.
	 */
	private ArrayList<AbstractEventModel> models = new ArrayList<AbstractEventModel>();
	
	private String mNoTitle;
	private Handler mScrollBarHandler;
	
	public DailyAlldayListView(Context context) {
		super(context);
		initUI();
		initSetting();
		
		// Lets the list scrollbar fade out again after the delay
		mScrollBarHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				DailyAlldayListView.this.mListView.setScrollbarFadingEnabled(true);
				DailyAlldayListView.this.mListView.invalidate();
			}
		};
	}
	
	
    /**
     * With more than MIN_ROW rows, stops the scrollbar from fading; in every case it posts a
     * message that turns fading back on after 5000 ms.
     */
    public void setChangeingListViewScrollBar(){
        if(getAdapter().getCount() > DailyAlldayListView.MIN_ROW){
        	mListView.setScrollbarFadingEnabled(false);
        }
        mListView.invalidate();
    	mScrollBarHandler.sendEmptyMessageDelayed(0, 5000);
    }
		
	
	private void initUI() {
		mListView = new ListView(getContext());
		mListView.setDivider(null);
		mListView.setCacheColorHint(0);
		
		// The expand control starts hidden and is shown by setEvent only when there are more than
		// MIN_ROW models; clicks on it reach onClick.
		mLayoutExpand = LayoutInflater.from(getContext()).inflate(R.layout.daily_allday_expand, null);
		mImageExpand = (ImageView)mLayoutExpand.findViewById(R.id.view_image);
		mImageExpand.setImageDrawable(getResources().getDrawable(mExpandImgs[0]));
		mTextExpand = (TextView)mLayoutExpand.findViewById(R.id.view_count);
		mCountLayout = (RelativeLayout)mLayoutExpand.findViewById(R.id.count);
		mLayoutExpand.setVisibility(View.GONE);
		mLayoutExpand.setOnClickListener(this);
		
		setBackgroundResource(R.drawable.background_bottom_allday);
		
		addView(mListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Added after the list so the FrameLayout draws it on top, pinned to the bottom-right
		// corner.
		addView(mLayoutExpand, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM));
	}
	
	private void initSetting() {
		mRowHeight = (int)getResources().getDimension(R.dimen.calendar_daily_listview_row_height);
		// Runs before setAdapter, while the list has no adapter and a count of 0, so both heights
		// start at 0 until setEvent calls setHeight again.
		setHeight();
		setAdapter();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}
	
	public void setOnItemLongclickListener(AdapterView.OnItemLongClickListener listener) {
		mListView.setOnItemLongClickListener(listener);
	}
	
	public void setOnItemTouchEventListener(View.OnTouchListener listener) {
		mListView.setOnTouchListener(listener);
	}
	
	public AbstractEventModel getItem(int position) {
		return models.get(position);
	}
	
	/**
	 * Derives the open and closed heights from the row count. The open height is the whole list,
	 * reduced one row at a time until it fits the screen height minus the action bar and 25dp; for
	 * example, 60px rows, 20 rows and 1000px available give 16 rows, or 960px. The closed height
	 * is the full list for fewer than 4 rows and 3 rows otherwise.
	 */
	private void setHeight() {
		int count = mListView.getCount();
		int maxCount = count;
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		
		int exceptionHeight = (int)getResources().getDimension(R.dimen.calendar_gnb_actionbar_height) + (int)Math.ceil(25.0F * metrics.density);
		
		int rootHeight = metrics.heightPixels - exceptionHeight;
		
		mOpenHeight = mRowHeight * count;
		
		while((mOpenHeight = mRowHeight * maxCount) > rootHeight) {
			--maxCount;
		}
		
		if(count < 4) {
			mCloseHeight = mRowHeight * count;
		} else {
			mCloseHeight = mRowHeight * 3;
		}
	}
	
	public void setAdapter() {
		// Creates a fresh adapter over an empty list; items arrive only through setEvent.
		mAdapter = new DailyAllDayAdapter(getContext(), R.layout.daily_row_allday, new ArrayList<AbstractEventModel>());
		mListView.setAdapter(mAdapter);
	}
	
	public DailyAllDayAdapter getAdapter() {
		return mAdapter;
	}
	
	/**
	 * Removes from the given list, through its iterator, each all-day event and each timed event
	 * whose start and end day-of-year both differ from that of currentTime, so the caller keeps
	 * the timed events that start or end on this day. Only the DAY_OF_YEAR field is compared. The
	 * local list and the adapter are cleared first, so each call replaces the previous set.
	 */
	public void setEvent(List<AbstractEventModel> models, long currentTime) {
				
		int dayOfYear = TimeUtils.getTimeWithTimezone(getContext(), currentTime).get(Calendar.DAY_OF_YEAR);
		TimeUtils.getTimeWithTimezone(getContext(), currentTime);
		this.models.clear();
		Iterator<AbstractEventModel> iter = models.iterator();
		mAdapter.clear();
		while(iter.hasNext()){
			AbstractEventModel event = iter.next();
			if(event.allDay){
				this.models.add(event);
				mAdapter.add(event);
				iter.remove();
			} else {
				if(dayOfYear != event.getStartTimeWithTimezone(getContext()).get(Calendar.DAY_OF_YEAR)
						&& dayOfYear != event.getEndTimeWithTimezone(getContext()).get(Calendar.DAY_OF_YEAR)){
					this.models.add(event);
					mAdapter.add(event);
					iter.remove();
				}
			}
		}
		
		// Four or more models need the expand control.
		if(this.models.size() > MIN_ROW) {
			mLayoutExpand.setVisibility(View.VISIBLE);
		} else {
			mLayoutExpand.setVisibility(View.GONE);
		}
		
		setHeight();
		// Each new set of events is shown open, whatever the previous state was.
		expand();
	}
	
	public boolean isExpand() {
		return mCurrentViewState;
	}
	
	/**
	 * Flips the state and applies the matching height, icon and label; invalidate() redraws but
	 * does not request a new layout.
	 */
	public void changeState() {
		mCurrentViewState = !mCurrentViewState;
		
		if(mCurrentViewState) {
			expand();
		} else {
			close();
		}
		
		invalidate();
	}
	
	/**
	 * Opening picks mOpenHeight, the close label and the icon at index 1.
	 */
	private void expand() {
		mCurrentViewState = true;
		
		if(mCurrentViewState) {
			mHeight = mOpenHeight;
			mTextExpand.setText(getResources().getString(R.string.daily_allday_close));
			mImageExpand.setImageDrawable(getResources().getDrawable(mExpandImgs[1]));
		}
	}
	
	/**
	 * Closing picks mCloseHeight and the icon at index 0, and labels the control with the number
	 * of hidden rows; for example, 5 models give 2 followed by the daily_allday_count string. With
	 * MIN_ROW or fewer models, the control is hidden and its label is cleared.
	 */
	private void close() {
		mCurrentViewState = false;
		mHeight = mCloseHeight;
		
		String text = "";
		if(models != null && models.size() > MIN_ROW) {
			text = (models.size() - MIN_ROW) + getResources().getString(R.string.daily_allday_count);
		} else {
			mLayoutExpand.setVisibility(View.GONE);
		}
		mImageExpand.setImageDrawable(getResources().getDrawable(mExpandImgs[0]));
		mTextExpand.setText(text);
	}
	
	/**
	 * Height in pixels for the current state; 0 before the first setEvent.
	 */
	public int getCalculatorHeight() {
		return mHeight;
	}

	/**
	 * Clicks on the expand control toggle the state.
	 */
	@Override
	public void onClick(View view) {
		changeState();
	}
	
	private static final Comparator<Event> myComparator = new Comparator<Event>() {
		private final Collator collator = Collator.getInstance();
		
		@Override
		public int compare(Event object1, Event object2) {
			return collator.compare(String.valueOf(object1.startMillis), String.valueOf(object2.startMillis));
		}
	};
}
