/*
 * Plain data holder for one event: start and end hours and minutes, cell counts and steps, text,
 * color, two pairs of start and end instants and a link to the source AbstractEventModel. visible
 * starts as true.
 */
package net.daum.android.solcalendar.model;

public class DailyEventModel {
  public long id;
  public String title;
  public int startHour;
  public int startMin;
  
  public int endHour;
  public int endMin;
  
  public int cellCount;
  public int cellStep;
  public int cellEndStep;
  public int imgType;
  
  public String location;
  public String description;  
  public boolean allDay;
  
  public int color;
  public long rootId;
  
  public long startMillis;
  public long endMillis;

  public boolean visible = true;

  public long startMillisWithTimezone;
  public long endMillisWithTimezone;

  public AbstractEventModel model;

  /**
   * The output leaves out title, color, allDay and the instants.
   */
  public String toString(){
    String str = "[ id="+ id
      +", starttime=" + startHour
      +", startmin=" + startMin
      +", endtime=" + endHour
      +", endMin=" + endMin
      +", cellCount=" + cellCount
      +", cellStep=" + cellStep
      +", cellEndStep=" + cellEndStep
      +", location=" + location
      +", description=" + description;
    return str;
  }
}
