/*
 * Shows dialogs that rename or recolour an existing calendar, or create a new local calendar, and
 * writes the result through CalendarSyncContentHelper. Callers get one shared instance from
 * getInstance, which rebinds the activity on every call, so the callback, current dialog and
 * activity are shared by everyone using it. Both show methods store the callback, inflate the same
 * layout, wire the colour grid and title field, close any dialog this instance still has open,
 * then show the new one. The OK button or the keyboard's Done action leads to doEditCalendar or
 * doAddCalendar, which check the input, show a toast, and call the stored callback only after a
 * successful write.
 */
package net.daum.android.solcalendar.view.widget;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.provider.CompatibleCalendarContract.Calendars;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daum.android.solcalendar.ColorPickerAdapter;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.sync.CalendarSyncContentHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;

import org.apache.commons.lang.StringUtils;

public class CalendarEditDialog {
	/**
	 * One instance is shared by all callers; it keeps whichever activity and callback were set
	 * last.
	 */
	private static CalendarEditDialog instance = null;

	/**
	 * Created on the first call only; the activity is replaced on every call so that inflation,
	 * toasts and the keyboard service use the caller's activity.
	 */
	public static CalendarEditDialog getInstance(Activity activity) {
		if (instance == null) {
			instance = new CalendarEditDialog();
		}
		instance.setActivity(activity);
		return instance;
	}
	
	
	/**############################################
	 * ##		Variable			    	##
	 * ############################################**/
	protected static final String TAG = "CalendarEditDialogHandler";
	
	public static final String ACTION = "calendar_manage_action";
	public static final String ACTION_EDIT = "calendar_editing";
	public static final String ACTION_ADD = "calendar_adding";

	/**
	 * Dialog opened last by this instance; each show call dismisses it before showing a new one,
	 * so at most one of these dialogs stays open from here.
	 */
	private Dialog mCurrentDialog = null;
	private Activity mActivity;
	/**
	 * Replaced on every show call, so only the most recent caller is notified after a successful
	 * write.
	 */
	private OnEditComplete mOnEditCompleteCallback;

	/**
	 * EditDialog Complete Callback 이 설정되어 있다면 callback 실행
	 */
	private void doOnEditComlete() {
		if (mOnEditCompleteCallback != null) {
			mOnEditCompleteCallback.onEditComplete();
		}
	}

	private void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setOnEditCompleteCallback(OnEditComplete callback) {
		this.mOnEditCompleteCallback = callback;
	}

	/**############################################
	 * ##		Interface				    ##
	 * ############################################**/
	public interface OnEditComplete {
		void onEditComplete();
	}

	/**############################################
	 * ##		Functions				    	##
	 * ############################################**/
	public CalendarEditDialog() {
	}

	/**
	 * 기존 달력 설정을 수정할수 있는 달력수정 Dialog 띄우기
	 * 
	 * @param callback
	 * @param bundle Calendar Table 에서 나온 값
	 * @param editableTitle title 값 변경 가능여부
	 */
	public void showEditDialog(OnEditComplete callback, Bundle bundle, boolean editableTitle) {
		setOnEditCompleteCallback(callback);
		
		final View container = mActivity.getLayoutInflater().inflate(R.layout.preference_calendar_edit_view, null);
		final ColorPickerAdapter colorPickAdapter = new ColorPickerAdapter(container.getContext());
		
		LinearLayout titleArea = (LinearLayout)container.findViewById(R.id.calendar_title_area);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)titleArea.getLayoutParams();
		// Right margin is 20dp below API 14 and 10dp from API 14 on, converted to pixels.
		params.rightMargin = CommonUtils.convertDipToPixels(mActivity, Build.VERSION.SDK_INT < 14 ? 20 : 10);
		titleArea.setLayoutParams(params);
		
		// Current name from the calendar row; it fills the field and is not checked for null here.
		String originalTitleStr = (bundle.getString(Calendars.CALENDAR_DISPLAY_NAME));
		
		ClearableEditText titleEditText = (ClearableEditText)container.findViewById(R.id.calendar_title_input);
		titleEditText.setText(originalTitleStr);
		
		final Dialog dialog = new CustomPopupDialogBuilder(mActivity)
				.setTitle(R.string.preference_calendar_edit).setView(container)
				.setPositiveButtonText(R.string.ok)
				.setNegativeButtonText(R.string.cancel)
				.setCustomPopupDialogOnClickListener(
						new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
							@Override
							public void onClick(Dialog dialog,
									int whichButtonType, int itemPosition) {
								// Only button type 1 saves; any other type does nothing in this
								// listener.
								if (whichButtonType == 1) {
									doEditCalendar(container, colorPickAdapter, bundle);
								}
							}
						}).create();
		
		// When the title is locked, the field is disabled, shown without an input background and
		// has no Done handler, so only the colour can change; doEditCalendar still reads the
		// unchanged text.
		if(editableTitle){
			titleEditText.setEnabled(true);
			titleEditText.setBackgroundResource(R.drawable.default_inputbox);
			titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView view, int actionKey, KeyEvent event) {
					// Done runs the same save path as OK, then dismisses whether or not the save
					// succeeded; returning false leaves the event to the default editor handling.
					if(actionKey == EditorInfo.IME_ACTION_DONE){
						doEditCalendar(container, colorPickAdapter, bundle);
						dialog.dismiss();
					}
					return false;
				}
			});
		} else{
			titleEditText.setEnabled(false);
			titleEditText.setBackgroundResource(R.drawable.transparent);
			titleEditText.setOnEditorActionListener(null);
		}
		
		GridView colorGrid = (GridView) container.findViewById(R.id.gridlist);
		colorGrid.setAdapter(colorPickAdapter);
		
		// Picking a colour hides the keyboard so the grid isn't covered while choosing.
		colorPickAdapter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSoftKeyboard(titleEditText);
			}
		});
		colorGrid.setOnTouchListener(new GridView.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes touches delivered to the grid itself, so GridView's own
				// touch handling is skipped for them.
				closeSoftKeyboard(titleEditText);
				return true;
			}
		});
		
		// calendar select grid layout
		LinearLayout gridArea = (LinearLayout)container.findViewById(R.id.gridlist_container);
		int padding = CommonUtils.convertDipToPixels(mActivity, 10);
		// Extra left inset: 5dp below API 14, 14dp otherwise, so on API 14+ the grid gets 24dp on
		// the left and 10dp on the other sides.
		int padding_adding_fix = CommonUtils.convertDipToPixels(mActivity, Build.VERSION.SDK_INT < 14 ? 5 : 14); // SDK 버전에 따라 왼쪽 여백 보정
		gridArea.setPadding((padding+padding_adding_fix), padding, padding, padding);
		
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
		}
		mCurrentDialog = dialog;
		dialog.show();
	}
	
	/**
	 * 기존 달력 설정을 수정할수 있는 달력수정 Dialog 띄우기
	 * 
	 * @param callback
	 * @param bundle Calendar Table 에서 나온 값
	 */
	public void showEditDialog(OnEditComplete callback, Bundle bundle) {
		// Same dialog with an editable title.
		showEditDialog(callback, bundle, true);
	}
	
	/**
	 * 새로운 달력 설정을 추가할수있는 달력 추가 Dialog 띄우기
	 * 
	 * @param callback
	 * @param account - 해당 캘린더의 계정정보
	 */
	public void showAddDialog(OnEditComplete callback, final Account account) {		
		// The add dialog follows the same setup as the edit dialog but starts with an empty title
		// and inserts a new row instead of updating one.
		setOnEditCompleteCallback(callback);
		
		final View container = mActivity.getLayoutInflater().inflate(R.layout.preference_calendar_edit_view, null);
		final ColorPickerAdapter colorPickAdapter = new ColorPickerAdapter(container.getContext());
		
		LinearLayout titleArea = (LinearLayout)container.findViewById(R.id.calendar_title_area);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)titleArea.getLayoutParams();
		params.rightMargin = CommonUtils.convertDipToPixels(mActivity, Build.VERSION.SDK_INT < 14 ? 20 : 10);
		titleArea.setLayoutParams(params);
		
		final Dialog dialog = new CustomPopupDialogBuilder(mActivity, false)
				.setTitle(R.string.preference_calendar_newcalendar).setView(container)
				.setPositiveButtonText(R.string.ok)
				.setNegativeButtonText(R.string.cancel)
				.setCustomPopupDialogOnClickListener(
						new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
							@Override
							public void onClick(Dialog dialog,
									int whichButtonType, int itemPosition) {
								// The dialog closes only when the insert succeeds, so a failed add
								// leaves the user's input in place; button type 2 just closes it.
								if (whichButtonType == 1) {
									if (doAddCalendar(container, colorPickAdapter, account)) {
										dialog.dismiss();
									}
								}
								else if (whichButtonType == 2) {
									dialog.dismiss();
								}
							}
						}).create();

		ClearableEditText titleEditText = (ClearableEditText)container.findViewById(R.id.calendar_title_input);
		// Always editable here, unlike the edit dialog; no background is set on the field.
		titleEditText.setEnabled(true);
		titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionKey, KeyEvent event) {
				if(actionKey == EditorInfo.IME_ACTION_DONE){
					// Same rule as the OK button: the dialog stays open if the insert failed.
					if (doAddCalendar(container, colorPickAdapter, account)) {
						dialog.dismiss();
					}
				}
				return false;
			}
		});
		
		GridView colorGrid = (GridView)container.findViewById(R.id.gridlist);
		colorGrid.setAdapter(colorPickAdapter);
		colorPickAdapter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSoftKeyboard(titleEditText);
			}
		});
		colorGrid.setOnTouchListener(new GridView.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeSoftKeyboard(titleEditText);				
				
				return true;
			}
		});
		
		// calendar select grid layout
		LinearLayout gridArea = (LinearLayout)container.findViewById(R.id.gridlist_container);
		int padding = CommonUtils.convertDipToPixels(mActivity, 10);
		int padding_adding_fix = CommonUtils.convertDipToPixels(mActivity, Build.VERSION.SDK_INT < 14 ? 5 : 14); // SDK 버전에 따라 왼쪽 여백 보정
		gridArea.setPadding((padding+padding_adding_fix), padding, padding, padding);
		
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
		}
		mCurrentDialog = dialog;
		dialog.show();
	}
	
	private void closeSoftKeyboard(EditText targetEditText){
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the field's window token, so it has effect only while the field is attached to a
		// window.
		imm.hideSoftInputFromWindow(targetEditText.getWindowToken(), 0);
	}

	/**
	 * 이름변경 및 색 변경 <br>
	 * 기존에 DB값 변경
	 * 
	 * @param container
	 * @param adaptor
	 * @param bundle Calendar Table 에서 나온 값
	 */
	private void doEditCalendar(View container, ColorPickerAdapter adaptor, Bundle bundle) {
		// Starts from the stored colour and the raw text, so an untouched colour is written back
		// unchanged; the new name is saved untrimmed.
		EditText titleTxt = (EditText) container.findViewById(R.id.calendar_title_input);
		String calendarNewName = String.valueOf(titleTxt.getText());
		int colorValue = bundle.getInt(Calendars.CALENDAR_COLOR);

		String accountName = bundle.getString(Calendars.ACCOUNT_NAME);
		String accountType = bundle.getString(Calendars.ACCOUNT_TYPE);
		// Row id of the calendar being edited, read from the "_id" key.
		long targetCalendarId = bundle.getLong("_id");

		// 공백만 있으면 저장취소
		if (StringUtils.isBlank(calendarNewName.trim())) {
			// A title of only whitespace shows a warning and nothing is written.
			showToast(mActivity.getString(R.string.preference_calendar_edit_title_warn));
		} else {
			// accountName 과 accountType 이 모두 공백이면 저장취소
			if (StringUtils.isBlank(accountName) && StringUtils.isBlank(accountType)) {
				// With neither account name nor type there is no account to update through, so the
				// edit fails with a toast.
				showToast(mActivity.getString(R.string.preference_calendar_edit_fail));
				return;
			}

			// No colour picked (negative index): if the trimmed title equals the trimmed original,
			// the method returns silently, with no toast and no callback. For example, "Work "
			// against "Work" counts as unchanged.
			if (adaptor.getSelectedIndex() <0) {
				String originalTitle = bundle.getString(Calendars.CALENDAR_DISPLAY_NAME);
				if(originalTitle != null && originalTitle.trim().equals(calendarNewName.trim())){
					return;
				}
			} else{ // 색상을 변경했다면 진행
				// A picked colour replaces the stored one.
				colorValue = adaptor.getSelectedColor();
			}

			// The same account name and type build the helper's account and the account passed to
			// the update.
			final CalendarSyncContentHelper op = new CalendarSyncContentHelper(mActivity, new Account(accountName, accountType));
			if (op.updateCalendarByAccount(new Account(accountName, accountType), targetCalendarId,
					calendarNewName, colorValue)) {
				// 색상정보를 별도 저장
				PreferenceUtils.setUserDefinedCalendarColor(targetCalendarId, colorValue);
				// After a successful update the colour is also kept in preferences under the
				// calendar id, then the user is told and the callback runs.
				showToast(mActivity.getString(R.string.preference_calendar_updated));
				doOnEditComlete();
			} else {
				showToast(mActivity.getString(R.string.preference_calendar_edit_fail));
			}
			
		}
	}

	/**
	 * 새로운 달력 추가 (DB에 insert)
	 * 
	 * @param container
	 * @param adaptor
	 * @param account 추가하려는 계정 정보
	 * @return 실제 달력 추가여부
	 */
	private boolean doAddCalendar(View container, ColorPickerAdapter adaptor, Account account) {
		EditText titleTxt = (EditText) container.findViewById(R.id.calendar_title_input);
		// Trimmed before the blank check, so whitespace-only input falls through to the default
		// name.
		String calendarNewName = String.valueOf(titleTxt.getText()).trim();

		// Without an account nothing is inserted; the failure toast shows and false keeps the
		// dialog open.
		if (account != null) {
			final CalendarSyncContentHelper op = new CalendarSyncContentHelper(mActivity, account);
			if (StringUtils.isBlank(calendarNewName)) {
				// 이름 입력이 없을 경우 기본이름 (가장 큰 카운터값+1)
				calendarNewName = mActivity.getString(R.string.default_local_calendar_name);
				try {
					Pattern pattern = Pattern.compile(
							calendarNewName + " " + "\\(([0-9]{1,3})\\)");
					int lastCalendarNumber = 0;
					for(String calendarName : op.getCalendarNamesByAccount(account)){
						Matcher matcher = pattern.matcher(calendarName);
						if(matcher.matches() && !StringUtils.isBlank(matcher.group(1))){
							int calendarNumber = Integer.parseInt(matcher.group(1));
							if(calendarNumber > lastCalendarNumber){
								lastCalendarNumber = calendarNumber;
							}
						}
					}
					calendarNewName += " (" + (lastCalendarNumber+1) + ")";
				}catch(Exception e){
					// Doesn't need error management. Will use default local calendar name if an error occurs.
				}
			}
			
			int calendarNewColor;
			if (adaptor.getSelectedIndex() == -1) {
				// No colour picked: a random entry from SELECTABLE_COLORS is chosen, with an index
				// from 0 to length−1, and prefixed with the alpha "FF" to make it opaque.
				String randomColorStr = ColorPickerAdapter.SELECTABLE_COLORS[(int) (Math.random() * ColorPickerAdapter.SELECTABLE_COLORS.length)];
				calendarNewColor = Color.parseColor("#FF" +randomColorStr);
			}  else{
				calendarNewColor = adaptor.getSelectedColor();
			}
			
			long newCalendarId = op.insertLocalCalendar(calendarNewName, calendarNewColor);
			// An id above zero counts as a successful insert; anything else shows the failure
			// toast and returns false.
			if (newCalendarId > 0) {
				showToast(mActivity.getString(R.string.preference_calendar_created));
				doOnEditComlete();
			} else {
				showToast(mActivity.getString(R.string.preference_calendar_create_fail));
				return false;
			}
		} else {
			showToast(mActivity.getString(R.string.preference_calendar_create_fail));
			return false;
		}
		
		// Reached only after a successful insert.
		return true;
	}

	
	private void showToast(String text) {
		// Uses the application context rather than the activity.
		Toast toast = Toast.makeText(mActivity.getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}


}
