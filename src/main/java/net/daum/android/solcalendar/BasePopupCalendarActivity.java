/*
 * Saves the result code and intent given to setActivityResult, so finish can start
 * CalendarActivity with an intent built from them before closing. That relaunch happens only when
 * hasRunningTask is true and a result intent was set. hasRunningTask looks at the top running task
 * and is true when this class is its base activity or it holds fewer than two activities.
 */
package net.daum.android.solcalendar;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

import net.daum.android.solcalendar.app.BaseCalendarActivity;

public class BasePopupCalendarActivity extends BaseCalendarActivity {
    int mResultCode;
    Intent mResultIntent;

    /**
     * Callers must use this instead of plain setResult, because finish reads the saved fields;
     * plain setResult leaves mResultIntent null and skips the relaunch.
     */
    public void setActivityResult(int resultCode, Intent intent) {
        mResultCode = resultCode;
        mResultIntent = intent;
        setResult(resultCode, intent);
    }
    
    @Override
    public void finish() {        
        if(hasRunningTask() == true && mResultIntent != null) {    
            Intent intent = CalendarActivity.newLaunchIntentForActivityResult(this, mResultCode, mResultIntent);
            startActivity(intent);
        }
        
        super.finish();
    }
    
    boolean hasRunningTask() {
        ActivityManager am = (ActivityManager)getSystemService(Activity.ACTIVITY_SERVICE);
        // A limit of one returns at most the top task, which is all the check below looks at.
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
        
        if(task.size() > 0) {          
            ComponentName baseActivity = task.get(0).baseActivity;
            int activitySize = task.get(0).numActivities;
            
            String className = baseActivity.getClassName();
            
            if(getClass().getName().equals(className) == true || activitySize < 2) {
                return true;
            }
        }
        
        return false;
    }
}
