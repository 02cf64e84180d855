/*
 * The contract for list items that show a name and secondary text and can be checked.
 */
package net.daum.android.solcalendar.model;

public interface CheckModel {

  /**
   * 항목명을 반환한다.
   * @return 항목명
   */
  public abstract String getDisplayName();

  public abstract String getSecondName();

  public abstract boolean isSelected();

  public abstract void setSelected(boolean isSelected);
}
