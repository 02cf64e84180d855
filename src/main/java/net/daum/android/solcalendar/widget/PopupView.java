/*
 * Shows a radial quick-action menu around a touch point on a calendar item: up to four buttons
 * (edit, copy, move, delete) plus an exit button. A caller sets the item with setEventInfo, and
 * may set a clicked view and a state listener, then calls show2 with the touch coordinates. show2
 * works out permissions, picks an arc direction and radius from the free screen space, and
 * animates the buttons outward. Edit, and delete of a CalendarItem, are handed off at once. The
 * other actions reload the event through a loader whose callback, onEventLoaded, opens a
 * recurrence dialog, a date/time picker or the deleter. Each click hides the popup and locks
 * clicks until the next show2.
 */
package net.daum.android.solcalendar.widget;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.TiaraParams;
import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.model.CalendarLoadListener;
import net.daum.android.solcalendar.model.CalendarLoader;
import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.model.EventDeleter;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.NoteReminderParser;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.PermissionUtils;
import net.daum.android.solcalendar.view.daily.ItemClickAction;
import net.daum.mf.tiara.TiaraTracker;
import net.daum.mf.tiara.TrackEvent;

public class PopupView extends ViewGroup implements View.OnClickListener, CalendarLoadListener, CopyMoveListener {
    private static final String TAG = PopupView.class.getSimpleName();
    /**
     * Value of pendingAction while no load has been requested; the other values come from the
     * button tags 0, 1 and 2.
     */
    private static final int ACTION_NONE = -1;
    private final PopupViewButton editButton;
    private final PopupViewButton moveButton;
    private final PopupViewButton copyButton;
    private final PopupViewButton deleteButton;
    private final PopupViewButton exitButton;
    /**
     * Height of the exit button in pixels, used as the size of every button when centring and
     * clamping the menu.
     */
    private final double buttonSize;
    /**
     * Two button heights plus 7.5dp; a centre closer to the top than this makes layoutButtons open
     * the arc downward.
     */
    private final double arcOffset;
    /**
     * Three button widths plus 21dp; half of it is the horizontal room the arc needs on one side
     * of the centre.
     */
    private final double arcRadius;
    /**
     * 25dp rounded up plus the action bar height; touch y is shifted by this so layout works in
     * coordinates below the top bars.
     */
    private final double topMargin;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Item the popup acts on; it must be set before show2, since permissions and every action read
     * it.
     */
    SimpleComponent eventInfo;
    /**
     * Set by the first button click so further taps do nothing; only show2 clears it.
     */
    private boolean clickLocked = false;
    /**
     * Tag of the copy, move or delete button last clicked; read when the asynchronous event load
     * returns and passed on to the date/time picker.
     */
    private int pendingAction = ACTION_NONE;
    private PopupStateChangeListener stateChangeListener;
    /**
     * Handed to the listener on every hide, whether or not the popup was visible.
     */
    private ItemClickAction clickedView;
    private boolean canEdit;
    private boolean canDelete;
    /**
     * True only for an editable Event that is not external; decides whether four buttons are shown
     * or fewer.
     */
    private boolean canCopyMove;

    public PopupView(Context context) {
        super(context);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: at density 3 the first term is ceil(75) = 75 px, added to the action bar
        // dimension in pixels.
        topMargin = (int) Math.ceil((25*metrics.density)) + (int) ((getResources().getDimension(R.dimen.calendar_gnb_actionbar_height)));
        screenWidth = metrics.widthPixels;
        screenHeight = (int) (metrics.heightPixels - topMargin); // consider
                                                                 // action bar
                                                                 // height for
                                                                 // following
                                                                 // calculation

        editButton = new PopupViewButton(context);
        editButton.setDrawable(R.drawable.popup_edit_btn);
        copyButton = new PopupViewButton(context);
        copyButton.setDrawable(R.drawable.popup_copy_btn);
        // These tags become pendingAction in onClick, and onEventLoaded maps 0 and 1 to the
        // recurrence dialog and 2 to deletion.
        copyButton.setTag(0);
        moveButton = new PopupViewButton(context);
        moveButton.setDrawable(R.drawable.popup_move_btn);
        moveButton.setTag(1);
        deleteButton = new PopupViewButton(context);
        deleteButton.setDrawable(R.drawable.popup_del_btn);
        deleteButton.setTag(2);
        exitButton = new PopupViewButton(context);
        exitButton.setDrawable(R.drawable.popup_exit_btn);

        editButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        // Each button is sized by its drawable's intrinsic width in both directions, so the exit
        // button's size stands for the set.
        buttonSize = exitButton.getButtonHeight();
        arcOffset = (2 * exitButton.getButtonHeight()) + DisplayUtils.dpToPx(getContext(), 7.5f);
        arcRadius = (3 * exitButton.getButtonWidth()) + DisplayUtils.dpToPx(getContext(), 21);

        addView(editButton);
        addView(copyButton);
        addView(moveButton);
        addView(deleteButton);
        addView(exitButton);

        // Starts hidden; only show2 makes it visible, so isShowing is false until then.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Children are measured with the parent's specs but positioned by hand in layoutButtons, so
     * the empty onLayout leaves them where they were placed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Recomputes permissions on every call, so eventInfo must be set beforehand. With neither edit
     * nor delete allowed it only shows a toast and calls hide, which still notifies the listener.
     */
    public void show2(double centerX, double centerY) {
        clickLocked = false;
        sendQuickPopupTracking();
        canEdit = PermissionUtils.canEdit(eventInfo);
        canDelete = PermissionUtils.canDelete(eventInfo);
        // Copy and move need edit rights and a non-external Event; any other SimpleComponent can
        // at most be edited or deleted.
        canCopyMove = canEdit && eventInfo instanceof Event && !((Event) eventInfo).isExternal;
        if (!canEdit && !canDelete) {
            Toast.makeText(getContext(), R.string.quickbutton_not_editable, Toast.LENGTH_SHORT).show();
            hide();
        } else {
            layoutButtons(centerX, centerY);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a usage event only when a timestamp is available; a value of -1 sends nothing.
     */
    private void sendQuickPopupTracking() {
        long timePoint = TiaraParams.getTimestamp(getContext());
        if (timePoint != -1) {
            TrackEvent param = TrackEvent.create("SolCalendar", "main", "home", "menu quick_popup", timePoint, null, 0, 0);
            TiaraTracker.getInstance().track(param);
        }
    }

    /**
     * Turns the touch point into the exit button's top-left, then chooses the step angle, start
     * angle and radius from the nearby screen edges. It places the visible buttons along that arc
     * and animates each out from the centre. Angles are degrees counter-clockwise from the
     * positive x axis, because PopupViewButton subtracts the sine from top, so 90 lands straight
     * above.
     */
    private void layoutButtons(double centerX, double centerY) {
        // angle between buttons and angle of the first button
        int angle;
        int startAngle;

        // Moves from the touch centre to the top-left corner of a button, in the area below the
        // top bars.
        centerX -= buttonSize / 2;
        centerY -= topMargin;
        centerY -= buttonSize / 2;
        // Keeps the menu at least 5px from the left edge.
        if (centerX < 5) {
            centerX = 5;
        }
        int halfArcRadius = (int) (arcRadius / 2);

        // Too close to the left edge for half the arc, so every branch here fans the buttons into
        // the right half.
        if (centerX < halfArcRadius) {
            // left side limited
            if (centerY < arcOffset - (buttonSize / 2)) {
                editButton.setLongRadius();
                copyButton.setLongRadius();
                moveButton.setLongRadius();
                deleteButton.setLongRadius();
                exitButton.setLongRadius();
                angle = -30;
                startAngle = 0;
            } else if (centerY + buttonSize / 2 + (arcRadius / 2) < screenHeight) {
                editButton.setNormalRadius();
                copyButton.setNormalRadius();
                moveButton.setNormalRadius();
                deleteButton.setNormalRadius();
                exitButton.setNormalRadius();
                angle = -60;
                startAngle = 90;
            } else {
                editButton.setLongRadius();
                copyButton.setLongRadius();
                moveButton.setLongRadius();
                deleteButton.setLongRadius();
                exitButton.setLongRadius();
                angle = 30;
                startAngle = 0;
            }
        } else if (screenWidth - centerX - buttonSize >= halfArcRadius) {
            // room on both sides
            if (centerY < arcOffset) {
                editButton.setNormalRadius();
                copyButton.setNormalRadius();
                moveButton.setNormalRadius();
                deleteButton.setNormalRadius();
                exitButton.setNormalRadius();
                angle = -60;
                startAngle = 0;
            } else {
                editButton.setNormalRadius();
                copyButton.setNormalRadius();
                moveButton.setNormalRadius();
                deleteButton.setNormalRadius();
                exitButton.setNormalRadius();
                angle = 60;
                startAngle = 0;
            }
        } else if (centerY < arcOffset - (buttonSize / 2)) {
            // right side limited, top limited
            editButton.setLongRadius();
            copyButton.setLongRadius();
            moveButton.setLongRadius();
            deleteButton.setLongRadius();
            exitButton.setLongRadius();
            angle = 30;
            startAngle = 180;
        } else if (centerY + buttonSize + (arcRadius / 2) < screenHeight) {
            // right side limited
            editButton.setNormalRadius();
            copyButton.setNormalRadius();
            moveButton.setNormalRadius();
            deleteButton.setNormalRadius();
            exitButton.setNormalRadius();
            angle = 60;
            startAngle = 90;
        } else {
            // right side limited, bottom limited
            editButton.setLongRadius();
            copyButton.setLongRadius();
            moveButton.setLongRadius();
            deleteButton.setLongRadius();
            exitButton.setLongRadius();
            angle = 30;
            startAngle = 90;
        }
        // button out of right side
        if (centerX + buttonSize > screenWidth) {
            centerX = screenWidth - buttonSize;
        }
        // button out of bottom
        if (centerY + buttonSize > screenHeight) {
            centerY = screenHeight - buttonSize;
        }
        // button out top
        if (centerY < 0) {
            centerY = 0;
        }

        // Hidden buttons are GONE and are never positioned or laid out below.
        copyButton.setVisibility(canCopyMove ? View.VISIBLE : View.GONE);
        moveButton.setVisibility(canCopyMove ? View.VISIBLE : View.GONE);
        editButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);

        // Four buttons take steps 0 to 3. Edit and delete alone take steps 1 and 2, keeping the
        // pair mid-arc. A lone delete sits at step 1.5, the arc's midpoint: with start 0 and step
        // 60 it lands at 90, straight above.
        if (canCopyMove) {
            editButton.setPosition(startAngle, centerX, centerY);
            copyButton.setPosition(startAngle + angle, centerX, centerY);
            moveButton.setPosition(startAngle + angle * 2, centerX, centerY);
            deleteButton.setPosition(startAngle + angle * 3, centerX, centerY);
        } else if (canEdit) {
            editButton.setPosition(startAngle + angle, centerX, centerY);
            deleteButton.setPosition(startAngle + angle * 2, centerX, centerY);
        } else if (canDelete) {
            deleteButton.setPosition(startAngle + angle * 1.5f, centerX, centerY);
        }
        // exitButton
        exitButton.setPosition(centerX, centerY);

        // Each button is laid out at its target first, then animated from the centre, so the
        // animation only needs an offset back toward the centre.
        if (canDelete) {
            deleteButton.layoutAtTarget();
            deleteButton.startAnimation(createButtonAnimation((int) centerX + deleteButton.getButtonWidth() / 2,
                    deleteButton.getTargetLeft(), (int) centerY + deleteButton.getButtonHeight() / 2,
                    deleteButton.getTargetTop()));
        }
        if (canEdit) {
            editButton.layoutAtTarget();
            editButton.startAnimation(createButtonAnimation((int) centerX + editButton.getButtonWidth() / 2,
                    editButton.getTargetLeft(), (int) centerY + editButton.getButtonHeight() / 2,
                    editButton.getTargetTop()));
        }

        if (canCopyMove) {
            copyButton.layoutAtTarget();
            moveButton.layoutAtTarget();
            copyButton.startAnimation(createButtonAnimation((int) centerX + copyButton.getButtonWidth() / 2,
                    copyButton.getTargetLeft(), (int) centerY + copyButton.getButtonHeight() / 2,
                    copyButton.getTargetTop()));
            moveButton.startAnimation(createButtonAnimation((int) centerX + moveButton.getButtonWidth() / 2,
                    moveButton.getTargetLeft(), (int) centerY + moveButton.getButtonHeight() / 2,
                    moveButton.getTargetTop()));
        }

        // The exit button is laid out without animation at the clamped centre.
        exitButton.layoutAtTarget();
    }

    /**
     * Builds a 300ms overshoot set that scales a button from nothing to full size while sliding it
     * from the start point to its laid-out spot. The translation starts at start minus end and
     * ends at zero. Example: startX 115 and endX 200 start the button 85px to the left of its
     * place. ScaleAnimation without pivots scales from the view's top-left.
     */
    private Animation createButtonAnimation(int startX, int endX, int startY, int endY) {
        AnimationSet set = new AnimationSet(true);
        Interpolator interpolator = new OvershootInterpolator();
        set.setInterpolator(interpolator);
        set.setDuration(300);

        Animation alphaAnimation = new ScaleAnimation(0, 1, 0, 1);
        set.addAnimation(alphaAnimation);

        int childLeft = startX - endX;
        int childTop = startY - endY;
        Animation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, childLeft,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, childTop,
                TranslateAnimation.RELATIVE_TO_SELF, 0);

        set.addAnimation(translateAnimation);
        return set;
    }

    /**
     * Left empty so a layout pass does not move the buttons placed by layoutAtTarget.
     */
    @Override
    public void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
    }

    public void setStateChangeListener(PopupStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    /**
     * Notifies the listener whenever a clicked view is set, even if already hidden; returns true
     * only when this call changed the visibility.
     */
    public boolean hide() {
        boolean isHidden = false;
        if (stateChangeListener != null && clickedView != null) {
            stateChangeListener.onPopupDismissed(clickedView);
        }
        if (isShowing()) {
            setVisibility(View.INVISIBLE);
            isHidden = true;
        }
        return isHidden;
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * The lock lets only the first click after show2 count, and every branch ends in hide.
     */
    @Override
    public void onClick(View v) {
        if (clickLocked == true) {
            return;
        }

        clickLocked = true;

        if (v == editButton) {
            CalendarController.getInstance(getContext()).handleAction(1, 5, eventInfo, "\ud31d\uc5c5\ubdf0");
        } else if (v == deleteButton && eventInfo instanceof CalendarItem) {
            NoteReminderParser.confirmDelete(getContext(), (CalendarItem) eventInfo, null);
        } else if (v == exitButton) {
            // the exit button only closes the popup
        } else {
            // Copy, move and the remaining delete case store the button tag, then reload the event
            // by id. The result arrives in onEventLoaded after the popup has been hidden.
            pendingAction = Integer.parseInt(v.getTag().toString());
            Uri eventUri = ContentUris.withAppendedId(com.android.internal.b.h.b, eventInfo.getId());
            new CalendarLoader(getContext(), this).load(2, eventUri);
        }

        hide();
    }

    public void setEventInfo(SimpleComponent eventInfo) {
        this.eventInfo = eventInfo;
    }

    @Override
    public void onCalendarsLoaded(ArrayList<CalendarModel> calendarList) {
        // do nothing
    }

    /**
     * An id of -1 is treated as a failed load. Copy and move both go through the recurrence check.
     * Delete passes the shown item's own start and end to the deleter.
     */
    @Override
    public void onEventLoaded(EventModel eventModel) {
        if (eventModel.getId() == -1) {
            Toast.makeText(getContext(), R.string.quickbutton_not_editable, Toast.LENGTH_SHORT).show();
        } else {
            switch (pendingAction) {
            case 0:
                showRecurringEventDialog(eventModel);
                break;
            case 1:
                showRecurringEventDialog(eventModel);
                break;
            case 2:
                EventDeleter.delete(getContext(), eventModel, eventInfo.getStart(), eventInfo.getEnd(), null);
                break;
            }
        }
    }

    /**
     * For a recurring event, builds the scope choices. A single-instance series offers "this and
     * future" only when the shown item is not first. Other series offer "only this", "this and
     * future" when not first, and always "all". Example: the first item of a multi-instance series
     * gets "only this" and "all". Non-recurring events go straight to the picker with modification
     * 0.
     */
    private void showRecurringEventDialog(EventModel eventModel) {
        Context context = getContext();

        if (!TextUtils.isEmpty(eventModel.recurrenceRule)) { // recurring
            // "First" means the shown item's start equals the loaded event's start.
            boolean isFirstEvent = eventInfo.getStart() == eventModel.getStart();
            boolean isSingleEvent = !eventModel.hasMultipleInstances();
            ArrayList<String> items = new ArrayList<String>();
            String title = (pendingAction == 0) ? context.getString(R.string.copy_recurring_event_title) : context
                    .getString(R.string.move_recurring_event_title);
            if (isSingleEvent) {
                if (!isFirstEvent) {
                    items.add(context.getString(R.string.modify_this_and_future_events));
                }
            } else {
                items.add(context.getString(R.string.modify_only_this_event));
                if (!isFirstEvent) {
                    items.add(context.getString(R.string.modify_this_and_future_events));
                }
            }
            items.add(context.getString(R.string.modify_all_events));
            AlertDialogBuilder dialog = new AlertDialogBuilder(context, false);
            dialog.setTitle(title).setPositiveButton(context.getString(R.string.ok)) //
            .setNegativeButton(getResources().getString(R.string.cancel)).setItems(items, true) //
            .setOnChoiceListener(new RecurringEventOptionListener(this, items, context, isSingleEvent, eventModel))
            .setOnCancelListener(new RecurringEventCancelListener(this));
            // The first choice is preselected, so OK without a selection uses it.
            dialog.setCheckedItem(0);
            dialog.create().show();
        } else {
            showDateTimePicker(eventModel, null, eventInfo.getStart(), eventInfo.getEnd(), 0);
        }
    }

    /**
     * Packs the event, modification, time range, target calendar and pendingAction into a
     * DateTimePickerDialog, with this view as its listener. The context must be a FragmentActivity
     * or the cast throws.
     */
    final void showDateTimePicker(EventModel eventModel, String toCalendar, long eventStart, long eventEnd, int modification) {
        Bundle arg = new Bundle();

        arg.putSerializable("extra_event", eventModel);
        arg.putInt("extra_modification", modification);
        arg.putLong("extra_event_start", eventStart);
        arg.putLong("extra_event_end", eventEnd);
        arg.putString("extra_event_sync", toCalendar);
        arg.putInt("action", pendingAction);

        DateTimePickerDialog dialog = new DateTimePickerDialog();
        dialog.setArguments(arg);
        dialog.setCopyMoveListener(this);
        dialog.show(((FragmentActivity)getContext()).getSupportFragmentManager(), "DateTimePickerDialog");
    }

    /**
     * Action 0 reports a copy and any other value a move; the controller is refreshed with the new
     * event id before the toast.
     */
    @Override
    public void onCopyOrMoveComplete(long eventId, int evtPendingAction) {
        int finishedAction = R.string.quickbutton_copy_complete;
        if (evtPendingAction != 0) {
            finishedAction = R.string.quickbutton_move_complete;
        }
        CalendarController.getInstance(getContext()).refresh(1, 0, eventId);
        Toast.makeText(getContext(), finishedAction, Toast.LENGTH_SHORT).show();
    }

    public void setClickedView(ItemClickAction clickedView) {
        this.clickedView = clickedView;
    }
}
