/*
 * One row of a calendar list, which may be a title row or a calendar with its account, color and
 * origin flags. compareTo orders rows by a rank taken from those flags. getAccount builds the
 * Android Account lazily from the account name and type.
 */
package net.daum.android.solcalendar.model;

import android.accounts.Account;

import net.daum.android.solcalendar.account.AccountInfo;

import org.apache.commons.lang.StringUtils;

public final class CalendarListViewModel {
  public long id;
  public String displayName;

  public String accountName;
  public String accountType;
  public int color;

  public boolean selected = false;
  public boolean isTitleRow = false;
  public boolean isHoliday = false;
  public boolean isOriginOwnLocal = false;
  public boolean isOriginOwnSync = false;

  public String extra;

  private Account account = null;

  /**
   * Own local non-holiday calendars rank 0, own local holiday calendars 1, own synced calendars 2,
   * and all others 3.
   */
  private int getPriority() {
    int priority =  isOriginOwnLocal && !isHoliday ? 0 : isOriginOwnLocal && isHoliday ? 1 : isOriginOwnSync ? 2 : 3;
    return priority;
  }

  /**
   * Lower rank sorts first: a local row (0) compared with a synced row (2) gives -1, and equal
   * ranks give 0.
   */
  public int compareTo(final CalendarListViewModel row) {
    int result = 0;

    if (row.getPriority() != this.getPriority()) {
      result = (row.getPriority() < this.getPriority()) ? 1 : (row.getPriority() > this.getPriority()) ? -1: 0;
    }

    return result;
  }

  public Account getAccount() {
    // Returns null while either account field is blank. Once built, the Account is cached, so
    // later changes to accountName or accountType do not change it.
    if (this.account == null && StringUtils.isBlank(accountName) == false && StringUtils.isBlank(accountType) == false) {
      this.account = new Account(accountName, accountType);
    }
    return this.account;
  }

  public boolean getIsSyncableAccount() {
    return AccountInfo.getIsSyncable(getAccount());
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    str.append(id).append("/");
    str.append(displayName).append("/");
    str.append(accountName).append("/");
    str.append(accountType).append("/");
    str.append(color).append("/");
    str.append(selected).append("/");
    str.append(isTitleRow).append("/");
    str.append(isHoliday).append("/");
    str.append(isOriginOwnLocal).append("/");
    str.append(isOriginOwnSync).append("/");
    str.append(extra).append("/");
    str.append(account).append("/");
    return str.toString();
  }
}
