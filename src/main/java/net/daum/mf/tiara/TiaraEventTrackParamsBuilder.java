/*
 * Assembles GET URLs for an analytics tracking server in three shapes: a click URL, a custom-event
 * URL and a page-view URL. Callers fill this mutable builder through chained setters or one of the
 * static factories, which also fix eventType, and build() then dispatches on eventType to the
 * matching builder method. Each builder method first runs its own validation, which throws
 * IllegalArgumentException for a missing required field. It then appends UTF-8 URLEncoder-encoded
 * query parameters, campaign values and device and app values read from the TiaraManager and
 * MobileLibrary singletons. Failures during assembly are logged and yield an empty string, and the
 * click and page builders store a generated timestamp back into the builder, so reusing it resends
 * that timestamp.
 */
package net.daum.mf.tiara;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.daum.mf.MobileLibrary;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Nothing is validated when a setter runs; each setter returns this so calls chain, and checks
 * happen only inside the build methods.
 */
public class TiaraEventTrackParamsBuilder {

	/**
	 * Receives the exceptions caught while a URL is being assembled, which are otherwise
	 * swallowed.
	 */
	private static final Log log = LogFactory.getLog(TiaraEventTrackParamsBuilder.class);

	private static final String APP_EVENT_PAGE_URL = "http://%s.m.app/";

	/**
	 * Endpoint shared by click and custom-event URLs; only their query strings differ.
	 */
	private static final String TIARA_CLICK_EVENT_URL = "http://click.tiara.daum.net/queen/touch";

	/**
	 * Endpoint used only by buildPageEventUrl.
	 */
	private static final String TIARA_PAGE_VIEW_URL = "http://track.tiara.daum.net/queen/footsteps";

	/**
	 * Values that build() dispatches on; the factories pass the literals 0, 1 and 2, which match
	 * these. Any other eventType makes build() return an empty string.
	 */
	public static final int EVEN_TYPE_CLICK = 0;
	public static final int EVENT_TYPE_EVENT = 1;
	public static final int EVENT_TYPE_PAGE = 2;

	/**
	 * Sentinel for an unset click coordinate; pos is sent only when both coordinates differ from
	 * it, so a real coordinate of -1 cannot be reported.
	 */
	private static final int INVALID_CLICK_POS = -1;
	/**
	 * Sentinel meaning no timestamp was given; the click and page builders replace it with
	 * System.currentTimeMillis().
	 */
	private static final long INVALID_TIME_STAMPE = -1;

	private String appName;
	private String sections;
	/**
	 * Sent in no URL; checkParamsValidation overwrites this and viewName with pageName.
	 */
	@Deprecated
	private String activityName;
	@Deprecated
	private String viewName;
	private String pageName;
	/**
	 * Sent only in click URLs; click validation rejects null but accepts an empty string, which is
	 * sent as an empty dpath value.
	 */
	private String dpath;
	/**
	 * Must be positive for click and page URLs, so the default of 0 fails their validation.
	 */
	private long pageUniqueId;
	private long currentTimeStamp = INVALID_TIME_STAMPE;
	private String clickUrl;
	private String cno;
	private String copy;
	private String imgUrl;
	private int clickPosX = INVALID_CLICK_POS;
	private int clickPosY = INVALID_CLICK_POS;
	private String extra;
	private String query;
	/**
	 * Defaults to the click type, so a builder from the no-argument createBuilder builds click
	 * URLs unless this is changed.
	 */
	private int eventType = EVEN_TYPE_CLICK;
	/**
	 * Sent as te1 to te5 by buildEventUrl, where only te1 is required.
	 */
	private String tiaraEvent1;
	private String tiaraEvent2;
	private String tiaraEvent3;
	private String tiaraEvent4;
	private String tiaraEvent5;
	/**
	 * Empty means no prefix; otherwise it is sent before sections, joined with '|', in click and
	 * page URLs.
	 */
	private String prefixSectionName = "";

	public String getAppName() {
		return appName;
	}

	public String getPrefixSectionName() {
		return prefixSectionName;
	}

	public TiaraEventTrackParamsBuilder setPrefixSectionName(String prefixSectionName) {
		this.prefixSectionName = prefixSectionName;
		return this;
	}

	public TiaraEventTrackParamsBuilder setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	@Deprecated
	public String getActivityName() {
		return activityName;
	}

	@Deprecated
	public TiaraEventTrackParamsBuilder setActivityName(String activityName) {
		this.activityName = activityName;
		return this;
	}

	@Deprecated
	public String getViewName() {
		return viewName;
	}

	@Deprecated
	public TiaraEventTrackParamsBuilder setViewName(String viewName) {
		this.viewName = viewName;
		return this;
	}

	public String getPageName() {
		return pageName;
	}

	public TiaraEventTrackParamsBuilder setPageName(String pageName) {
		this.pageName = pageName;
		return this;
	}

	public String getSections() {
		return sections;
	}

	public TiaraEventTrackParamsBuilder setSections(String sections) {
		this.sections = sections;
		return this;
	}

	public String getDpath() {
		return dpath;
	}

	public TiaraEventTrackParamsBuilder setDpath(String dpath) {
		this.dpath = dpath;
		return this;
	}

	public long getPageUniqueId() {
		return pageUniqueId;
	}

	public TiaraEventTrackParamsBuilder setPageUniqueId(long pageUniqueId) {
		this.pageUniqueId = pageUniqueId;
		return this;
	}

	public long getCurrentTimeStamp() {
		return currentTimeStamp;
	}

	public TiaraEventTrackParamsBuilder setCurrentTimeStamp(long currentTimeStamp) {
		this.currentTimeStamp = currentTimeStamp;
		return this;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public TiaraEventTrackParamsBuilder setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
		return this;
	}

	public String getCno() {
		return cno;
	}

	public TiaraEventTrackParamsBuilder setCno(String cno) {
		this.cno = cno;
		return this;
	}

	public String getCopy() {
		return copy;
	}

	public TiaraEventTrackParamsBuilder setCopy(String copy) {
		this.copy = copy;
		return this;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public TiaraEventTrackParamsBuilder setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
		return this;
	}

	public int getClickPosX() {
		return clickPosX;
	}

	public TiaraEventTrackParamsBuilder setClickPosX(int clickPosX) {
		this.clickPosX = clickPosX;
		return this;
	}

	public int getClickPosY() {
		return clickPosY;
	}

	/**
	 * pos is only sent when both coordinates are set, so setting only X or only Y leaves pos out
	 * of the URL.
	 */
	public TiaraEventTrackParamsBuilder setClickPos(int clickPosX, int clickPosY) {
		this.clickPosX = clickPosX;
		this.clickPosY = clickPosY;
		return this;
	}

	public TiaraEventTrackParamsBuilder setClickPosY(int clickPosY) {
		this.clickPosY = clickPosY;
		return this;
	}

	public String getExtra() {
		return extra;
	}

	public TiaraEventTrackParamsBuilder setExtra(String extra) {
		this.extra = extra;
		return this;
	}

	public String getQuery() {
		return query;
	}

	public TiaraEventTrackParamsBuilder setQuery(String query) {
		this.query = query;
		return this;
	}

	public int getEventType() {
		return eventType;
	}

	/**
	 * Any int is accepted here; build() recognizes only the three event-type constants.
	 */
	public TiaraEventTrackParamsBuilder setEventType(int eventType) {
		this.eventType = eventType;
		return this;
	}

	private String getUrl() {
		// split takes a regular expression, so the pipe is escaped; trailing empty pieces are
		// dropped, so "home|" yields the single segment "home".
		final String[] sectionNames = sections.split("\\|");
		StringBuilder urlBuilder = new StringBuilder(String.format(APP_EVENT_PAGE_URL, appName));
		for (int i = 0; i < sectionNames.length; ++i) {
			urlBuilder.append(sectionNames[i]).append('/');
		}

		urlBuilder.append(pageName);

		// The query is left unencoded here because the caller encodes the complete URL, which
		// avoids encoding it twice.
		if (!TiaraParams.isEmptyString(query)) {
			urlBuilder.append("?query=").append(query);
		}

		return urlBuilder.toString();
	}

	/**
	 * Validation errors from the chosen builder propagate as IllegalArgumentException, while
	 * errors during assembly come back as an empty string.
	 */
	public String build() throws IllegalArgumentException {

		String url = "";
		if (eventType == EVEN_TYPE_CLICK) {
			url = this.buildAppClickUrl();
		} else if (eventType == EVENT_TYPE_EVENT) {
			url = this.buildEventUrl();
		} else if (eventType == EVENT_TYPE_PAGE) {
			url = this.buildPageEventUrl();
		}
		return url;
	}

	@Override
	public String toString() {
		// Because this delegates to build(), printing or concatenating an incomplete builder
		// throws IllegalArgumentException, and every call performs a full URL assembly with its
		// singleton and system-service reads.
		return this.build();
	}

	/**
	 * Builds the click URL in a fixed order: required page fields (url, pname, sections, dpath,
	 * puid), campaign values, orientation, resolution and timestamp, then the optional click
	 * details, then the shared device and app parameters. Validation runs outside the try, so its
	 * exceptions escape to the caller; anything thrown while appending is logged and the method
	 * returns an empty string.
	 */
	private String buildAppClickUrl() {
		String url = null;

		// checkParamsValidation either returns true or throws, so the result is never null.
		if (checkParamsValidation()) {
			url = "";

			try {
				StringBuilder spec = new StringBuilder(TIARA_CLICK_EVENT_URL);

				// 1. url
				spec.append("?url=").append(URLEncoder.encode(this.getUrl(), "utf-8"));
				// 2. pname
				spec.append("&pname=").append(URLEncoder.encode(pageName, "utf-8"));
				// 3. sections
				spec.append("&sections=");
				// With prefix "main" and sections "home|sports" this produces
				// sections=main%7Chome%7Csports, since '|' encodes to %7C.
				if (!TiaraParams.isEmptyString(prefixSectionName)) {
					spec.append(URLEncoder.encode(prefixSectionName + "|", "utf-8"));
				}
				spec.append(URLEncoder.encode(sections, "utf-8"));
				// 4. dpath
				spec.append("&dpath=").append(URLEncoder.encode(dpath, "utf-8"));
				// 5. puid
				spec.append("&puid=").append(pageUniqueId);
				// 6. cid
				String cid = TiaraManager.getInstance().getCampaignTe2();
				String ch = TiaraManager.getInstance().getCampaignTe3();
				// cid and ch are campaign values from the manager; both parameters are appended
				// whenever at least one of them is non-empty.
				if (!TextUtils.isEmpty(cid) || !TextUtils.isEmpty(ch)) {
					spec.append("&cid=");
					spec.append(URLEncoder.encode(cid, "utf-8"));
					spec.append("&ch=");
					spec.append(URLEncoder.encode(ch, "utf-8"));
				}
				// 7. ort
				TiaraManager tiaraManager = TiaraManager.getInstance();
				// The application context supplies the orientation and the display size for ort
				// and res.
				final Context context = tiaraManager.getApplicationContext();
				spec.append("&ort=").append(getOrientationParam(context));
				// 8. res
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics);
				// A 1080 by 1920 display gives res=1080x1920; digits and 'x' pass through encoding
				// unchanged.
				spec.append("&res=").append(URLEncoder.encode(String.format("%dx%d", metrics.widthPixels, metrics.heightPixels), "utf-8"));
				// 9. cts
				if (currentTimeStamp == INVALID_TIME_STAMPE) {
					// The generated time is written back into the field, so building this builder
					// again resends the same cts unless setCurrentTimeStamp is called.
					currentTimeStamp = System.currentTimeMillis();
				}
				spec.append("&cts=").append(currentTimeStamp);
				// optional parameters -------------------------------
				// 1. curl
				if (!TiaraParams.isEmptyString(clickUrl)) {
					spec.append("&curl=").append(URLEncoder.encode(clickUrl, "utf-8"));
				}
				// 2. cno
				if (!TiaraParams.isEmptyString(cno)) {
					spec.append("&cno=").append(URLEncoder.encode(cno, "utf-8"));
				}
				// 3. copy
				if (!TiaraParams.isEmptyString(copy)) {
					spec.append("&copy=").append(URLEncoder.encode(copy, "utf-8"));
				}
				// 4. img
				if (!TiaraParams.isEmptyString(imgUrl)) {
					spec.append("&img=").append(URLEncoder.encode(imgUrl, "utf-8"));
				}
				// 5. pos
				if (clickPosX != INVALID_CLICK_POS && clickPosY != INVALID_CLICK_POS) {
					// setClickPos(120, 340) yields pos=120x340; if either coordinate is still -1
					// this parameter is skipped.
					spec.append("&pos=").append(URLEncoder.encode(String.format("%dx%d", clickPosX, clickPosY), "utf-8"));
				}
				// 6. param_ex
				if (!TiaraParams.isEmptyString(extra)) {
					spec.append("&param_ex=").append(URLEncoder.encode(extra, "utf-8"));
				}

				// default parameters -------------------------------
				// 1. param1
				spec.append("&param1=").append(tiaraManager.getDeviceId(context));
				// 2. param2
				spec.append("&param2=").append(URLEncoder.encode("Android|" + Build.VERSION.RELEASE, "utf-8"));
				// 3. param3
				spec.append("&param3=LIVE");
				// 4. param4
				spec.append("&param4=").append(URLEncoder.encode(tiaraManager.getAppName() + "|" + tiaraManager.getAppVersionName(), "utf-8"));
				// 5. param5
				spec.append("&param5=").append(URLEncoder.encode(Build.MODEL, "utf-8"));
				// 6. version
				spec.append("&version=").append(URLEncoder.encode(MobileLibrary.getInstance().getVersion(), "utf-8"));

				// The parameters just appended are the same in all three builders: the device id
				// without encoding, the OS release, a fixed LIVE marker, the app name and version
				// from the manager, the device model and the library version.
				url = spec.toString();

			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected; like the two below, it only logs and leaves url as the empty string.
				log.error("Failed to build analyticsParamsBuilder url", e);
			} catch (NullPointerException e) {
				// A NullPointerException raised anywhere during assembly, including
				// URLEncoder.encode on a null value, is logged here instead of reaching the
				// caller.
				log.error("Failed to build analytics url", e);
			} catch (Exception e) {
				// Any other exception during assembly is logged the same way, and the empty string
				// is returned.
				log.error("Failed to build analytics url", e);
			}
		}

		return url;
	}

	/**
	 * Landscape maps to "h"; portrait and every other value, such as an undefined orientation, map
	 * to "v".
	 */
	private static String getOrientationParam(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		String param = "v";
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			param = "v";
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			param = "h";
			break;
		default:
			param = "v";
			break;
		}
		return param;
	}

	/**
	 * Required fields for click URLs. It throws on the first missing field and otherwise returns
	 * true, so it never returns false.
	 */
	private boolean checkParamsValidation() throws IllegalArgumentException {

		if (TiaraParams.isEmptyString(appName)) {
			throw new IllegalArgumentException("appName is empty. Please enter the appName !!");
		}
		if (TiaraParams.isEmptyString(pageName)) {
			throw new IllegalArgumentException("pageName is empty. Please enter the pageName !!");
		}
		// Copies pageName into both deprecated fields, replacing anything set through
		// setActivityName or setViewName; the next two checks therefore test the pageName already
		// accepted.
		activityName = viewName = pageName;
		if (TiaraParams.isEmptyString(activityName)) {
			throw new IllegalArgumentException("activityName is empty. Please enter the activityName !!");
		}
		if (TiaraParams.isEmptyString(viewName)) {
			throw new IllegalArgumentException("viewName is empty. Please enter the viewName !!");
		}
		if (TiaraParams.isEmptyString(sections)) {
			throw new IllegalArgumentException("sections is empty. Please enter the sections !!");
		}
		// Only null is rejected here, unlike the empty-string checks above, so an empty dpath
		// passes.
		if (dpath == null) {
			throw new IllegalArgumentException("dpath is empty. Please enter the dpath !!");
		}
		// Both zero, the unset default, and negative ids fail.
		if (pageUniqueId <= 0) {
			throw new IllegalArgumentException("pageUniqueId is empty. Please enter the pageUniqueId !!");
		}

		return true;
	}

	public String getTiaraEvent1() {
		return tiaraEvent1;
	}

	public TiaraEventTrackParamsBuilder setTiaraEvent1(String tiaraEvent1) {
		this.tiaraEvent1 = tiaraEvent1;
		return this;
	}

	public String getTiaraEvent2() {
		return tiaraEvent2;
	}

	public TiaraEventTrackParamsBuilder setTiaraEvent2(String tiaraEvent2) {
		this.tiaraEvent2 = tiaraEvent2;
		return this;
	}

	public String getTiaraEvent3() {
		return tiaraEvent3;
	}

	public TiaraEventTrackParamsBuilder setTiaraEvent3(String tiaraEvent3) {
		this.tiaraEvent3 = tiaraEvent3;
		return this;
	}

	public String getTiaraEvent4() {
		return tiaraEvent4;
	}

	public TiaraEventTrackParamsBuilder setTiaraEvent4(String tiaraEvent4) {
		this.tiaraEvent4 = tiaraEvent4;
		return this;
	}

	public String getTiaraEvent5() {
		return tiaraEvent5;
	}

	public TiaraEventTrackParamsBuilder setTiaraEvent5(String tiaraEvent5) {
		this.tiaraEvent5 = tiaraEvent5;
		return this;
	}

	/**
	 * Custom-event URLs need only appName and tiaraEvent1; pageName, sections, dpath and
	 * pageUniqueId are neither checked nor sent.
	 */
	private boolean checkEventParamsValidation() throws IllegalArgumentException {

		if (TiaraParams.isEmptyString(appName)) {
			throw new IllegalArgumentException("appName is empty. Please enter the appName !!");
		}
		if (TiaraParams.isEmptyString(tiaraEvent1)) {
			throw new IllegalArgumentException("tiaraEvent1 is empty. Please enter the tiaraEvent1 !!");
		}

		return true;
	}

	/**
	 * Public, so it can be called directly whatever eventType holds. It sends the bare app URL,
	 * te1, any non-empty te2 to te5, campaign values, param_ex and the shared device parameters,
	 * but no page fields, orientation, resolution or timestamp. Like the other builders, it
	 * returns an empty string when assembly fails.
	 */
	public String buildEventUrl() throws IllegalArgumentException {
		String url = null;

		if (checkEventParamsValidation()) {
			url = "";

			try {
				StringBuilder spec = new StringBuilder(TIARA_CLICK_EVENT_URL);

				// 1. url
				spec.append("?url=").append(URLEncoder.encode(String.format(APP_EVENT_PAGE_URL, appName), "utf-8"));
				// 2. tiara_event1
				spec.append("&te1=").append(URLEncoder.encode(tiaraEvent1, "utf-8"));
				// 3. tiara_event2: optional
				if (!TiaraParams.isEmptyString(tiaraEvent2)) {
					// Empty optional events are left out instead of being sent blank, so the
					// numbering can have gaps, for example te1 and te3 with no te2.
					spec.append("&te2=").append(URLEncoder.encode(tiaraEvent2, "utf-8"));
				}
				// 4. tiara_event3: optional
				if (!TiaraParams.isEmptyString(tiaraEvent3)) {
					spec.append("&te3=").append(URLEncoder.encode(tiaraEvent3, "utf-8"));
				}
				// 5. tiara_event4: optional
				if (!TiaraParams.isEmptyString(tiaraEvent4)) {
					spec.append("&te4=").append(URLEncoder.encode(tiaraEvent4, "utf-8"));
				}
				// 6. tiara_event5: optional
				if (!TiaraParams.isEmptyString(tiaraEvent5)) {
					spec.append("&te5=").append(URLEncoder.encode(tiaraEvent5, "utf-8"));
				}
				// 7. cid
				String cid = TiaraManager.getInstance().getCampaignTe2();
				String ch = TiaraManager.getInstance().getCampaignTe3();
				if (!TextUtils.isEmpty(cid) || !TextUtils.isEmpty(ch)) {
					spec.append("&cid=");
					spec.append(URLEncoder.encode(cid, "utf-8"));
					spec.append("&ch=");
					spec.append(URLEncoder.encode(ch, "utf-8"));
				}
				// 8. param_ex: optional
				if (!TiaraParams.isEmptyString(extra)) {
					spec.append("&param_ex=").append(URLEncoder.encode(extra, "utf-8"));
				}

				// default parameters -------------------------------
				TiaraManager tiaraManager = TiaraManager.getInstance();
				// The manager and context are fetched only at this point because this URL sends no
				// orientation or resolution, only the device id needs the context.
				final Context context = tiaraManager.getApplicationContext();

				// 1. param1
				spec.append("&param1=").append(tiaraManager.getDeviceId(context));
				// 2. param2
				spec.append("&param2=").append(URLEncoder.encode("Android|" + Build.VERSION.RELEASE, "utf-8"));
				// 3. param3
				spec.append("&param3=LIVE");
				// 4. param4
				spec.append("&param4=").append(URLEncoder.encode(tiaraManager.getAppName() + "|" + tiaraManager.getAppVersionName(), "utf-8"));
				// 5. param5
				spec.append("&param5=").append(URLEncoder.encode(Build.MODEL, "utf-8"));
				// 6. version
				spec.append("&version=").append(URLEncoder.encode(MobileLibrary.getInstance().getVersion(), "utf-8"));

				url = spec.toString();

			} catch (UnsupportedEncodingException e) {
				log.error("Failed to build analyticsParamsBuilder url", e);
			} catch (NullPointerException e) {
				log.error("Failed to build analytics url", e);
			} catch (Exception e) {
				log.error("Failed to build analytics url", e);
			}
		}

		return url;
	}

	/**
	 * The builder starts empty with the click event type; every required field still has to be set
	 * before build().
	 */
	public static TiaraEventTrackParamsBuilder createBuilder() {
		TiaraEventTrackParamsBuilder builder = new TiaraEventTrackParamsBuilder();
		return builder;
	}

	/**
	 * The page URL requires appName, pageName, sections and a positive pageUniqueId.
	 */
	private boolean checkPageParamsValidation() throws IllegalArgumentException {

		if (TiaraParams.isEmptyString(appName)) {
			throw new IllegalArgumentException("appName is empty. Please enter the appName !!");
		}
		if (TiaraParams.isEmptyString(pageName)) {
			throw new IllegalArgumentException("pageName is empty. Please enter the pageName !!");
		}
		if (TiaraParams.isEmptyString(sections)) {
			throw new IllegalArgumentException("sections is empty. Please enter the sections !!");
		}
		if (pageUniqueId <= 0) {
			throw new IllegalArgumentException("pageUniqueId is empty. Please enter the pageUniqueId !!");
		}

		return true;
	}

	/**
	 * Builds the page-view URL on its own endpoint: url, puid, pname, sections with optional
	 * prefix, campaign values, ort, res, cts, param_ex, then the shared parameters. It sends
	 * neither dpath nor any click details, which is why page validation does not require dpath.
	 */
	public String buildPageEventUrl() throws IllegalArgumentException {
		String url = null;

		if (checkPageParamsValidation()) {
			url = "";

			try {
				// The manager and context are read inside the try, so a failure here is also
				// logged and turns into the empty string.
				TiaraManager tiaraManager = TiaraManager.getInstance();
				final Context context = tiaraManager.getApplicationContext();

				StringBuilder spec = new StringBuilder(TIARA_PAGE_VIEW_URL);

				// 1. url
				spec.append("?url=").append(URLEncoder.encode(this.getUrl(), "utf-8"));
				// 2. pageUniqueId
				spec.append("&puid=").append(pageUniqueId);
				// 3. pageName
				spec.append("&pname=").append(URLEncoder.encode(this.pageName, "utf-8"));
				// 4.1 sections
				spec.append("&sections=");
				if (!TiaraParams.isEmptyString(prefixSectionName)) {
					spec.append(URLEncoder.encode(prefixSectionName + "|", "utf-8"));
				}
				// 4.2 sections
				spec.append(URLEncoder.encode(sections, "utf-8"));
				// cid
				String cid = TiaraManager.getInstance().getCampaignTe2();
				String ch = TiaraManager.getInstance().getCampaignTe3();
				if (!TextUtils.isEmpty(cid) || !TextUtils.isEmpty(ch)) {
					spec.append("&cid=");
					spec.append(URLEncoder.encode(cid, "utf-8"));
					spec.append("&ch=");
					spec.append(URLEncoder.encode(ch, "utf-8"));
				}
				// 5. ort: screen orientation type
				spec.append("&ort=").append(getOrientationParam(context));
				// 6. res: screen resolution
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics);
				spec.append("&res=").append(URLEncoder.encode(String.format("%dx%d", metrics.widthPixels, metrics.heightPixels), "utf-8"));
				// 7. cts
				if (currentTimeStamp == INVALID_TIME_STAMPE) {
					// As in the click builder, the first page build stamps the builder with the
					// current time, and later builds reuse it.
					currentTimeStamp = System.currentTimeMillis();
				}
				spec.append("&cts=").append(currentTimeStamp);
				// 8. param_ex : custom parameter
				if (!TiaraParams.isEmptyString(extra)) {
					spec.append("&param_ex=").append(URLEncoder.encode(extra, "utf-8"));
				}

				// default parameters -------------------------------
				// 1. param1
				spec.append("&param1=").append(tiaraManager.getDeviceId(context));
				// 2. param2
				spec.append("&param2=").append(URLEncoder.encode("Android|" + Build.VERSION.RELEASE, "utf-8"));
				// 3. param3
				spec.append("&param3=LIVE");
				// 4. param4
				spec.append("&param4=").append(URLEncoder.encode(tiaraManager.getAppName() + "|" + tiaraManager.getAppVersionName(), "utf-8"));
				// 5. param5
				spec.append("&param5=").append(URLEncoder.encode(Build.MODEL, "utf-8"));
				// 6. version
				spec.append("&version=").append(URLEncoder.encode(MobileLibrary.getInstance().getVersion(), "utf-8"));

				url = spec.toString();
			} catch (UnsupportedEncodingException e) {
				log.error("Failed to build analyticsParamsBuilder url", e);
			} catch (NullPointerException e) {
				log.error("Failed to build analytics url", e);
			} catch (Exception e) {
				log.error("Failed to build analytics url", e);
			}
		}

		return url;
	}

	/**
	 * Deprecated. use {@link #createBuilder(String, String, String, String, long, String, int, int)}
	 */
	@Deprecated
	public static TiaraEventTrackParamsBuilder createBuilder(final String appName, final String sections, final String activityName, final String viewName, final String dpath,
			final long pageUniqueId, final String extra, final int clickPosX, final int clickPosY) {
		// pageName is taken from activityName. viewName only reaches its field, which click
		// validation then overwrites with pageName, so the URL reflects activityName alone.
		TiaraEventTrackParamsBuilder builder = new TiaraEventTrackParamsBuilder();
		builder.setAppName(appName);
		builder.setSections(sections);
		builder.setActivityName(activityName);
		builder.setViewName(viewName);
		builder.setPageName(activityName);
		builder.setDpath(dpath);
		builder.setPageUniqueId(pageUniqueId);
		builder.setExtra(extra);
		builder.setClickPos(clickPosX, clickPosY);
		// 0 is the click event type, so build() produces a click URL.
		builder.setEventType(0);
		return builder;
	}

	/**
	 * Fills every field that click validation requires; passing -1 for either coordinate leaves
	 * pos out of the URL.
	 */
	public static TiaraEventTrackParamsBuilder createBuilder(final String appName, final String sections, final String pageName, final String dpath, final long pageUniqueId, final String extra, final int clickPosX, final int clickPosY) {
		TiaraEventTrackParamsBuilder builder = new TiaraEventTrackParamsBuilder();
		builder.setAppName(appName);
		builder.setSections(sections);
		builder.setPageName(pageName);
		builder.setDpath(dpath);
		builder.setPageUniqueId(pageUniqueId);
		builder.setExtra(extra);
		builder.setClickPos(clickPosX, clickPosY);
		builder.setEventType(0);
		return builder;
	}


	/**
	 * Sets eventType 1, the custom-event type, so build() calls buildEventUrl; empty optional
	 * events are dropped when the URL is built.
	 */
	public static TiaraEventTrackParamsBuilder createTiaraEventBuilder(final String appName,
			final String tiaraEvent1, final String tiaraEvent2, final String tiaraEvent3,
			final String tiaraEvent4, final String tiaraEvent5, final String extra) {
		TiaraEventTrackParamsBuilder builder = new TiaraEventTrackParamsBuilder();
		builder.setAppName(appName);
		builder.setTiaraEvent1(tiaraEvent1);
		builder.setTiaraEvent2(tiaraEvent2);
		builder.setTiaraEvent3(tiaraEvent3);
		builder.setTiaraEvent4(tiaraEvent4);
		builder.setTiaraEvent5(tiaraEvent5);
		builder.setExtra(extra);
		builder.setEventType(1);
		return builder;

	}

	/**
	 * Sets eventType 2, the page type; dpath is not needed because page validation does not check
	 * it and the page URL does not send it.
	 */
	public static TiaraEventTrackParamsBuilder createPageParamBuilder(final String appName, final String sections, final String pageName, final long pageUniqueId, final String extra) {
		TiaraEventTrackParamsBuilder builder = new TiaraEventTrackParamsBuilder();
		builder.setAppName(appName);
		builder.setSections(sections);
		builder.setPageName(pageName);
		builder.setPageUniqueId(pageUniqueId);
		builder.setExtra(extra);
		builder.setEventType(2);
		return builder;
	}

}
