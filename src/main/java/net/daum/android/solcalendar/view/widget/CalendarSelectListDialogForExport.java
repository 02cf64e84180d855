/*
 * Export variant of the calendar picker. It uses the same query flow but shows a layout with save,
 * send and cancel buttons. The chosen row is passed to the listener together with a Bundle whose
 * EXTRA_ACTION_MODE is ACTION_SAVE or ACTION_SEND, depending on the button. It keeps its own
 * shared instance, separate from the parent's.
 */
package net.daum.android.solcalendar.view.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.model.EventModelHelper;

public class CalendarSelectListDialogForExport extends CalendarSelectListDialog {

	/**############################################
	 * ##		Variable			    	##
	 * ############################################**/
	public static final int ACTION_SAVE 		= 1;
	public static final int ACTION_SEND			= 2;	
	
	/**
	 * Hides the parent's static field, so this getInstance never returns the plain picker.
	 */
	protected static CalendarSelectListDialogForExport instance = null;
	
	/**############################################
	 * ##		Functions				    	##
	 * ############################################**/
	public CalendarSelectListDialogForExport(Activity activity) {
		super(activity);
	}
	
	@Override
	public void onFinishQueryCalendarList(ArrayList<CalendarModel> calendarList) {
		mCalendarListAdapter.setCalendarModel(calendarList);

		// Anonymous builder subclass that also wires the layout's send button to its click
		// handler, mapping it to button type 44 alongside 1 for positive and 2 for negative.
		CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(mActivity, false) {
			@Override
			protected ViewGroup inflateContentView() {
				ViewGroup v = super.inflateContentView();
				// send_button must exist in the content view; the layout set below supplies it.
				v.findViewById(R.id.send_button).setOnClickListener(this);
				
				return v;
			}
			
			@Override
			public void onClick(View view) {
				final int id = view.getId();
				if (id == R.id.negative_button) {
					mWhichButtonClicked = 2;
				} else if (id == R.id.positive_button) {
					mWhichButtonClicked = 1;
				} else if (id == R.id.send_button) {
					mWhichButtonClicked = 44;
				}

				performOnClick();

				if (mAutoDismissWhenButtonClicked) {
					mDialog.dismiss();
				}
			}
		};
		
		builder.setTitle(mActivity.getString(R.string.detail_info))
			.setAdapter(mCalendarListAdapter)
			.setTitle(R.string.preference_data_btn_label_save)
			.setLayoutResource(R.layout.custom_popup_dialog_layout_using_calendar_save)
			.setPositiveButtonText(R.string.save).setNegativeButtonText(R.string.cancel)
			.setCustomPopupDialogOnClickListener(new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
				@Override
				public void onClick(Dialog dialog, int whichButtonType, int itemPosition) {
					// With no row chosen, getItem(-1) returns null and the else branch below shows
					// the prompt.
					CalendarModel selectedCalendarList = (CalendarModel) mCalendarListAdapter.getItem(itemPosition);
					// Both save (1) and send (44) need a selected row; the button decides which
					// mode goes into the extras.
					if((whichButtonType == 1) || (whichButtonType == 44)){
						if (selectedCalendarList != null && itemPosition > -1) {
							Bundle extraBundle = new Bundle();
							if(whichButtonType == 1){
								extraBundle.putInt(CalendarSelectListDialogForExport.EXTRA_ACTION_MODE, CalendarSelectListDialogForExport.ACTION_SAVE);
							} else if (whichButtonType == 44){
								extraBundle.putInt(CalendarSelectListDialogForExport.EXTRA_ACTION_MODE, CalendarSelectListDialogForExport.ACTION_SEND);
							}
							
							performSelect(selectedCalendarList, extraBundle);
							dialog.dismiss();
						} else{
							// Nothing is selected, so the dialog stays open and the user is asked
							// to choose a calendar first.
							Toast.makeText(mActivity.getApplicationContext(), R.string.ics_export_needs_select_calendar, Toast.LENGTH_LONG).show();
						}
					} else if (whichButtonType == 2) {
						dialog.dismiss();
					}
				}
			});

		if (mCurrentShowedDialog != null) {
			mCurrentShowedDialog.dismiss();
		}

		mCurrentShowedDialog = builder.create();
		mCurrentShowedDialog.show();
	}

	/**
	 * Same rebuild-on-new-activity rules as the parent's getInstance, applied to this class's own
	 * instance.
	 */
	public static CalendarSelectListDialogForExport getInstance(Activity activity) {
		if (instance == null) {
			instance = new CalendarSelectListDialogForExport(activity);
		} else if (instance.mActivity != activity) {
			instance.mEventHelper = new EventModelHelper(activity, instance);
			instance.mCalendarListAdapter = instance.new CalendarSelectListAdapter(activity);
			instance.mCurrentShowedDialog = null;
		}
		instance.setActivity(activity);
		return instance;
	}
}
