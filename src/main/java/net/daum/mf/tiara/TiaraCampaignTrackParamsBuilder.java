package net.daum.mf.tiara;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Builds the campaign event sent for an install referrer such as "te2=spring&te3=banner&param=x".
 * te2 (campaign id) and te3 (channel) go out as te2/te3 of a "campaign" event, param as param_ex.
 */
public class TiaraCampaignTrackParamsBuilder {

    private String te2;
    private String te3;
    private String param;
    private String ruid;

    /**
     * Reads te2, te3, param and ruid from the referrer query string; other keys are ignored.
     */
    public void resolveRefererParameters(String referrer) {
        if (referrer == null) {
            return;
        }
        for (String pair : referrer.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = decode(pair.substring(eq + 1));
            if ("te2".equals(key)) {
                te2 = value;
            } else if ("te3".equals(key)) {
                te3 = value;
            } else if ("param".equals(key)) {
                param = value;
            } else if ("ruid".equals(key)) {
                ruid = value;
            }
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        } catch (IllegalArgumentException e) {
            // A stray '%' leaves the value as it came.
            return value;
        }
    }

    /**
     * Returns "" when the referrer carried no campaign values. Throws IllegalArgumentException
     * when the app name is not known yet.
     */
    public String build() throws IllegalArgumentException {
        if (TiaraParams.isEmptyString(te2) && TiaraParams.isEmptyString(te3) && TiaraParams.isEmptyString(param)) {
            return "";
        }
        return TiaraEventTrackParamsBuilder.createTiaraEventBuilder(TiaraManager.getInstance().getAppName(),
                Tiara.TIARA_CAMPAIGN_TE1, te2, te3, null, null, param).buildEventUrl();
    }

    public String getTe2() {
        return te2;
    }

    public String getTe3() {
        return te3;
    }

    public String getParam() {
        return param;
    }

    public String getRuid() {
        return ruid;
    }
}
