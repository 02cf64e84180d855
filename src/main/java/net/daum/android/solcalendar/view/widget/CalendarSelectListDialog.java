/*
 * Lets the user pick one calendar from a list shown in a popup. show() only starts an
 * EventModelHelper query; the helper later calls onFinishQueryCalendarList, which loads the rows
 * into the adapter, builds the dialog and replaces any dialog that is still open. Tapping a row
 * hands its CalendarModel to the OnSelectListener through performSelect. Callers share one
 * instance from getInstance, and the protected fields and methods are reused by subclasses that
 * build a different dialog.
 */
package net.daum.android.solcalendar.view.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.EventModelHelper;
import net.daum.android.solcalendar.util.CommonUtils;

public class CalendarSelectListDialog implements EventModelHelper.EventModelListener, android.view.View.OnClickListener {

	/**############################################
	 * ##		Variable			    	##
	 * ############################################**/
	protected static final String TAG = "CalendarSelectListDialog";
	public static final String EXTRA_ACTION_MODE 		= "extra_action_mode";

	/**
	 * Shared by getInstance; a subclass declares its own field of the same name, so the two
	 * instances are separate.
	 */
	protected static CalendarSelectListDialog instance = null;

	/**
	 * Last dialog built; it is dismissed before a new one is shown.
	 */
	protected Dialog mCurrentShowedDialog = null;
	protected Activity mActivity;
	protected CalendarSelectListAdapter mCalendarListAdapter;
	protected EventModelHelper mEventHelper;
	
	protected OnSelectListener mSelectListener;
	/**
	 * Null means the default save label is used as the title.
	 */
	protected String mTitle = null;

	/**############################################
	 * ##		Inner Class & Interface	    ##
	 * ############################################**/
	public interface OnSelectListener {
		/**
		 * 달력 선택 완료
		 * @param calendarList
		 * @param extras
		 */
		public void onSelectComplete(CalendarModel calendarList, Bundle... extras);
		/**
		 * onCancel
		 */
		public void onCancel();		
	}
	
	/**
	 * Non-static inner class, so getInstance creates it with instance.new to rebuild it for
	 * another activity.
	 */
	protected class CalendarSelectListAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<CalendarModel> mCalendarList;

		public void setCalendarModel(ArrayList<CalendarModel> calendarList){
			mCalendarList = calendarList;
		}

		public CalendarSelectListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// Zero rows until setCalendarModel is called with a list.
			return mCalendarList != null ? mCalendarList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a negative position or a missing list, which the click handlers use
			// to detect no selection.
			return (position >= 0 && mCalendarList != null ? mCalendarList.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Called only for rows counted by getCount, so the list is set here.
			CalendarModel calendarModel = mCalendarList.get(position);
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.custom_popup_list_layout, parent, false);
			}
			
			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(calendarModel.calendarDisplayName);
			// Each name is drawn in its calendar's colour; the check icon is made visible on every
			// row.
			title.setTextColor(CommonUtils.getHexColor(calendarModel.calendarColor));
			
			ImageView check = (ImageView)view.findViewById(R.id.check);
			check.setVisibility(View.VISIBLE);
			
			return view;
		}
	}

	
	/**############################################
	 * ##		Functions				    	##
	 * ############################################**/
	public CalendarSelectListDialog(Activity activity) {
		setActivity(activity);
		// This instance is registered as the helper's listener, so the query results come back to
		// onFinishQueryCalendarList.
		mEventHelper = new EventModelHelper(activity, this);
		this.mCalendarListAdapter = new CalendarSelectListAdapter(mActivity);
	}

	protected CalendarSelectListDialog setActivity(Activity activity) {
		this.mActivity = activity;
		return this;
	}

	/**
	 * 리스트 선택시 이벤트 발생 핸들러 설정
	 * @param callback
	 * @return
	 */
	public CalendarSelectListDialog setOnSelectListener(OnSelectListener callback) {
		mSelectListener = callback;
		return this;
	}

	/**
	 * dialog title 설정
	 * @param title
	 * @return
	 */
	public CalendarSelectListDialog setTitle(String title){
		mTitle = title;
		return this;
	}

	/**
	 * Passing no extras gives the listener an empty array.
	 */
	protected void performSelect(CalendarModel calendarList, Bundle... extras) {
		if (mSelectListener != null) {
			mSelectListener.onSelectComplete(calendarList, extras);
		}
	}
	
	protected void performCancel() {
		if (mSelectListener != null) {
			mSelectListener.onCancel();
		}
	}

	/**
	 * Dialog 실행 (달력 목록 조회 후 onFinishQueryCalendarList 에서 표시)
	 */
	public void show() {
		// The dialog appears later, when the query result reaches onFinishQueryCalendarList.
		mEventHelper.startQuery(32, null);
	}
	

	@Override
	public void onFinishQueryMode(EventModel event) {
		// do nothing
	}

	@Override
	public void onFinishQueryCalendarList(ArrayList<CalendarModel> calendarList) {
		mCalendarListAdapter.setCalendarModel(calendarList);

		CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(mActivity);
		builder.setAdapter(mCalendarListAdapter).setCustomPopupDialogOnClickListener(
				new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
					@Override
					public void onClick(Dialog dialog, int whichButtonType, int itemPosition) {
						// The button type is ignored; any click whose position maps to a row
						// selects it, and this listener does not dismiss the dialog itself.
						CalendarModel selectedCalendarList = (CalendarModel) mCalendarListAdapter.getItem(itemPosition);
						Log.d(TAG, "" + (selectedCalendarList != null) + itemPosition);
						if (selectedCalendarList != null && itemPosition > -1) {
							performSelect(selectedCalendarList);
						}
					}
				});
		
		if(mTitle == null){
			builder.setTitle(R.string.preference_data_btn_label_save);
		} else{
			builder.setTitle(mTitle);
		}

		if (mCurrentShowedDialog != null) {
			mCurrentShowedDialog.dismiss();
		}

		mCurrentShowedDialog = builder.create();
		mCurrentShowedDialog.show();
	}
	
	/**
	 * Always returns one shared instance. When a different activity is passed, the event helper,
	 * adapter and dialog reference are rebuilt for that activity.
	 */
	public static CalendarSelectListDialog getInstance(Activity activity) {
		if (instance == null) {
			instance = new CalendarSelectListDialog(activity);
		} else if (instance.mActivity != activity) {
			instance.mEventHelper = new EventModelHelper(activity, instance);
			instance.mCalendarListAdapter = instance.new CalendarSelectListAdapter(activity);
			// Dropping the old activity's dialog reference stops a later show from dismissing a
			// dialog that belongs to another activity.
			instance.mCurrentShowedDialog = null;
		}
		// Set after the rebuild check, because that check compares against the previous activity.
		instance.setActivity(activity);
		return instance;
	}

	@Override
	public void onClick(View v) {
		// do nothing
	}

}
