/*
 * Shows calendar components in an agenda list over a window running from a week before today to
 * three weeks after it. onCreate wraps the layout in the action bar controller's container, wires
 * the AgendaAdapter, list and delegate, then calls showDate. showDate computes the window and
 * hands it to loadComponents, where ComponentLoader fills a fresh list and reports through a
 * ComponentCallback. The loader is started in onResume and stopped in onPause, and the shared
 * BackStackController both feeds the action bar and decides what the back key does.
 */
package net.daum.android.solcalendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.daum.android.solcalendar.actionbar.ActionBarController;
import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.util.CalendarDateUtils;
import net.daum.android.solcalendar.widget.AdapterListener;
import net.daum.android.solcalendar.widget.AgendaAdapter;
import net.daum.android.solcalendar.widget.AgendaListView;
import net.daum.mf.tiara.TiaraBaseActivity;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class ComponentPickerActivity extends TiaraBaseActivity {
    private ActionBarController actionBarHelper;

    private ComponentLoader componentLoader;

    private AdapterListener adapterListener = new AgendaListenerImpl(this);

    AgendaAdapter agendaAdapter;

    AgendaListView agendaList;

    BackStackController backStack;

    String timeZoneId;

    Time startTime;

    Time endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller must exist before setContentView below, because every setContentView
        // override reads its content container and root view.
        actionBarHelper = new ActionBarController(this);
        backStack = new BackStackController(this, this);
        actionBarHelper.registActionBar(backStack);

        setContentView(R.layout.component_picker);

        componentLoader = new ComponentLoader(this);

        agendaAdapter = new AgendaAdapter(this, adapterListener);
        agendaList = (AgendaListView)findViewById(R.id.list);
        agendaList.setPageable((ViewGroup)findViewById(R.id.container), true);
        agendaList.setAdapter(agendaAdapter);
        agendaList.setDelegate(new AgendaDelegate(this));

        timeZoneId = CalendarDateUtils.getTimeZoneId(this);
        startTime = new Time(timeZoneId);
        endTime = new Time(timeZoneId);

        Time now = new Time(timeZoneId);
        now.setToNow();
        showDate(now);
    }

    /**
     * Loads from seven days before the given time to twenty-one days after it, so the request
     * covers 29 Julian days; for a time on 3 January, startTime normalizes back to 27 December of
     * the prior year. normalize(true) ignores daylight-saving flags when rolling the day over.
     */
    final void showDate(Time time) {
        startTime.set(time.toMillis(false));
        startTime.monthDay -= 7;
        startTime.normalize(true);

        endTime.set(time.toMillis(false));
        endTime.monthDay += 21;
        endTime.normalize(true);

        // The back stack gets the exact millis, while the loader gets the day as a Julian day
        // number computed with the time's own GMT offset.
        backStack.setDate(time.toMillis(false));
        loadComponents(startTime, endTime, true,
                Time.getJulianDay(time.toMillis(false), time.gmtoff));
    }

    final void loadComponents(Time start, Time end, boolean group, int viewday) {
        ArrayList<SimpleComponent> components = new ArrayList<SimpleComponent>();
        int startDay = Time.getJulianDay(start.toMillis(false), start.gmtoff);
        int endDay = Time.getJulianDay(end.toMillis(false), end.gmtoff);
        // The day count includes both ends, so a start and end on the same day give 1. A new list
        // is made per call and handed both to the loader and to the callback, which also receives
        // group and viewday unchanged.
        componentLoader.load(components, 5, startDay, (endDay - startDay + 1),
                null, new ComponentCallback(this, components, group, viewday));
    }

    @Override
    protected void onDestroy() {
        actionBarHelper.unRegistActionBar(backStack);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        componentLoader.start();
        TiaraEventTrackParamsBuilder tiara = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar", "main", "pick",
                getPageUniqueId(), null);
        TiaraManager.getInstance().trackEvent(tiara);

        Analytics.trackPage("컴포넌트 선택");
    }

    @Override
    protected void onPause() {
        super.onPause();
        componentLoader.stop();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        actionBarHelper.getContentContainer().addView(view, params);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Layouts are inflated into the action bar controller's content container, and that
        // controller's root view becomes the window content instead.
        LayoutInflater.from(this).inflate(layoutResID, actionBarHelper.getContentContainer());
        super.setContentView(actionBarHelper.getRootView());
    }

    @Override
    public void setContentView(View view) {
        actionBarHelper.getContentContainer().addView(view);
        super.setContentView(actionBarHelper.getRootView());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        actionBarHelper.getContentContainer().addView(view, params);
        super.setContentView(actionBarHelper.getRootView());
    }

    @Override
    public void onBackPressed() {
        // Any state other than 1 is first reset to 1 and the activity stays open; only in state 1,
        // or with no back stack, does back leave.
        if (backStack != null && backStack.getCurrentState() != 1) {
            backStack.setCurrentState(1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 1 with RESULT_OK is passed on as this activity's own result
        // before it finishes; other request codes and cancelled results are ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
