package net.daum.android.solcalendar.settings;

/**
 * Restarts the settings activity when the dialog is dismissed with a positive result.
 */
class RestartOnDismissListener implements CustomListDialogPreference.OnDismissListener {
    
    final SettingPreferenceActivity settingActivity;
    
    RestartOnDismissListener(SettingPreferenceActivity settingPreferenceActivity) {
        settingActivity = settingPreferenceActivity;
    }
    
    @Override
    public void onDismiss(int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE. The activity finishes, then relaunches with its
        // own intent to rebuild the screen.
        if(which == -1) {
            settingActivity.finish();
            settingActivity.startActivity(settingActivity.getIntent());
        }
    }
}
