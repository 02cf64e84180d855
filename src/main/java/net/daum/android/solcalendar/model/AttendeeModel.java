/*
 * One event attendee shown as a checkable list item. Identity is the email alone: equals and
 * hashCode ignore name, status and the flags, so two entries with the same email match and two
 * null emails count as equal. createBubble wraps the attendee in a Bubble for display.
 */
package net.daum.android.solcalendar.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.Serializable;

import net.daum.android.solcalendar.view.widget.Bubble;

public class AttendeeModel implements Serializable, Cloneable, CheckModel {
  public long id;
  public String name;
  public String email;
  public int status;
  public String identity;
  public String idNamespace;
  public boolean isContactList = true;
  public boolean isMine = false;              // 본인 여부
  public boolean isSelected; // 체크박스 선택여부

  public AttendeeModel(String name, String email) {
    this.name = name;
    this.email = email;
  }

  /**
   * Copies only the identity fields; isContactList, isMine and isSelected keep their defaults of
   * true, false and false.
   */
  public AttendeeModel(AttendeeModel another) {
    this.id = another.id;
    this.name = another.name;
    this.email = another.email;
    this.status = another.status;
    this.identity = another.identity;
    this.idNamespace = another.idNamespace;
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj ||
    (obj instanceof AttendeeModel && TextUtils.equals(email, ((AttendeeModel) obj).email));
  }

  @Override
  public int hashCode() {
    return email == null ? 0 : email.hashCode();
  }

  @Override
  public String getDisplayName() {
    // Falls back to the email when name is null or empty.
    return TextUtils.isEmpty(name) ? email : name;
  }

  @Override
  public String getSecondName() {
    return email;
  }

  @Override
  public boolean isSelected() {
    return isSelected;
  }

  @Override
  public void setSelected(boolean isSelected) {
    this.isSelected = isSelected;
  }

  public Bubble createBubble(Context context, boolean validCheck) {
    Bubble bubble = new Bubble(context);
    bubble.setValidCheck(validCheck);
    bubble.setItem(this);
    return bubble;
  }

  public boolean validateEmail() {
    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }
}
