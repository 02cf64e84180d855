/*
 * Tests attendees in the event editor. The first test registers a ContactsProvider, adds two
 * contacts, picks a suggestion and types addresses ended by commas, a space or the done key, then
 * checks the attendee rows saved with the new event. The second inserts an event organised by
 * another address with the own account as attendee, answers no in the editor and checks that only
 * the own row's status changes. EventRows provides calendars, events, views and row reads, and
 * DialogTabHost is installed as a shadow for both tests.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.android.providers.contacts.ContactsProvider;

import java.util.Arrays;

import net.daum.android.solcalendar.model.AttendeeModel;
import net.daum.android.solcalendar.view.widget.SuggestTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogTabHost.class)
public class AttendeeTest {

    /**
     * The row goes straight to the email data URI with a display_name column; the ContactsProvider
     * has to be registered before the first call.
     */
    static void addContact(String name, String email) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put(Email.DATA, email);
        EventRows.app().getContentResolver().insert(Email.CONTENT_URI, v);
    }

    @Test
    public void typedAddressesAndPickedSuggestionsBecomeAttendees() throws Exception {
        // Suggestions come from contacts, so this provider must exist before contacts are added
        // and the editor opens.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        addContact("Alice", "alice@example.com");
        addContact("Dora", "dora@example.com");
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        // The calendar's owner address is the one saved below as organizer.
        EventRows.addCalendar("Mine", "me@gmail.com", "com.google");
        EditCalendarEventActivity editor = EventRows.newEvent(main);
        SuggestTextView input = EventRows.descendants(editor.findViewById(R.id.event_attendees), SuggestTextView.class).get(0);
        // Only Alice's address starts with ali, so exactly one suggestion shows, not Dora's.
        input.setText("ali");
        ListAdapter suggestions = input.getAdapter();
        EventRows.waitFor(() -> suggestions.getCount() == 1);
        assertEquals("alice@example.com", ((AttendeeModel) suggestions.getItem(0)).email);
        // Picking the suggestion goes through the item-click listener with the row view the
        // adapter builds for position 0.
        input.getOnItemClickListener().onItemClick(null, suggestions.getView(0, null, (android.view.ViewGroup) input.getParent()), 0, 0);
        // A trailing comma closes an address; one string may hold two comma-separated addresses,
        // and a space-separated pair is closed by the done key below.
        input.setText("bob@example.com,");
        input.setText("dan@example.com,frank@example.com,");
        input.setText("carol@example.com erin@example.com");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        ((EditText) editor.findViewById(R.id.event_title)).setText("Kick-off");
        editor.findViewById(R.id.actionbar_done).performClick();
        // Saving writes rows later, so the test waits for the first attendee row.
        EventRows.waitFor(() -> !EventRows.rows(Attendees.CONTENT_URI, null, null, "_id").isEmpty());
        // Relationship 2 is the calendar contract's organizer and 1 its attendee: the owner is
        // saved as organizer, then every picked or typed address as attendee in the order entered.
        assertEquals(Arrays.asList(Arrays.asList("me@gmail.com", "2"), Arrays.asList("alice@example.com", "1"),
                Arrays.asList("bob@example.com", "1"), Arrays.asList("dan@example.com", "1"), Arrays.asList("frank@example.com", "1"),
                Arrays.asList("carol@example.com", "1"), Arrays.asList("erin@example.com", "1")),
                EventRows.rows(Attendees.CONTENT_URI, null, null, "attendeeEmail", "attendeeRelationship"));
    }

    @Test
    public void theOwnResponseIsSavedOnTheOwnAttendeeRow() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        long calendar = EventRows.addCalendar("Mine", "me@gmail.com", "com.google");
        long start = EventRows.today(0, 15, 0);
        long id = EventRows.addEvent(calendar, "Party", start, start + 3600000, null, "party-1");
        ContentValues v = new ContentValues();
        v.put(Events.ORGANIZER, "host@gmail.com");
        v.put(Events.GUESTS_CAN_MODIFY, 1);
        // With another organizer and attendee data present, the editor shows the response controls
        // waited for below.
        v.put(Events.HAS_ATTENDEE_DATA, 1);
        EventRows.app().getContentResolver().update(Events.CONTENT_URI, v, "_id=?", new String[] { String.valueOf(id) });
        // Host is the organizer (relationship 2) and the own address an attendee (1); both start
        // with status 1, accepted in the calendar contract.
        for (String[] a : new String[][] { { "host@gmail.com", "2" }, { "me@gmail.com", "1" } }) {
            ContentValues row = new ContentValues();
            row.put(Attendees.EVENT_ID, id);
            row.put(Attendees.ATTENDEE_EMAIL, a[0]);
            row.put(Attendees.ATTENDEE_RELATIONSHIP, Integer.parseInt(a[1]));
            row.put(Attendees.ATTENDEE_STATUS, 1);
            EventRows.app().getContentResolver().insert(Attendees.CONTENT_URI, row);
        }
        // Clicks the first child of what the long press returns, which the next line expects to
        // start the editor.
        EventRows.longPress(main, "Party", start).getChildAt(0).performClick();
        EditCalendarEventActivity editor = EventRows.startNext(main, EditCalendarEventActivity.class);
        EventRows.waitFor(() -> editor.findViewById(R.id.response_container).isShown());
        editor.findViewById(R.id.response_no).performClick();
        editor.findViewById(R.id.actionbar_done).performClick();
        // Status 2 is declined; the wait ends once the own row carries it.
        EventRows.waitFor(() -> EventRows.rows(Attendees.CONTENT_URI, "attendeeEmail=? AND attendeeStatus=2",
                new String[] { "me@gmail.com" }, "_id").size() == 1);
        // The host's row keeps status 1, so the answer touches only the own row.
        assertEquals(Arrays.asList(Arrays.asList("host@gmail.com", "1"), Arrays.asList("me@gmail.com", "2")),
                EventRows.rows(Attendees.CONTENT_URI, null, null, "attendeeEmail", "attendeeStatus"));
    }
}
