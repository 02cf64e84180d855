/*
 * Builds the rows of an agenda list from events. setEvent copies each event onto every Julian day
 * from its startDay to its endDay that falls inside the firstTime to lastTime window. It adds each
 * copy to a caller-owned SparseArray keyed by Julian day and then sorts each day's list.
 * makeAgendaModel flattens that map in ascending day order, giving each day a header row with no
 * event followed by one row per event with first and last flags, so setEvent must fill the map
 * first.
 */
package net.daum.android.solcalendar.model;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.SparseArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.LunarUtils;
import net.daum.android.solcalendar.util.TimeUtils;

public class AgendaModel {
  public boolean today;
  public boolean first;
  public boolean last;

  /**
   * Stays -1 when the no-argument constructor is used.
   */
  public int julianDay = -1;
  public AbstractEventModel event;
  public String luna;

  /**
   * A per-instance monitor, so it only serializes setEvent calls made on the same AgendaModel,
   * even when several instances share one map.
   */
  private Object lock = new Object();
  public AgendaModel(){

  }

  public AgendaModel(int julianDay, AbstractEventModel event, boolean today, boolean first, boolean last, String luna) {
    super();
    this.julianDay = julianDay;
    this.event = event;
    this.today = today;
    this.first = first;
    this.last = last;
    this.luna = luna;
  }

  public String toString(){
    String str;
    if(event != null) {
      str = "[ id="+ event.id + ", title=" + event.title;
    } else {
      str = "title"+"-------------";
    }
    return str;
  }

  /**
   * 일일 멤버변수에 관련 객체를 생성한다.
   * @param context
   * @param eventMap 날짜별 일정 맵
   * @param firstTime 첫번째날 시간
   * @param lastTime 마지막 날 시간
   * @param events 일정 목록
   */
  public SparseArray<List<AbstractEventModel>> setEvent(Context context, SparseArray<List<AbstractEventModel>> eventMap, Time firstTime, Time lastTime, List<AbstractEventModel> events) {
    // A null list returns null instead of the map. The map is filled in place and returned, and a
    // second call with the same map appends every event-day copy again.
    if(events == null) {
      return null;
    }

    // The window is inclusive at both ends, and each bound is converted with its own Time's UTC
    // offset.
    int startJulianDay = Time.getJulianDay(firstTime.toMillis(false), firstTime.gmtoff);
    int endJulianDay   = Time.getJulianDay(lastTime.toMillis(false), lastTime.gmtoff);

    try {
      synchronized (lock) {
        for (AbstractEventModel event : events) {
          Time currentTime = new Time(TimeUtils.getTimeZone(context));
          // A span of 0 is a single day; startDay 100 and endDay 102 visit days 100, 101 and 102.
          // A negative span adds nothing for the event.
          int spanDay = event.endDay - event.startDay;

          for (int i = 0; i <= spanDay; i++) {
            int julianDay = event.startDay + i;
            currentTime.setJulianDay(julianDay);

            // 소트 바탕화면, 다이얼로그, 위젯까지 다 한번에 보이니 불필요한 부분은 처리하지말자.
            if (julianDay < startJulianDay || julianDay > endJulianDay) {
              continue;
            }
            List<AbstractEventModel> dayEvents = eventMap.get(julianDay);

            if (dayEvents == null) {
              dayEvents = new ArrayList<AbstractEventModel>();
              eventMap.put(julianDay, dayEvents);
            }

            // Each day gets its own clone, so changing allDay or startMillis for one day leaves
            // the source event and the other days alone. When makeAllDayByNotStartTimeAndEndTime
            // is true for this day the copy is marked all-day; otherwise its start becomes the
            // Calendar TimeUtils computes for this day.
            boolean isAllDay = TimeUtils.makeAllDayByNotStartTimeAndEndTime(context, event.startMillis, event.endMillis, currentTime.toMillis(false));
            AbstractEventModel tmp = event.clone();

            if (isAllDay) {
              tmp.allDay = isAllDay;
            } else {
              Calendar convertedStartCalIfNotToday = TimeUtils.getConvertedStartTimeWhenNotToday(context, event.startMillis, event.endMillis, currentTime.toMillis(false));
              tmp.startMillis = convertedStartCalIfNotToday.getTimeInMillis();
            }
            dayEvents.add(tmp);
          } // for - day
        }// for - event

        {
          // Runs once after all events are added and sorts every day in the map, including days
          // filled by earlier calls.
          for (int i = 0, len = eventMap.size(); i < len; i++) {
            int julialDay = eventMap.keyAt(i);
            List<AbstractEventModel> list = eventMap.get(julialDay);
            Collections.sort(list, myComparator);
          }
        }
      }
    } catch (Exception ex) {
      // Exceptions are logged and the map is returned as far as it got, so some days may be
      // unsorted.
      DebugUtils.e(AgendaModel.class.getSimpleName(), ex.getCause(), ex.getMessage());
    }
    return eventMap;
  }

  /**
   * Same steps as the Context version but with an explicit zone ID, no lock and no catch, so
   * exceptions reach the caller.
   */
  public SparseArray<List<AbstractEventModel>> setEvent(String timeZone, SparseArray<List<AbstractEventModel>> eventMap, Time firstTime, Time lastTime, List<AbstractEventModel> events) {
    if(events == null) {
      return null;
    }

    int startJulianDay = Time.getJulianDay(firstTime.toMillis(false), firstTime.gmtoff);
    int endJulianDay   = Time.getJulianDay(lastTime.toMillis(false), lastTime.gmtoff);

    for(AbstractEventModel event : events) {
      Time currentTime = new Time(timeZone);
      int spanDay = event.endDay - event.startDay;

      for(int i=0; i<=spanDay; i++) {
        int julianDay = event.startDay + i;
        currentTime.setJulianDay(julianDay);

        // 소트 바탕화면, 다이얼로그, 위젯까지 다 한번에 보이니 불필요한 부분은 처리하지말자.
        if(julianDay < startJulianDay || julianDay > endJulianDay){
          continue;
        }

        List<AbstractEventModel> dayEvents = eventMap.get(julianDay);
        if (dayEvents == null) {
          dayEvents = new ArrayList<AbstractEventModel>();
          eventMap.put(julianDay, dayEvents);
        }

        boolean isAllDay = TimeUtils.makeAllDayByNotStartTimeAndEndTime(timeZone, event.startMillis, event.endMillis, currentTime.toMillis(false));
        AbstractEventModel tmp = event.clone();
        if(isAllDay) {
          tmp.allDay = isAllDay;
        } else {
          Calendar convertedStartCalIfNotToday = TimeUtils.getConvertedStartTimeWhenNotToday(timeZone, event.startMillis, event.endMillis, currentTime.toMillis(false));
          tmp.startMillis = convertedStartCalIfNotToday.getTimeInMillis();
        }
        dayEvents.add(tmp);
      }// for
    }

    {
      for(int i=0, len = eventMap.size(); i<len; i++) {
        int julialDay = eventMap.keyAt(i);
        List<AbstractEventModel> list = eventMap.get(julialDay);
        Collections.sort(list, myComparator);
      }
    }
    return eventMap;
  }

  /**
   * sparseArray 구조의 멤버변수를 array list로 만들어서 리턴한다.
   * @param todayTime 오늘 시간
   * @param mEventMap
   * @param firstTime 첫번째날 시간
   */
  public ArrayList<AgendaModel> makeAgendaModel(Context context, Time todayTime, SparseArray<List<AbstractEventModel>> mEventMap, 
      float lunarOffset,  Time firstTime) {
    // Returns an empty list, never null, when the map is null.
    ArrayList<AgendaModel> agendas = new ArrayList<AgendaModel>();

    if(mEventMap == null){
      return agendas;
    }

    for(int i=0, len = mEventMap.size(); i<len; i++) {
      int julialDay  = mEventMap.keyAt(i);
      List<AbstractEventModel> list = mEventMap.get(julialDay);
      Time time = new Time(TimeUtils.getTimeZone(context));
      time.setJulianDay(julialDay);

      boolean today = false;
      // A day counts as today only when year, month and day of month all match todayTime.
      if(todayTime.year == time.year && todayTime.month == time.month && todayTime.monthDay == time.monthDay){
        today = true;
      }

      String lunaText = null;
      // A negative lunarOffset turns lunar text off; zero or more asks LunarUtils for the day's
      // label.
      if (lunarOffset >= 0f) {
        lunaText = LunarUtils.toString(time, lunarOffset, context.getResources());
      }

      // The header row has a null event and false first and last flags.
      AgendaModel dateModel = new AgendaModel(julialDay, null, today, false, false, lunaText);
      agendas.add(dateModel);

      // j starts at 1, so the first event gets first=true and the one at position list.size() gets
      // last=true; a day with one event sets both.
      int j=1;

      for(AbstractEventModel e : list) {
        DebugUtils.i("AppWidgetAgendaService", "model ={"+ DateFormat.format("yyyy-MM-dd hh:mm", e.getStartTimeWithTimezone(context).getTimeInMillis())+"}");
        AgendaModel model = new AgendaModel(julialDay, e, today, j==1?true:false, j==list.size()?true:false, null);
        agendas.add(model);
        j++;
      }
    }

    return agendas;
  }

  /**
   * Mirrors the Context version with a given zone ID, but never produces lunar text.
   */
  public ArrayList<AgendaModel> makeAgendaModel(String timeZone, Time todayTime, SparseArray<List<AbstractEventModel>> mEventMap, 
      float lunarOffset,  Time firstTime) {
    ArrayList<AgendaModel> agendas = new ArrayList<AgendaModel>();

    if(mEventMap == null){
      return agendas;
    }

    for(int i=0, len = mEventMap.size(); i<len; i++) {
      int julialDay  = mEventMap.keyAt(i);
      List<AbstractEventModel> list = mEventMap.get(julialDay);
      Time time = new Time(timeZone);
      time.setJulianDay(julialDay);

      boolean today = false;
      if(todayTime.year == time.year && todayTime.month == time.month && todayTime.monthDay == time.monthDay){
        today = true;
      }

      String lunaText = null;

      AgendaModel dateModel = new AgendaModel(julialDay, null, today, false, false, lunaText);
      agendas.add(dateModel);

      int j=1;

      for(AbstractEventModel e : list) {
        AgendaModel model = new AgendaModel(julialDay, e, today, j==1?true:false, j==list.size()?true:false, null);
        agendas.add(model);
        j++;
      }
    }

    return agendas;
  }

  /**
   * All-day events sort before timed ones and keep their relative order, because they compare
   * equal and Collections.sort is stable. Two timed events are ordered by the collator's
   * comparison of their startMillis written as decimal text.
   */
  private final Comparator<AbstractEventModel> myComparator = new Comparator<AbstractEventModel>() {
    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(AbstractEventModel object1, AbstractEventModel object2) {
      if (object1.allDay && object2.allDay) {
        return 0;
      } else if (object1.allDay) {
        return -1;
      } else if (object2.allDay) {
        return 1;
      } else {
        return collator.compare(String.valueOf(object1.startMillis), String.valueOf(object2.startMillis));
      }
    }
  };
}
