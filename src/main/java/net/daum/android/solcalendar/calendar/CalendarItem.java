package net.daum.android.solcalendar.calendar;

/**
 * A task: a component with an optional start (due) and end time, a note, a place and a done state.
 */
public interface CalendarItem extends Component {
    long getStartTime();

    long getEndTime();

    boolean hasStartTime();

    boolean hasEndTime();

    String getNote();

    String getLocation();

    boolean isCompleted();
}
