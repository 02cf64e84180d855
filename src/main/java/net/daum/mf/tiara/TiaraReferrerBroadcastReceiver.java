/*
 * Handles install-referrer broadcasts. When the referrer has at least two non-blank characters, it
 * initializes tracking with a lifecycle beacon and sends a campaign beacon. It then stores te2 and
 * te3 where TiaraManager reads cid and ch, and passes any extra param to onReceiveCampaignParam.
 */
package net.daum.mf.tiara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TiaraReferrerBroadcastReceiver extends BroadcastReceiver {

    private static final Log log = LogFactory.getLog(TiaraReferrerBroadcastReceiver.class);
    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrerString = intent.getStringExtra( "referrer" );
        String strAction = intent.getAction();
        // Requires the action to match and the trimmed referrer to be at least two characters
        // long.
        if (ACTION_INSTALL_REFERRER.equals(strAction) && !TextUtils.isEmpty(referrerString) && TextUtils.getTrimmedLength(referrerString) >= 2) {
            // Runs first so the event handler and application context exist before the campaign
            // beacon and preference access below.
            TiaraManager.getInstance().initializeTiara(context, true);
            TiaraCampaignTrackParamsBuilder campaignParamsBuilder = new TiaraCampaignTrackParamsBuilder();
        
            campaignParamsBuilder.resolveRefererParameters(referrerString);
            
            //tiara 서버로 전송
            TiaraManager.getInstance().trackCompaignEvent(campaignParamsBuilder);
            
            String param = campaignParamsBuilder.getParam();
            String te2 = campaignParamsBuilder.getTe2();
            String te3 = campaignParamsBuilder.getTe3();
           
            // Only non-empty values are written, so a previously stored value survives a referrer
            // that lacks it.
            if (!TextUtils.isEmpty(te2) || !TextUtils.isEmpty(te3)) {
                SharedPreferences preference = TiaraManager.getInstance().getApplicationContext().getSharedPreferences("net.daum.android.tiara", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = preference.edit();
                if (!TextUtils.isEmpty(te2)) {
                    edit.putString("net.daum.android.tiara.campaign.te2", te2);
                }
                if (!TextUtils.isEmpty(te3)) {
                    edit.putString("net.daum.android.tiara.campaign.te3", te3);
                }
                edit.commit();
            }
            
            if (!TextUtils.isEmpty(param)) {
                onReceiveCampaignParam(context, intent, param);
            }
            
        }
        
    }

    /**
     * Hook for subclasses; it is called only when the parsed param is non-empty and does nothing
     * here.
     */
    public void onReceiveCampaignParam(Context context, Intent intent, String param){
        //do nothing
    }
}
