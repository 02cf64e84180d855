package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Observable;
import java.util.Observer;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.app.BaseCalendarFragment;
import net.daum.android.solcalendar.common.ObserverManager;
import net.daum.android.solcalendar.common.ObserverNotifyData;
import net.daum.android.solcalendar.model.EventModelHelper;

/**
 * The event page of ComponentActivity. It holds the event details (EventInfoFragment) for a VIEW
 * and the editor (EditEventFragment) for an INSERT or EDIT, with the arguments "component_id"
 * (the event id), "beginTime" and "endTime". An insert closes with RESULT_OK and the new event's
 * "component_id" once the provider has stored it.
 */
public class EventFragment extends ComponentFragment implements Observer {
    /**
     * Names the event page in ComponentActivity's intents; it is no provider URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://net.daum.android.solcalendar/component/event");

    private boolean mInsert;
    /** True from the editor's finish after "done" until the provider reports the new row. */
    private boolean mSaving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInsert = Intent.ACTION_INSERT.equals(getActivity().getIntent().getAction());
        ObserverManager.getInstance().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.edit_event_container, container, false);
        if (getChildFragmentManager().findFragmentById(R.id.edit_event_container) == null) {
            Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
            long id = mInsert ? -1 : args.getLong("component_id", -1);
            BaseCalendarFragment page;
            if (Intent.ACTION_VIEW.equals(getActivity().getIntent().getAction())) {
                args.putLong("event_id", id);
                args.putLong("begin", args.getLong("beginTime", 0));
                args.putLong("end", args.getLong("endTime", 0));
                page = new EventInfoFragment();
            } else {
                args.putLong("event_id", id);
                page = new EditEventFragment();
            }
            page.setArguments(args);
            // Run now, so the page's bar is up before ComponentActivity shows the current page's.
            getChildFragmentManager().beginTransaction().add(R.id.edit_event_container, page).commit();
            getChildFragmentManager().executePendingTransactions();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        ObserverManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public ActionBar getPageActionBar() {
        BaseCalendarFragment page = getPage();
        return page != null ? page.getActionBar() : null;
    }

    private BaseCalendarFragment getPage() {
        return !isAdded() ? null
                : (BaseCalendarFragment) getChildFragmentManager().findFragmentById(R.id.edit_event_container);
    }

    /**
     * The editor finishes right after it has queued the save with a move result of the current
     * view; a new event then waits for its row. A second finish (Back meanwhile, or the one after
     * the row came) goes through.
     */
    @Override
    public boolean interceptFinish() {
        Intent result = ((BasePopupCalendarActivity) getActivity()).mResultIntent;
        mSaving = !mSaving && mInsert && result != null && result.getIntExtra("moveViewType", -1) == 0;
        return mSaving;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (!mSaving || !(data instanceof ObserverNotifyData)
                || ((ObserverNotifyData) data).id != EventModelHelper.NOTIFY_EVENT_INSERTED) {
            return;
        }
        BasePopupCalendarActivity activity = (BasePopupCalendarActivity) getActivity();
        Intent result = activity.mResultIntent;
        result.putExtra("component_id", ContentUris.parseId((Uri) ((ObserverNotifyData) data).object));
        activity.setActivityResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseCalendarFragment page = getPage();
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }
}
