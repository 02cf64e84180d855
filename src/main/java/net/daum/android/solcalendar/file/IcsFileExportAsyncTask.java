/*
 * Exports every event of one calendar to a new .ics file in the download folder, in the
 * background. doInBackground names the file, and buildFile loads the calendar's events through the
 * content helper, turns them into iCalendar text and writes them out. On success a notification
 * offers to send the file. The file kept in mBuitFile is passed to the listener together with one
 * of the three result codes below.
 */
package net.daum.android.solcalendar.file;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.caldav.entities.CalDAVEvent;
import net.daum.android.solcalendar.sync.EventSyncContentHelper;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.FileUtils;
import net.fortuna.ical4j.model.component.VEvent;

public class IcsFileExportAsyncTask extends BaseFileAsyncTask {
    private static final String TAG = "IcsFileExportAsyncTask";

    /**
     * These codes differ from the import task's codes, so callers must compare against this
     * class's constants.
     */
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_FAIL_DONT_EXIST = 2;
    public static final int RESULT_SUCCESS = 3;
    
    protected EventSyncContentHelper mEventContentHelper;
    protected File mBuitFile = null; 
    
    public IcsFileExportAsyncTask(Context context) {
        super(context);
        mEventContentHelper = new EventSyncContentHelper(context);
    }

    /**
     * Set in doInBackground before writing, so when the result is not success it may name a file
     * that was never fully written.
     */
    public File getBuiltFile() {
        return mBuitFile;
    }
    
    /**
     * calendarId를 통해 해당 calendar를 조회해서 event들을 읽어 포멧에 맞춰 저장한다.
     */
    final protected int buildFile(long calendarId, File file) {
        // Stays RESULT_FAIL for a negative calendar id, a null file or any exception. Zero events
        // gives RESULT_FAIL_DONT_EXIST and leaves the file untouched.
        int result = RESULT_FAIL;

        if (calendarId >= 0) {
            try {
                ArrayList<VEvent> events = mEventContentHelper.createVEventsInCalendarFromContentProvider(calendarId);
                
                if (events.size() == 0) {
                    result = RESULT_FAIL_DONT_EXIST;

                } else {
                    String text = CalDAVEvent.buildIcsString(events);    
                    
                    if(file != null) {
                        // createNewFile returns false if the file already exists, and
                        // FileOutputStream then truncates it.
                        file.createNewFile();

                        // getBytes encodes with the platform default charset.
                        byte[] data = text.getBytes();
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            fos.write(data);
                        } finally {
                            // Closing in finally releases the stream even when write throws; that
                            // exception then reaches the outer catch.
                            fos.close();
                        }
                        result = RESULT_SUCCESS;
                    }
                    
                }
            } catch (Exception e) {
                DebugUtils.e(getClass().getSimpleName(), e);
            }
        }

        return result;
    }

    
    /***** AysncTask *****/

    @Override
    protected Integer doInBackground(FileAsyncTaskParam... params) {
        FileAsyncTaskParam file = params[0];
        int result = RESULT_FAIL;
        
        try {
            // The name is a fixed prefix, the calendar id and the current millis, so calendar id 5
            // gives prefix_5_<millis>.ics and repeated exports of one calendar get distinct names.
            String name = "daumcalendar_" + String.valueOf(file.calendarId) + "_" + System.currentTimeMillis() + ".ics";
            
            mBuitFile = new File(FileUtils.getDownloadFolder() + File.separator + name);
            
            result = buildFile(file.calendarId, mBuitFile);
            
            if(result == RESULT_SUCCESS) { 
                downloadNotification(Uri.fromFile(mBuitFile));
            }
        } catch (Exception e) {
            DebugUtils.e(getClass().getSimpleName(), e);
            result = RESULT_FAIL;
        }

        return result;
    }


    @Override
    protected void performPostExecute(int result) {
        if(mListener != null)
            mListener.onPostExecute(result, mBuitFile);
    }
    
    /**
     * download 완료 알림
     * 
     * @param savedFileUri
     */
    private void downloadNotification(Uri savedFileUri) {

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification noti = new Notification(R.drawable.icon, mContext.getString(R.string.ics_export),
                System.currentTimeMillis());
        // Tapping the notification fires ACTION_SEND with the file as the stream and the
        // text/calendar type, so the user can pass it to another app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.ics_export));

        intent.putExtra(Intent.EXTRA_STREAM, savedFileUri);
        intent.setType("text/calendar");

        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        noti.setLatestEventInfo(mContext, mContext.getString(R.string.ics_export),
                mContext.getString(R.string.ics_export_ok), pIntent);

        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        // The id is fixed, so a newer export notification replaces the previous one;
        // FLAG_AUTO_CANCEL removes it once tapped.
        nm.notify(11, noti);
    }

}
