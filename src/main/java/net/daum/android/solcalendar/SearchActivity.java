package net.daum.android.solcalendar;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;

import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.util.CalendarDateUtils;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.task.TasksContract;
import net.daum.android.solcalendar.widget.AdapterListener;
import net.daum.android.solcalendar.widget.AgendaAdapter;
import net.daum.android.solcalendar.widget.AgendaListView;
import net.daum.mf.tiara.TiaraBaseActivity;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

/**
 * Keyword search screen. An ACTION_PICK intent turns on pickMode.
 */
public class SearchActivity extends TiaraBaseActivity {
    private ComponentLoader componentLoader;
    private AdapterListener resultListener;
    private SearchContentObserver contentObserver;

    AgendaAdapter resultAdapter;
    AgendaListView resultList;
    TextView keywordView;
    View deleteButton;
    ProgressBar progressBar;
    SearchController searchController;
    boolean pickMode = false;
    private int searchFlags = 31;
    String timeZoneId;
    boolean dataDirty = false;
    boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // The flags default to 31 when the extra is missing. They are sent with every search.
        searchFlags = i.getIntExtra("search_get_flags", 31);
        pickMode = TextUtils.equals(i.getAction(), Intent.ACTION_PICK);

        setContentView(R.layout.search);

        timeZoneId = CalendarDateUtils.getTimeZoneId(this);
        componentLoader = new ComponentLoader(this);
        searchController = new SearchController(this);
        resultListener = new SearchResultListener(this);
        SearchTextListener keywordListener = new SearchTextListener(this);

        ViewGroup container = (ViewGroup)findViewById(R.id.list_container);

        resultAdapter = new AgendaAdapter(this, resultListener);
        resultList = (AgendaListView)findViewById(R.id.list);
        resultList.setPageable(container, false);
        resultList.setAdapter(resultAdapter);
        resultList.setDelegate(new SearchDelegate(this));
        // Clearing the empty message means no text shows before the first search.
        resultList.setEmptyMessageText("");

        keywordView = (TextView)findViewById(R.id.keyword);
        keywordView.setOnEditorActionListener(keywordListener);
        keywordView.addTextChangedListener(keywordListener);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The progress bar is attached inside the list container, so findViewById can reach it by
        // id.
        inflater.inflate(R.layout.search_progressbar, container, true);
        progressBar = (ProgressBar)findViewById(R.id.progress);

        deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(keywordListener);

        View backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(keywordListener);

        // The observer watches both URIs and their descendants. It is registered once here and
        // removed only in onDestroy, so it keeps watching while the activity is paused.
        contentObserver = new SearchContentObserver(this);
        ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver(CompatibleCalendarContract.Events.CONTENT_URI, true, contentObserver);
        resolver.registerContentObserver(TasksContract.AUTHORITY_URI, true, contentObserver);
    }

    @Override
    protected void onDestroy() {
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        componentLoader.start();
        resumed = true;
        // The flag is cleared before the search, so one resume runs at most one repeat search
        // using the current keyword text.
        if (dataDirty) {
            Logger.debug("data is dirty. try to search again.");
            dataDirty = false;
            searchController.search(keywordView.getText().toString());
        }
        TiaraEventTrackParamsBuilder tiara = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar", "main", "search",
                getPageUniqueId(), null);
        TiaraManager.getInstance().trackEvent(tiara);

        Analytics.trackPage("검색");
    }

    @Override
    protected void onPause() {
        super.onPause();
        componentLoader.stop();
        resumed = false;
    }

    /**
     * Searches a fixed range from 1 Jan 1900 to 31 Dec 2036 in the app time zone. Time.set takes a
     * 0-based month, so 0 is January and 11 is December. The day count includes both ends.
     */
    void search(CharSequence text) {
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<SimpleComponent> components = new ArrayList<SimpleComponent>();
        int rangeStart = 0;
        int rangeEnd = 0;

        Time start = new Time(timeZoneId);
        start.set(1, 0, 1900);
        start.normalize(true);
        Time end = new Time(timeZoneId);
        end.set(31, 11, 2036);
        end.normalize(true);
        rangeStart = Time.getJulianDay(start.toMillis(false), start.gmtoff);
        rangeEnd = Time.getJulianDay(end.toMillis(false), end.gmtoff);

        // An empty keyword never calls the loader. It hides the progress bar and fills the list
        // with the empty result. A non-empty keyword leaves the bar visible when this method
        // returns.
        if (TextUtils.isEmpty(text)) {
            progressBar.setVisibility(View.GONE);
            resultAdapter.populate(components, start, end, true);
            resultList.setEmptyMessageText("");
        } else {
            componentLoader.load(components, searchFlags, rangeStart, (rangeEnd - rangeStart + 1),
                    text.toString(), new SearchResultCallback(this, components, start, end));
        }
    }
}
