/*
 * Imports the events of an iCalendar file into a chosen calendar in the background. doInBackground
 * reads the file as text, parses it into events and inserts each one through the content helper
 * under the target account. Each event's child components are added once its row exists. The task
 * succeeds when at least one event was inserted.
 */
package net.daum.android.solcalendar.file;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.daum.android.solcalendar.caldav.entities.CalDAVEvent;
import net.daum.android.solcalendar.sync.EventSyncContentHelper;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.FileUtils;

public class IcsFileImportAsyncTask extends BaseFileAsyncTask {
    
    private static final String TAG = "FileImportAsyncTask";

    /**
     * These codes differ from the export task's codes; here RESULT_SUCCESS is 1.
     */
    public static final int RESULT_FAIL = 0;
    public static final int RESULT_SUCCESS = 1;
    
    private EventSyncContentHelper mEventContentHelper;
    
    public IcsFileImportAsyncTask(Context context) {
        super(context);
        
        mEventContentHelper = new EventSyncContentHelper(context);
    }
    
    /***** AysncTask *****/
    @Override
    protected Integer doInBackground(FileAsyncTaskParam... params) {
        FileAsyncTaskParam file = params[0];
        int result;
        
        try {
            File data = new File(file.fileItem.getPath());
            String icsData = FileUtils.getStringFromFile(data);

            // A null read, an empty parse and a run with no inserted event all give RESULT_FAIL.
            if (icsData == null) {
                result = RESULT_FAIL;
            } else {
                ArrayList<CalDAVEvent> events = CalDAVEvent.parseIcs(icsData);
                
                if (events.size() == 0) {
                    result = RESULT_FAIL;
                } else {
                    result = RESULT_FAIL;
                    
                    int processedEventCount = 0;
                    Account account = new Account(file.targetAccountName, file.targetAccountType);
                    // The account is set on the helper before the loop so every insert runs under
                    // the target account.
                    mEventContentHelper.setAccount(account);
                    for (CalDAVEvent event : events) {
                        
                        ContentValues eventCV = new ContentValues();
                        
                        // An event that can't be written to content values is skipped without
                        // failing the import.
                        if (event.writeContentValues(eventCV) == true) {

                            eventCV.put("calendar_id", file.calendarId);
                            
                            // ics 파일 import시에는 organizer 없이 insert
                            eventCV.put("guestsCanModify", 1);
                            eventCV.putNull("organizer");
                            
                            long eventId = mEventContentHelper.insert(eventCV, file.targetAccountName, file.targetAccountType);
                            
                            // Child components need the new row's id, so they are added only when
                            // insert returns a positive id.
                            if (eventId > 0) {
                                // event 자체가 insert에 성공했을때 자식 컴포넌트들에 대한 처리를 해 주도록 한다.
                                mEventContentHelper.putChildComponents(event, eventId);
                                
                                processedEventCount++;
                            }
                        }
                    }
                       
                    // For example, three parsed events with one skipped and one insert returning 0
                    // leave a count of 1, which still gives RESULT_SUCCESS.
                    if(processedEventCount > 0) {
                        result = RESULT_SUCCESS;
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the loop and yields RESULT_FAIL; events inserted before it are
            // not removed here.
            Log.d(TAG, String.valueOf(e.getMessage()));
            DebugUtils.e(getClass().getSimpleName(), e);
            result = RESULT_FAIL;
        }
        
        return result;
    }
}
