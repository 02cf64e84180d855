/*
 * Hosts the sticker picker and carries its result. A launch intent holds the currently chosen
 * sticker id, and onCreate hands it to a StickerPickerFragment in the main pane. The fragment
 * later calls returnSticker to send the pick back as an OK result, which callers read with
 * getStickerCodeFromResult. Each resume logs a page view, and finishing slides the screen out to
 * the right.
 */
package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import net.daum.android.solcalendar.app.BaseCalendarActivity;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class StickerPickerActivity extends BaseCalendarActivity {

    private static final String PARAM_STICKER_ID = "_id";
    private static final String RESULT_DATA_STICKER_ID = "result_sticker";

    Fragment mFragment;

    public static Intent newLaunchIntent(Context context, String id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, StickerPickerActivity.class);
        // CLEAR_TOP removes any activities above an existing instance of this picker, and
        // SINGLE_TOP makes that existing instance receive the intent instead of a new one being
        // created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PARAM_STICKER_ID, id);
        return intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_layout);

        // The id stays null when there is no intent or no extra, and it is passed on to the
        // fragment as null.
        String id = null;
        
        Intent data = getIntent();
        if(data != null) {
            id = data.getStringExtra(PARAM_STICKER_ID);
        }
        
        mFragment = StickerPickerFragment.newInstance(id);

        // replace swaps out whatever fragment already sits in main_pane, including one restored
        // after recreation. commitAllowingStateLoss keeps the commit from throwing if the state
        // has already been saved.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.main_pane, mFragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Tracking is initialized on every resume, before the page event is sent.
        TiaraManager.getInstance().initializeEventTrack(this, "SolCalendar");
        
        TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createPageParamBuilder(
                "SolCalendar", "main", "sticker_picker", getPageUniqueId(), null);
        TiaraManager.getInstance().trackEvent(builder);
    }
    
    public void returnSticker(String sticker) {
        Intent data = new Intent();
        data.putExtra(RESULT_DATA_STICKER_ID, sticker);

        setResult(Activity.RESULT_OK, data);
        
        finish();
    }
    
    /**
     * Only an OK result carries this Intent; the cancel path sets no data, so this must not be
     * called with a null Intent. It returns null when the extra is absent.
     */
    public static String getStickerCodeFromResult(Intent data) {
        return data.getStringExtra(RESULT_DATA_STICKER_ID);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so that it sets the closing transition: the screen below
        // holds still while this one slides out right.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }
}
