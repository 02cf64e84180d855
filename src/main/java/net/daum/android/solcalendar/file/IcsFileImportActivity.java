/*
 * Screen for opening a calendar file. It takes the file URI from the launching intent and, for a
 * local .ics or .vcs file, asks the user which calendar to import into and then runs the import
 * task. No URI, a rejected file, a cancelled dialog and a finished import all end in
 * startCalendar, which closes this screen and opens the main calendar in a fresh task. The import
 * result is shown as a toast before that happens.
 */
package net.daum.android.solcalendar.file;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.view.widget.CalendarSelectListDialog;

public class IcsFileImportActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Uri uri = getIntent().getData();
        // Clears the data on the intent, so later reads of getIntent() no longer see the file.
        getIntent().setData(null);
        
        if (uri == null) {
            startCalendar();
            
        } else {
            boolean result = false;
            // Any exception counts as a failed start and falls back to the calendar screen.
            try {
                result = startImportIcs(uri);
            } catch (Exception e) {
                DebugUtils.e(getClass().getSimpleName(), e);
            }
            
            if(result == false) {
                startCalendar();
            }
        }
    }
    
    private void startCalendar() {
        finish();
        
        Intent i = CalendarActivity.newLaunchIntent(IcsFileImportActivity.this, 1);
        // CLEAR_TASK with NEW_TASK clears the target task before the calendar starts, and
        // TASK_ON_HOME puts Home behind it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(i);
    }
    
    private boolean startImportIcs(Uri uri) {
        boolean result = false;
        
        String scheme = uri.getScheme();
        
        File file = new File(uri.getPath());
        String name = file.getName().toLowerCase();
        
        String extension = null;
        try {
            // getFileExtensionFromUrl works on URL text, so the plain name is percent-encoded
            // first.
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name));
        } catch (Exception e) {
            return false;
        }
        
        // file 스킴의 ics, vcs 파일만 임포트
        boolean isSuccess = ("file".equals(scheme) && 
            ("ics".equals(extension.toLowerCase()) || "vcs".equals(extension.toLowerCase())));
            
            if (isSuccess) {
                
                FileItem fileItem = new FileItem(file.getName(), file.getAbsolutePath());
                
                // The task is created now but only executed once a calendar is chosen, so its
                // listener is set before it runs.
                final IcsFileImportAsyncTask task = new IcsFileImportAsyncTask(IcsFileImportActivity.this);
                task.setProgressMessage(R.string.ics_import_pending).setOnExecuteListener(
                        new BaseFileAsyncTask.OnExecuteListener() {
                            @Override
                            public void onPostExecute(int result, File file) {
                                // Compares against the import task's own RESULT_SUCCESS, which is
                                // 1. The toast uses the application context, which outlives this
                                // activity because startCalendar finishes it right after.
                                Toast.makeText(getApplicationContext(),
                                        result == IcsFileImportAsyncTask.RESULT_SUCCESS ? R.string.ics_import_ok
                                                : R.string.ics_import_fail, Toast.LENGTH_LONG).show();
                                startCalendar();
                            }
                        });
                
                final FileItem targetFile = fileItem;
                
                CalendarSelectListDialog dialog = CalendarSelectListDialog.getInstance(IcsFileImportActivity.this);
                dialog.setTitle(getString(R.string.preference_data_btn_label_load))
                    .setOnSelectListener(new CalendarSelectListDialog.OnSelectListener() {
                        @Override
                        public void onSelectComplete(CalendarModel calendarModel, Bundle...args) {
                            if (calendarModel != null) {
                                // The chosen calendar's id and account become the import target.
                                task.execute(new FileAsyncTaskParam(targetFile, calendarModel.id, calendarModel.accountName, calendarModel.accountType));
                            }
                        }
                        @Override
                        public void onCancel() {
                            startCalendar();
                        }
                    });
                dialog.show();
                // True means the flow continues in the dialog, so onCreate does not open the
                // calendar yet.
                result = true;
            }
        
        return result;
    }
    
}
