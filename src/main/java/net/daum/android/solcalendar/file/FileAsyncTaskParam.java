/*
 * Input for the file tasks: a calendar id, which is -1 when unset, plus the source file and target
 * account that the import task reads.
 */
package net.daum.android.solcalendar.file;

public class FileAsyncTaskParam {
    public FileItem fileItem = null;
    public long calendarId = -1;
    public String targetAccountName = null;
    public String targetAccountType = null;
    
    public FileAsyncTaskParam(long calId) {
        calendarId = calId;
    }
    
    public FileAsyncTaskParam(FileItem item, long calId, String accountName, String accountType) {
        fileItem = item;
        calendarId = calId;
        targetAccountName = accountName;
        targetAccountType = accountType;
    }

}
