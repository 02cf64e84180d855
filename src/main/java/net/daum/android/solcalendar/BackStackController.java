package net.daum.android.solcalendar;

import android.content.Context;
import android.text.format.Time;

import net.daum.android.solcalendar.actionbar.DailyActionBar;

/**
 * The picker's bar: the day bar showing the picker's date, whose date selector and today button
 * move the picker. Its state is the bar's mode (1 = the plain bar).
 */
class BackStackController extends DailyActionBar implements DailyActionBar.OnActionBarEventListener {
    private final ComponentPickerActivity picker;

    BackStackController(Context context, ComponentPickerActivity picker) {
        super(context);
        this.picker = picker;
        setOnActionBarEventListener(this);
    }

    void setDate(long date) {
        setTitle(date);
    }

    int getCurrentState() {
        return getMode();
    }

    void setCurrentState(int state) {
        changeMode(state);
    }

    @Override
    public void onAction(int actionType, Object... objects) {
        Time time = new Time(picker.timeZoneId);
        if (actionType == ACTION_MOVE_DATE) {
            // Year, zero-based month and day.
            time.set((Integer) objects[2], (Integer) objects[1], (Integer) objects[0]);
        } else if (actionType == ACTION_MOVE_TODAY) {
            time.setToNow();
        } else {
            return;
        }
        picker.showDate(time);
    }
}
