/*
 * Shows a fan-shaped quick menu of edit, copy, move, delete and cancel buttons around a tapped
 * calendar event, and runs the chosen action. A caller first passes the event to setEventInfo,
 * which also decides whether it is editable. It then calls setClickPosition with the tap point,
 * and setParam picks an arc from where the tap falls on screen, lays each child out by hand and
 * animates it outward. Pressing copy, move or delete records the action in selection and queries
 * the full event. onFinishQueryMode then opens a recurrence choice dialog, a date picker fragment
 * for copy and move, or a delete confirmation. One listener registered through setDissmissListener
 * is told when the menu shows and hides.
 */
package net.daum.android.solcalendar.view.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.TiaraInfo;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.model.DeleteEventHelper;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.EventModelHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

/**
 * Acts as the click listener for its own buttons, as the date picker's listener for copy and move
 * results, and as the EventModelHelper listener that receives the queried event.
 */
@SuppressLint("DrawAllocation")
public class PopupView extends ViewGroup implements View.OnClickListener,
		PopupViewModify.PopupViewDatePickerListener, EventModelHelper.EventModelListener {

	public static final String TAG = "popup";
	/**
	 * Event id and instance start and end in milliseconds, set by setEvent or setEventInfo; the
	 * start is compared with the series dTstart to tell whether the tapped instance is the first
	 * one.
	 */
	private long mEventId;
	private long mStartTime;
	private long mEndTime;
	/**
	 * Pixels taken by the action bar plus an estimated status bar; subtracted from the tap y in
	 * setClickPosition and from the screen height in invalidateWindow.
	 */
	private double mExceptionHeight;

	private PopupViewButton mBtEdit;
	private PopupViewButton mBtCopy;
	private PopupViewButton mBtMove;
	private PopupViewButton mBtDel;
	private PopupViewButton mBtCancel;

	/**
	 * Usable area in pixels: full screen width, and screen height minus mExceptionHeight; setParam
	 * clamps button positions inside it.
	 */
	private int mRootViewWidth;
	private int mRootViewHeight;

	/**
	 * Footprint of the whole fan, three buttons wide plus 21dp and two buttons high plus 7.5dp;
	 * setParam compares the tap anchor with these to choose a direction.
	 */
	private double mPopupViewDefaultWidth;
	private double mPopupViewDefaultHeight;
	/**
	 * Size of one button, taken from the cancel drawable height and used on both axes.
	 */
	private double bBtWidth = 0;
	/**
	 * False for holidays and for events the user cannot modify; setClickPosition then shows a
	 * toast instead of the menu.
	 */
	private boolean mIsEditable = true;

	/**
	 * Event returned by the last query; the single-event delete confirmation deletes this one.
	 */
	private EventModel mDeleteModel;

	/**
	 * Pending action, one of TYPE_COPY, TYPE_MOVE or TYPE_DEL, or -1 until a button sets it, in
	 * which case onFinishQueryMode does nothing; also passed to the date picker under "action".
	 */
	private int selection = -1;

	/**
	 * Bundle keys for the arguments handed to PopupViewModify in showDatePickerView.
	 */
	public static final String EXTRA_EVENT = "extra_event";
	public static final String EXTRA_MODIFICATION = "extra_modification";
	public static final String EXTRA_EVENT_START = "extra_event_start";
	public static final String EXTRA_EVENT_END = "extra_event_end";
	public static final String EXTRA_EVENT_SYNC = "extra_event_sync";

	/**
	 * dismiss calls onDismiss and then onRelease with the stored clicked view, and
	 * setClickPosition calls onVisible once the menu is shown.
	 */
	public interface PopupViewStateChange {
		void onDismiss();

		void onVisible();

		void onClick(ShortClickListener view);

		void onRelease(ShortClickListener view);
	}

	/**
	 * This class only stores one of these and hands it back through onRelease and
	 * getViewDetectorGesture.
	 */
	public interface ShortClickListener {
		public boolean isSelectedView(float x, float y);

		public void onClick();

		public void onClicked();

		public void onRelease();

		public boolean isEnableLongClick();
	}

	private ShortClickListener mClickedView;
	private PopupViewStateChange mPopupStateChange;

	/**
	 * Values for selection; setEventTime separately treats type 0 as copy and any other value as
	 * move.
	 */
	public static final int TYPE_COPY = 0;
	public static final int TYPE_MOVE = 1;
	public static final int TYPE_DEL = 2;
	/**
	 * Replaced with a fresh instance on each startQuery.
	 */
	private EventModelHelper mEventModelHelper;
	private DeleteEventHelper mDeleteEventHelper;

	/**
	 * invalidateWindow runs first so the usable area is known before any tap; every button routes
	 * its clicks to onClick.
	 */
	public PopupView(Context context) {
		super(context);

		invalidateWindow(context);

		mBtEdit = new PopupViewButton(context);
		mBtEdit.setDrawable(R.drawable.popup_edit_btn);

		mBtCopy = new PopupViewButton(context);
		mBtCopy.setDrawable(R.drawable.popup_copy_btn);

		mBtMove = new PopupViewButton(context);
		mBtMove.setDrawable(R.drawable.popup_move_btn);

		mBtDel = new PopupViewButton(context);
		mBtDel.setDrawable(R.drawable.popup_del_btn);

		mBtCancel = new PopupViewButton(context);
		mBtCancel.setDrawable(R.drawable.popup_exit_btn);

		mBtEdit.setOnClickListener(this);
		mBtCopy.setOnClickListener(this);
		mBtMove.setOnClickListener(this);
		mBtDel.setOnClickListener(this);
		mBtCancel.setOnClickListener(this);

		// Example: if the buttons are 96px and convertDipToPixels gives 15px and 42px, the default
		// height is 96*2+15 = 207 and the width is 96*3+42 = 330.
		bBtWidth = mBtCancel.getDrawableHeight();
		mPopupViewDefaultHeight = mBtCancel.getDrawableHeight() * 2
				+ CommonUtils.convertDipToPixels(getContext(), 7.5f);
		mPopupViewDefaultWidth = mBtCancel.getDrawableWidth() * 3
				+ CommonUtils.convertDipToPixels(getContext(), 21f);

		addView(mBtEdit);
		addView(mBtCopy);
		addView(mBtMove);
		addView(mBtDel);
		addView(mBtCancel);

		mEventModelHelper = new EventModelHelper(context, this);
		mDeleteEventHelper = new DeleteEventHelper(context);

		// Stays hidden until setClickPosition shows it.
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Recomputes the usable area from the current display metrics; these values are only refreshed
	 * here, and setParam relies on them.
	 */
	public void invalidateWindow(Context context) {
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		// The status bar height is estimated as 25dp rounded up rather than read from the window;
		// at density 3 this is 75px.
		int statusBarHeight = (int) Math.ceil(25 * metric.density);

		// height taken by the status bar and the action bar
		mExceptionHeight = (int) getResources().getDimension(
				R.dimen.calendar_gnb_actionbar_height)
				+ statusBarHeight;
		mRootViewWidth = metric.widthPixels;

		// Example: a 1920px-tall screen with a 112px action bar and a 75px status bar leaves
		// 1920-187 = 1733px.
		mRootViewHeight = (int) (metric.heightPixels - mExceptionHeight);
	}

	/**
	 * Does nothing: children get their bounds from the layout calls in setParam, so a normal
	 * layout pass leaves them where setParam put them.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	/**
	 * Measures every child with this view's own specs so each button has measured dimensions;
	 * positions still come from setParam.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * allDay is not used here, and unlike setEventInfo this leaves mModel and mIsEditable
	 * unchanged.
	 */
	public void setEvent(long id, long start, long end, boolean allDay) {
		mEventId = id;
		mStartTime = start;
		mEndTime = end;
	}

	/**
	 * Logs a Tiara track event when the context has a page id and resets the one-press guard. It
	 * then either refuses with a toast for a non-editable event, or positions and shows the
	 * buttons.
	 */
	public void setClickPosition(double x, double y) {
		mIsClicked = false;
		long uniquePageId = TiaraInfo.getPageUniqueIdFromContext(getContext());
		if (uniquePageId != -1) {
			TiaraEventTrackParamsBuilder params = TiaraEventTrackParamsBuilder
					.createBuilder("SolCalendar", "main", "home",
							"menu quick_popup", uniquePageId, null, 0, 0);
			TiaraManager.getInstance().trackEvent(params);
		}
		// dismiss also notifies the listener here, even though the menu was never made visible.
		if (!mIsEditable) {
			showToast(R.string.quickbutton_not_editable);
			dismiss();
		} else {
			// Turns the tap into the top-left of a button centred on it: a tap at (40, 500) with
			// mExceptionHeight 187 and 96px buttons gives x1 = -8, clamped to 5, and y1 = 265.
			double y1 = y - mExceptionHeight - bBtWidth / (double) 2;
			double x1 = x - bBtWidth / (double) 2;

			x1 = x1 < 5 ? 5 : x1;

			setParam(x1, y1);
			setVisibility(View.VISIBLE);

			if (mPopupStateChange != null) {
				mPopupStateChange.onVisible();
			}
		}
	}

	/**
	 * Chooses the arc from whether the anchor lies within half a fan width of the left or right
	 * edge and whether it is near the top, middle or bottom. It then sets each button's radius,
	 * clamps the anchor to the usable area, lays the buttons out and animates them from the
	 * anchor.
	 */
	private void setParam(double x1, double y1) {

		// With a default width of 330, divideWidth is 165, so an anchor at x1 = 100 takes the
		// left-edge branch.
		int divideWidth = (int) (mPopupViewDefaultWidth / (double) 2);
		// angle of the first button and the step between the buttons
		int startAngle, increaseAngle;
		if (x1 < divideWidth) {

			// Near the top on the left: four buttons step from 0 by -30 degrees (0, -30, -60, -90)
			// on the long radius.
			if (y1 < mPopupViewDefaultHeight - bBtWidth / (double) 2) {
				startAngle = 0;
				increaseAngle = -30;
				mBtEdit.setLongRadius();
				mBtCopy.setLongRadius();
				mBtMove.setLongRadius();
				mBtDel.setLongRadius();
				mBtCancel.setLongRadius();
			} else if (y1 + bBtWidth / (double) 2 + mPopupViewDefaultWidth / (double) 2 < mRootViewHeight) {
				startAngle = 90;
				increaseAngle = -60;
				mBtEdit.setNormalRadius();
				mBtCopy.setNormalRadius();
				mBtMove.setNormalRadius();
				mBtDel.setNormalRadius();
				mBtCancel.setNormalRadius();
			} else {
				// Near the bottom on the left: angles 0, 30, 60, 90 on the long radius.
				startAngle = 0;
				increaseAngle = 30;
				mBtEdit.setLongRadius();
				mBtCopy.setLongRadius();
				mBtMove.setLongRadius();
				mBtDel.setLongRadius();
				mBtCancel.setLongRadius();
			}
		} else {

			// At least half a fan of room to the right: a 60-degree spread from 0, made negative
			// when y1 is within the fan height of the top.
			if (mRootViewWidth - x1 - bBtWidth >= divideWidth) {
				if (y1 < mPopupViewDefaultHeight) {
					startAngle = 0;
					increaseAngle = -60;
					mBtEdit.setNormalRadius();
					mBtCopy.setNormalRadius();
					mBtMove.setNormalRadius();
					mBtDel.setNormalRadius();
					mBtCancel.setNormalRadius();
				} else {
					startAngle = 0;
					increaseAngle = 60;
					mBtEdit.setNormalRadius();
					mBtCopy.setNormalRadius();
					mBtMove.setNormalRadius();
					mBtDel.setNormalRadius();
					mBtCancel.setNormalRadius();
				}
			} else {
				// Near the top at the right edge: angles 180, 210, 240, 270 on the long radius.
				if (y1 < mPopupViewDefaultHeight - bBtWidth / (double) 2) {
					startAngle = 180;
					increaseAngle = 30;
					mBtEdit.setLongRadius();
					mBtCopy.setLongRadius();
					mBtMove.setLongRadius();
					mBtDel.setLongRadius();
					mBtCancel.setLongRadius();
				} else if (y1 + bBtWidth + mPopupViewDefaultWidth / (double) 2 < mRootViewHeight) {
					startAngle = 90;
					increaseAngle = 60;
					mBtEdit.setNormalRadius();
					mBtCopy.setNormalRadius();
					mBtMove.setNormalRadius();
					mBtDel.setNormalRadius();
					mBtCancel.setNormalRadius();
				} else {
					// Near the bottom at the right edge: angles 90, 120, 150, 180 on the long
					// radius.
					startAngle = 90;
					increaseAngle = 30;
					mBtEdit.setLongRadius();
					mBtCopy.setLongRadius();
					mBtMove.setLongRadius();
					mBtDel.setLongRadius();
					mBtCancel.setLongRadius();
				}
			}
		}

		// Clamping happens after the arc is chosen, so the angle decision uses the unclamped
		// anchor; y1 is floored at 0 last, so 0 wins when the area is shorter than a button.
		if (x1 + bBtWidth > mRootViewWidth)
			x1 = mRootViewWidth - bBtWidth;
		if (y1 + bBtWidth > mRootViewHeight)
			y1 = mRootViewHeight - bBtWidth;
		if (y1 < 0)
			y1 = 0;

		// Lunar-repeat events hide copy and move, and edit and delete take the second and third
		// angles of the arc, for example 30 and 60 in the bottom-left case.
		boolean isLunarRepeat = false;
		if (mModel instanceof Event) {
			isLunarRepeat = ((Event) mModel).isLunarRepeat;
		}
		if (isLunarRepeat) {
			mBtCopy.setVisibility(GONE);
			mBtMove.setVisibility(GONE);

			mBtEdit.setPosition(startAngle + increaseAngle * 1, x1, y1);
			mBtDel.setPosition(startAngle + increaseAngle * 2, x1, y1);
		} else {
			mBtCopy.setVisibility(VISIBLE);
			mBtMove.setVisibility(VISIBLE);

			mBtEdit.setPosition(startAngle + increaseAngle * 0, x1, y1);
			mBtCopy.setPosition(startAngle + increaseAngle * 1, x1, y1);
			mBtMove.setPosition(startAngle + increaseAngle * 2, x1, y1);
			mBtDel.setPosition(startAngle + increaseAngle * 3, x1, y1);
		}
		// Cancel uses the two-argument setPosition with the anchor itself.
		mBtCancel.setPosition(x1, y1);

		// Each visible child is placed at its computed position with its drawable size, outside
		// the onLayout pass; hidden copy and move are skipped.
		mBtEdit.layout(mBtEdit.getPositionX(), mBtEdit.getPositionY(),
				mBtEdit.getPositionX() + mBtEdit.getDrawableWidth(),
				mBtEdit.getPositionY() + mBtEdit.getDrawableHeight());
		if (!isLunarRepeat) {
			mBtCopy.layout(mBtCopy.getPositionX(), mBtCopy.getPositionY(),
					mBtCopy.getPositionX() + mBtCopy.getDrawableWidth(),
					mBtCopy.getPositionY() + mBtCopy.getDrawableHeight());
			mBtMove.layout(mBtMove.getPositionX(), mBtMove.getPositionY(),
					mBtMove.getPositionX() + mBtMove.getDrawableWidth(),
					mBtMove.getPositionY() + mBtMove.getDrawableHeight());
		}
		mBtDel.layout(mBtDel.getPositionX(), mBtDel.getPositionY(),
				mBtDel.getPositionX() + mBtDel.getDrawableWidth(),
				mBtDel.getPositionY() + mBtDel.getDrawableHeight());
		mBtCancel.layout(mBtCancel.getPositionX(), mBtCancel.getPositionY(),
				mBtCancel.getPositionX() + mBtCancel.getDrawableWidth(),
				mBtCancel.getPositionY() + mBtCancel.getDrawableHeight());

		// Each visible arc button grows and slides from the centre of the anchor to its own spot;
		// cancel appears without animation.
		mBtEdit.startAnimation(getButtonAnimation(
				(int) x1 + mBtEdit.getDrawableWidth() / 2, mBtEdit
						.getPositionX(), (int) y1 + mBtEdit.getDrawableHeight()
						/ 2, mBtEdit.getPositionY()));
		if (!isLunarRepeat) {
			mBtCopy.startAnimation(getButtonAnimation(
					(int) x1 + mBtCopy.getDrawableWidth() / 2, mBtCopy
							.getPositionX(), (int) y1 + mBtCopy
							.getDrawableHeight() / 2, mBtCopy.getPositionY()));
			mBtMove.startAnimation(getButtonAnimation(
					(int) x1 + mBtMove.getDrawableWidth() / 2, mBtMove
							.getPositionX(), (int) y1 + mBtMove
							.getDrawableHeight() / 2, mBtMove.getPositionY()));
		}
		mBtDel.startAnimation(getButtonAnimation(
				(int) x1 + mBtDel.getDrawableWidth() / 2, mBtDel
						.getPositionX(), (int) y1 + mBtDel.getDrawableHeight()
						/ 2, mBtDel.getPositionY()));
	}

	/**
	 * Builds a 300 ms overshooting animation that scales from 0 to 1 about the top-left corner
	 * while translating from an absolute offset of (fromX - dX, fromY - dY) back to zero. For
	 * example, fromX 150 with a button at x 300 starts it 150px to the left of its final place.
	 */
	public Animation getButtonAnimation(int fromX, int dX, int fromY, int dY) {

		AnimationSet set = new AnimationSet(true);

		set.setInterpolator(new OvershootInterpolator());
		set.setDuration(300);

		ScaleAnimation sAni = new ScaleAnimation(0, 1, 0, 1);
		set.addAnimation(sAni);

		TranslateAnimation tAni = new TranslateAnimation(Animation.ABSOLUTE,
				fromX - dX, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE,
				fromY - dY, Animation.RELATIVE_TO_SELF, 0);
		set.addAnimation(tAni);

		return set;
	}

	/**
	 * Only one listener is kept; a later call replaces it.
	 */
	public void setDissmissListener(PopupViewStateChange dismissListener) {
		mPopupStateChange = dismissListener;
	}

	/**
	 * The clicked view passed to onRelease is null if setClickedView was never called.
	 */
	public void dismiss() {
		setVisibility(View.INVISIBLE);
		if (mPopupStateChange != null) {
			mPopupStateChange.onDismiss();
			mPopupStateChange.onRelease(mClickedView);
		}
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	private void showToast(String str) {
		Toast toast = Toast.makeText(getContext(), str, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void showToast(int message) {
		Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * One-press guard: the first button press after setClickPosition is handled, and later presses
	 * are ignored until the next setClickPosition.
	 */
	boolean mIsClicked = false;

	/**
	 * Edit sends an event straight to CalendarController with the id and instance times. Copy,
	 * move and delete record the action and start an asynchronous query whose result arrives in
	 * onFinishQueryMode. Every handled press, cancel included, then hides the menu.
	 */
	@Override
	public void onClick(View v) {
		if (!mIsClicked) {
			mIsClicked = true;
			if (v == mBtEdit) {
				CalendarController.getInstance(getContext()).sendEventWithEventId(
						4, 5,
						mEventId, mStartTime, mEndTime);
			} else if (v == mBtCopy) {
				selection = TYPE_COPY;
				startQuery();
			} else if (v == mBtMove) {
				selection = TYPE_MOVE;
				startQuery();
			} else if (v == mBtDel) {
				selection = TYPE_DEL;
				startQuery();
			}
			dismiss();
		}
	}

	/**
	 * Event last passed to setEventInfo; setParam reads it to detect lunar repetition.
	 */
	private AbstractEventModel mModel;

	/**
	 * Call this before setClickPosition, since it sets the ids used by the actions and
	 * mIsEditable. Holidays are never editable; other models go through canModifyEvent, which
	 * treats the model as an Event.
	 */
	public void setEventInfo(AbstractEventModel model) {
		mModel = model;
		mEventId = model.id;
		mStartTime = model.startMillis;
		mEndTime = model.endMillis;

		if (mModel instanceof HolidayEvent) {
			mIsEditable = false;
		} else {
			mIsEditable = canModifyEvent();
		}

		DebugUtils.d(TAG, "mEventId=" + mEventId);
		DebugUtils.d(TAG, "mIsEditable=" + mIsEditable);
	}

	/**
	 * Editable only when the calendar grants at least access level 500 and the user is the
	 * organizer or guests may modify the event.
	 */
	public boolean canModifyEvent() {
		return canModifyCalendar()
				&& (((Event) mModel).isOrganizer || ((Event) mModel).guestsCanModify);
	}

	/**
	 * The access level is held as a string and parsed here; for example 700 passes and 200 does
	 * not.
	 */
	public boolean canModifyCalendar() {
		return Integer.parseInt(((Event) mModel).calendarAccessLevel) >= 500;
	}

	/**
	 * Looks up the event row by id under the provider's events URI with token 2, using a new
	 * helper each time with this view as its listener.
	 */
	private void startQuery() {
		Uri eventUri = ContentUris.withAppendedId(CompatibleCalendarContract.Events.CONTENT_URI, mEventId);
		mEventModelHelper = new EventModelHelper(getContext(), this);
		mEventModelHelper.startQuery(2,
				eventUri);
	}

	/**
	 * Called back by PopupViewModify after a copy or move: sends the new start to
	 * CalendarController, then shows the copy-complete toast for type 0 and the move-complete
	 * toast otherwise.
	 */
	@Override
	public void setEventTime(long start, int type) {
		CalendarController.getInstance(getContext()).sendEvent(4, 0,
				start);
		Toast toast = null;
		if (type == 0) {
			toast = Toast.makeText(getContext(), getContext().getString(R.string.quickbutton_copy_complete), Toast.LENGTH_SHORT);
		} else {
			toast = Toast.makeText(getContext(), getContext().getString(R.string.quickbutton_move_complete), Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	/**
	 * Calendar list results are not needed here.
	 */
	@Override
	public void onFinishQueryCalendarList(ArrayList<CalendarModel> arrModel) {
	}

	/**
	 * Keeps the queried event for the delete confirmation and routes by the pending selection:
	 * copy and move share the recurrence dialog, and delete uses its own.
	 */
	@Override
	public void onFinishQueryMode(final EventModel eventModel) {

		mDeleteModel = eventModel;
		switch (selection) {
		case TYPE_COPY:
		case TYPE_MOVE:
			displayRecurringCheckDialog(eventModel);
			break;
		case TYPE_DEL:
			displayDeleteRecurringCheckDialog(eventModel);
			break;
		default:
			break;
		}
	}

	/**
	 * A non-recurring event (empty rRule) goes straight to the date picker with modification 0 and
	 * no sync id. For a recurring event the offered options depend on whether the tapped instance
	 * is the series start and whether the event has a sync id.
	 */
	private void displayRecurringCheckDialog(final EventModel eventModel) {
		final android.content.Context context = getContext();

		if (TextUtils.isEmpty(eventModel.rRule)) {
			showDatePickerView(eventModel, null, mStartTime, mEndTime,
					0);
			return;
		} else {
			// When the tapped start equals the series dTstart, the this-and-future option is not
			// offered.
			boolean firstInstance = mStartTime == eventModel.dTstart;
			final boolean noSyncId = TextUtils.isEmpty(eventModel.syncId);

			final ArrayList<String> popupData = new ArrayList<String>();
			String title;
			if (selection == TYPE_COPY) {
				title = context.getString(R.string.copy_recurring_event_title);
			} else {
				title = context.getString(R.string.move_recurring_event_title);
			}

			// Example: a synced event tapped on its third occurrence gets three rows (only this,
			// this and future, all); an unsynced event tapped on its first occurrence gets only
			// all.
			if (noSyncId) {
				if (!firstInstance) {
					String msg = context
							.getString(R.string.modify_this_and_future_events);
					popupData.add(msg);
				}
			} else {
				String msg = context.getString(R.string.modify_only_this_event);
				popupData.add(msg);
				if (!firstInstance) {
					msg = context
							.getString(R.string.modify_this_and_future_events);
					popupData.add(msg);
				}
			}
			String msg = context.getString(R.string.modify_all_events);
			popupData.add(msg);

			final CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(
					context, false);
			builder.setTitle(title)
					.setPositiveButtonText(context.getString(R.string.ok))
					.setNegativeButtonText(
							getResources().getString(R.string.cancel))
					.setDataWithDefaultListAdapter(popupData, true)
					.setCustomPopupDialogOnClickListener(
							new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {

								private String mSyncId;

								// Type 1 with a chosen row maps the row text back to a
								// modification code: only this is 1 and keeps the sync id, this
								// and future is 2, all is 3. Text is compared because row
								// positions shift with the list contents. Type 2 only closes the
								// dialog.
								@Override
								public void onClick(Dialog dialog,
										int whichButtonType, int listSelection) {
									if (whichButtonType == 1) {
										if (listSelection != -1) {
											int modifyWhich;
											String msg = popupData
													.get(listSelection);
											if (msg.equals(context
													.getString(R.string.modify_only_this_event))) {
												modifyWhich = 1;
												mSyncId = noSyncId ? null
														: eventModel.syncId;
											} else if (msg.equals(context
													.getString(R.string.modify_this_and_future_events))) {
												modifyWhich = 2;
												mSyncId = null;
											} else if (msg.equals(context
													.getString(R.string.modify_all_events))) {
												modifyWhich = 3;
												mSyncId = null;
											} else {
												modifyWhich = 0;
												mSyncId = null;
											}

											dialog.dismiss();

											showDatePickerView(eventModel,
													mSyncId, mStartTime,
													mEndTime, modifyWhich);
										}
									} else if (whichButtonType == 2) {
										dialog.dismiss();

									}
								}
							})
					.setCustomPopupDialogOnDismissListener(
							new CustomPopupDialogBuilder.CustomPopupDialogOnDismissListener() {

								@Override
								public void onDismiss(int whichDialogType,
										int selectedItem) {
								}
							});
			// Preselects the first row of the list.
			builder.setSelection(0);

			Dialog dialog = builder.create();
			dialog.show();

		}
	}

	/**
	 * Packs the event, modification code, instance times, sync id and pending action into
	 * arguments, then shows PopupViewModify as a dialog fragment with this view as its listener so
	 * results come back through setEventTime. The context must be a FragmentActivity for the
	 * support fragment manager cast.
	 */
	private void showDatePickerView(EventModel event, String syncId,
			long startTime, long endTime, int modifyWhich) {
		Bundle b = new Bundle();
		b.putSerializable(EXTRA_EVENT, event);
		b.putInt(EXTRA_MODIFICATION, modifyWhich);
		b.putLong(EXTRA_EVENT_START, startTime);
		b.putLong(EXTRA_EVENT_END, endTime);
		b.putString(EXTRA_EVENT_SYNC, syncId);
		b.putInt("action", selection);

		// Debug logs of the instance times in 12-hour format.
		DebugUtils.d(TAG, DateFormat.format("yyyy-MM-dd hh:mm", startTime));
		DebugUtils.d(TAG, DateFormat.format("yyyy-MM-dd hh:mm", endTime));

		PopupViewModify picker = new PopupViewModify();
		picker.setArguments(b);
		picker.setListener(this);
		picker.show(((FragmentActivity) getContext())
				.getSupportFragmentManager(), "DateTimePicker");
	}

	/**
	 * Delete counterpart of displayRecurringCheckDialog: a plain confirmation for non-recurring
	 * events, otherwise the same instance-dependent option list with delete wording.
	 */
	private void displayDeleteRecurringCheckDialog(final EventModel eventModel) {
		final android.content.Context context = getContext();
		if (TextUtils.isEmpty(eventModel.rRule)) {
			mDeleteModel = eventModel;
			Dialog dialog = CustomPopupDialog.makeChoiceDlg(context,
					R.string.quickbutton_del, R.string.delete_confirm,
					R.string.ok, R.string.cancel,
					new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {

						@Override
						public void onClick(Dialog dialog,
								int whichButtonType, int selection) {
							switch (whichButtonType) {
							// Confirm deletes the model from the last query and shows a toast;
							// type 2 does nothing.
							case 1:
								mDeleteEventHelper.delete(mDeleteModel);
								// Toast 띄우기
								Toast toast = Toast.makeText(context,
										R.string.event_deleted,
										Toast.LENGTH_SHORT);
								toast.show();
								break;
							case 2:
								break;
							}
						}
					});
			dialog.show();
		} else {
			getResources();
			final boolean firstInstance = mStartTime == eventModel.dTstart;
			final boolean noSyncId = TextUtils.isEmpty(eventModel.syncId);

			final ArrayList<String> popupData = new ArrayList<String>();
			String title;

			String msg = null;
			if (noSyncId) {
				if (!firstInstance) {
					msg = context
							.getString(R.string.delete_this_and_future_events);
					popupData.add(msg);
				}
			} else {
				msg = context.getString(R.string.delete_only_this_event);
				popupData.add(msg);
				if (!firstInstance) {
					msg = context
							.getString(R.string.delete_this_and_future_events);
					popupData.add(msg);
				}
			}
			msg = context.getString(R.string.delete_all_events);
			popupData.add(msg);
			title = context.getString(R.string.delete_repeating_events);

			final CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(
					context, false);
			builder.setTitle(title)
					.setPositiveButtonText(context.getString(R.string.ok))
					.setNegativeButtonText(
							getResources().getString(R.string.cancel))
					.setDataWithDefaultListAdapter(popupData, true)
					.setCustomPopupDialogOnClickListener(
							new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {

								@Override
								public void onClick(Dialog dialog,
										int whichButtonType, int listSelection) {
									// Delete codes differ from the copy and move ones: only this
									// is 0, this and future is 1, all is 2, and unmatched text
									// also falls back to 2.
									if (whichButtonType == 1) {
										if (listSelection != -1) {
											int which;
											String msg = popupData
													.get(listSelection);
											if (msg.equals(context
													.getString(R.string.delete_only_this_event))) {
												which = 0;
											} else if (msg.equals(context
													.getString(R.string.delete_this_and_future_events))) {
												which = 1;
											} else if (msg.equals(context
													.getString(R.string.delete_all_events))) {
												which = 2;
											} else {
												which = 2;
											}
											dialog.dismiss();

											// Deletes relative to the tapped instance times, then
											// calls dismiss, which notifies the state listener
											// again, and shows a toast.
											mDeleteEventHelper
													.deleteRepeatingEvent(
															eventModel,
															mStartTime,
															mEndTime, which);
											PopupView.this.dismiss();
											// Toast 띄우기
											Toast toast = Toast.makeText(
													context,
													context.getResources()
															.getString(
																	R.string.event_deleted),
													Toast.LENGTH_SHORT);
											toast.show();
										}
									} else if (whichButtonType == 2) {
										dialog.dismiss();
									}
								}
							});
			builder.setSelection(0);

			Dialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Stores the view that dismiss hands to the listener's onRelease.
	 */
	public void setClickedView(ShortClickListener view) {
		mClickedView = view;
	}

	/**
	 * Returns the view stored by setClickedView, or null if none was set.
	 */
	public ShortClickListener getViewDetectorGesture() {
		return mClickedView;
	}

}
