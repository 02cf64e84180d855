/*
 * Turns a stored calendar event into a shareable link and builds the text message that carries it.
 * getSharedUri reads the event from the content provider as an iCalendar VEvent and form-encodes
 * it with a device id into a UTF-8 body via makeReqeustBody. It POSTs that body with an API-key
 * header and hands the JSON reply to parseUri, which yields the url only for a retcode of "200".
 * makeShareMessage then formats that link with the event's summary, time and optional location,
 * using string resources from the application context. All methods are static, and each
 * getSharedUri call opens its own connection.
 */
package net.daum.android.solcalendar.shared;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.CalendarApplication;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.api.APITools;
import net.daum.android.solcalendar.caldav.entities.CalDAVEvent;
import net.daum.android.solcalendar.sync.EventSyncContentHelper;
import net.daum.android.solcalendar.util.DebugUtils;
import net.fortuna.ical4j.model.component.VEvent;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API v2 for sharing event.
 */
public class SharedEventDao {
	private static final String TAG = SharedEventDao.class.getSimpleName();
	/**
	 * When true, a non-"200" retcode is logged in parseUri.
	 */
	private static final boolean DEBUG = true;

    private static final String API_URL = "https://share-api.example/api/invite/v2";
    private static final int CONNECTION_TIMEOUT = 5 * 1000; //msec

    /**
     * Posts the event as iCalendar data and returns the shared URL.
     * @param context
     * @param eventId
     * @return the shared URL, or null if the server reports an error
     * @throws IOException
     * @throws JSONException
     */
    public static String getSharedUri(Context context, long eventId) throws IOException, JSONException {
    	EventSyncContentHelper eventSyncHelper = new EventSyncContentHelper(context);
		// The single event is wrapped in a list because buildIcsString takes a list of VEvents.
		final VEvent createdVEvent = eventSyncHelper.createVEventFromContentProvider(eventId, null);
		ArrayList<VEvent> ves = new ArrayList<VEvent>(){{
			add(createdVEvent);
		}};
		
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("deviceuid", APITools.getDeviceUID(context)));
		nameValuePairs.add(new BasicNameValuePair("icaldata", CalDAVEvent.buildIcsString(ves)));
		// provider and accountid are always sent, as empty strings.
		nameValuePairs.add(new BasicNameValuePair("provider", ""));
		nameValuePairs.add(new BasicNameValuePair("accountid", ""));
		
	    final OkHttpClient client = new OkHttpClient();
	    final URL url = new URL(String.format(API_URL));
    	DebugUtils.i(TAG, url.toString());
	    // OkHttpClient.open returns a standard HttpURLConnection, so the rest of the method uses
	    // the plain connection API.
	    final HttpURLConnection connection = client.open(url);
	    
	    connection.addRequestProperty("x-apikey", APITools.getApiKey());
	    connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	    
	    // 5 * 1000 = 5000 ms. This covers establishing the connection and each read.
	    connection.setConnectTimeout(CONNECTION_TIMEOUT);
	    connection.setReadTimeout(CONNECTION_TIMEOUT);
	    connection.setRequestMethod("POST");
	    
	    OutputStream out = null;
		InputStream in = null;
		try{
			// The body must be fully written before getResponseCode, which completes the request
			// and reads the status.
			out = connection.getOutputStream();
			out.write(makeReqeustBody(nameValuePairs));
			out.close();
			
			int responseCode = connection.getResponseCode();
	        // A non-200 HTTP status becomes an IOException, unlike a 200 status whose JSON retcode
	        // reports failure, which yields null instead.
	        if ( responseCode != HttpURLConnection.HTTP_OK) // 200
	            throw new IOException("Unexpected HTTP response: "
	                + responseCode + " " + connection.getResponseMessage());
			
			in = connection.getInputStream();
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// The whole body is buffered in 1024-byte chunks before decoding, so a multi-byte
			// UTF-8 character split across chunks still decodes correctly.
			while ((len = in.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			
			String response = new String(os.toByteArray(), "UTF-8");
			
			return parseUri(response);
		}finally{
			// Streams are also closed here so they are released when writing, the status check or
			// parsing throws; on the normal path out is closed a second time.
			if(out != null){
				out.close();
			}
			
			if(in != null){
				in.close();
			}
		}
    }
    
    private static String parseUri(String json) throws JSONException{
    	String uri = null;
    	JSONObject jsonObject = new JSONObject(json);
		// getString throws JSONException if retcode, retmsg or, on success, url is missing, so a
		// malformed reply surfaces as an exception rather than null.
		String retCode = jsonObject.getString("retcode");
		String retMsg = jsonObject.getString("retmsg");
		if("200".equals(retCode)){
			uri = jsonObject.getString("url");
		}else{
			if(DEBUG) DebugUtils.e(TAG, null, "Response Code is " + retCode, retMsg);
		}
		return uri;
    }
    
    private static byte[] makeReqeustBody(List<BasicNameValuePair> nameValuePair) throws IOException{
    	InputStream in = null;
		try{
	    	// The entity yields application/x-www-form-urlencoded name=value pairs joined by &,
	    	// matching the Content-Type header set in getSharedUri.
	    	final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
	    	in = entity.getContent();
	    	
	    	ByteArrayOutputStream os = new ByteArrayOutputStream();
			int len = 0;
			byte[] buffer = new byte[1024];
			while ((len = in.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			return os.toByteArray();
		}finally{
			if(in != null){
				in.close();
			}
		}
    }
    
	public static String makeShareMessage(String summary, String datetimeString, String uri, String location){
		Context context = CalendarApplication.getInstance().getApplicationContext();
		Resources res = context.getResources();
		
		ArrayList<String> msgStringArray = new ArrayList<String>();
		String newline = "\n";
		
		msgStringArray.add(summary);
		msgStringArray.add(res.getString(R.string.send_event_msg_timeat) + " : " + datetimeString);
		// The location line is left out when location is null or empty.
		if(!TextUtils.isEmpty(location)){
			msgStringArray.add(res.getString(R.string.send_event_msg_location) + " : " + location);
		}
		msgStringArray.add(newline);
		msgStringArray.add(res.getString(R.string.send_event_msg_addthisevent));
		msgStringArray.add(uri);
		msgStringArray.add(newline);
		msgStringArray.add(res.getString(R.string.send_event_msg_postscript));
		// Each newline entry gets a separator on both sides, giving two blank lines; e.g. summary,
		// time, "\n", prompt becomes summary\ntime\n\n\nprompt.
		String message = TextUtils.join(newline, msgStringArray);
		return message;
	}
}
