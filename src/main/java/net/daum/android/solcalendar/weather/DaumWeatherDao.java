/*
 * Fetches a weather forecast for a coordinate over HTTP and turns the XML reply into a
 * ForecastModel. getForecast builds the request URL, and parseForecast opens it through
 * OkHttpClient with 5-second timeouts and reads it as UTF-8. parse then runs a SAX reader driven
 * by DaumWeatherXmlHandler. The handler tracks the section it is in (address, now or land) and the
 * item child being read through boolean flags, and collects text in one shared builder. On each
 * end tag it writes that text into the current WeatherModel; land items join the forecast as each
 * closes, and the current-weather model is appended last at end of document.
 */
package net.daum.android.solcalendar.weather;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DaumWeatherDao {

	private static final String TAG = DaumWeatherDao.class.getSimpleName();
	private static final boolean DEBUG = true;
	private static final int CONNECTION_TIMEOUT = 5 * 1000;

	public static ForecastModel getForecast(double lat, double lon) throws Exception {
		String urlStr = buildUrl(Double.toString(lat), Double.toString(lon));
		DebugUtils.i(TAG, "DaumWeather Api : ", urlStr.toString());
		ForecastModel forecast = parseForecast(new URL(urlStr));
		// A null result, or one with no entries, becomes a RuntimeException, so callers never
		// receive an empty forecast.
		if (forecast == null || forecast.size() == 0) {
			throw new RuntimeException("Invaild Response.");
		}

		return forecast;
	}

	static String buildUrl(String lat, String lon) {
		// The q parameter is a fixed, already percent-encoded value; lat and lon fill fpos as
		// "lat,lon", so 37.5 and 127.0 give fpos=37.5,127.0.
		return String.format("http://weather.example/search_direct/weatherApi?"
				+ "q=%s&fpos=%s,%s", "%EB%82%A0%EC%94%A8", lat, lon);
	}

	/**
	 * OKhttp + SAX Parser
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	private static ForecastModel parseForecast(URL url) throws IOException, ParserConfigurationException,
			SAXException {

		ForecastModel forecast = null;
		HttpURLConnection connection = null;
		OkHttpClient client = new OkHttpClient();
		// Opens the URL through OkHttp's HttpURLConnection-style API; the request is sent when the
		// input stream is first read.
		connection = client.open(url);
		// The 5000 ms timeout covers connecting and each read.
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.setReadTimeout(CONNECTION_TIMEOUT);
		InputStream in = null;
		try {
			in = connection.getInputStream();
			Reader reader;
			// The reply is always decoded as UTF-8, whatever charset the response declares.
			reader = new InputStreamReader(in, "UTF-8");
			InputSource source = new InputSource(reader);
			forecast = parse(source).getForecast();
		} catch (UnsupportedCharsetException e) {
			DebugUtils.e(TAG, e);
		} finally {
			// The stream is closed on every path, including after a parse error.
			CommonUtils.closeQuietly(in);
		}
		return forecast;
	}

	/** Runs the handler over a whole reply. */
	static DaumWeatherXmlHandler parse(InputSource source) throws IOException, ParserConfigurationException,
			SAXException {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);

			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// Turns off external entity resolution; a parser that rejects either feature keeps
				// its defaults and parsing continues.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support switching these features
			}
			DaumWeatherXmlHandler handler = new DaumWeatherXmlHandler();
			xr.setContentHandler(handler);
			xr.parse(source);
			return handler;
	}

	/**
	 * SAX handler whose flags and models are instance state, so one instance serves exactly one
	 * parse.
	 */
	static class DaumWeatherXmlHandler extends DefaultHandler {

		ForecastModel mForecast = null;

		WeatherModel mNowWeatherModel, mWeatherModel;

		private StringBuilder builder;

		private boolean finished = false;

		private boolean inAddress = false, inNow = false, inLand = false, inItem = false;

		/**
		 * Each flag marks which leaf element's text is being collected; all are cleared at every
		 * end tag.
		 */
		private boolean isAreaName, isDate, isCode, isTemp, isText;

		public ForecastModel getForecast() {
			return mForecast;
		}

		@Override
		public void startDocument() throws SAXException {
			builder = new StringBuilder();
			mForecast = new ForecastModel();
		}

		@Override
		public void endDocument() throws SAXException {
			// The current-weather model is added after all land entries, so it is the last element
			// of the list.
			if (mForecast != null && mNowWeatherModel != null) {
				mForecast.add(mNowWeatherModel);
			}
		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			if (!finished)
				builder.append(ch, start, length);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {

			if (localName.equalsIgnoreCase("address")) {
				inAddress = true;
			} else if (localName.equalsIgnoreCase("now")) {
				inNow = true;
			} else if (localName.equalsIgnoreCase("land")) {
				inLand = true;
			} else if (localName.equalsIgnoreCase("item")) {
				inItem = true;
				// Once the current-weather model holds a numeric temperature, later items under
				// now are ignored, so only the first item with a temperature fills it.
				if (inNow && mNowWeatherModel != null && !Double.isNaN(mNowWeatherModel.temp)) {
					inItem = false;
				}
			}

			if (inItem) { // only in "item" tag
				if (inAddress) {
					if (localName.equalsIgnoreCase("region3")) {
						isAreaName = true;
					}
				} else if (inNow) {
					if (localName.equalsIgnoreCase("temp")) {
						isTemp = true;
					} else if (localName.equalsIgnoreCase("icon40")) {
						isCode = true;
					} else if (localName.equalsIgnoreCase("ddate")) {
						isDate = true;
					} else if (localName.equalsIgnoreCase("wtext5s")) {
						isText = true;
					}
				} else if (inLand) {
					if (localName.equalsIgnoreCase("pmtemp")) {
						isTemp = true;
					} else if (localName.equalsIgnoreCase("pmicon40")) {
						isCode = true;
					} else if (localName.equalsIgnoreCase("ddate")) {
						isDate = true;
					} else if (localName.equalsIgnoreCase("pmwtext")) {
						isText = true;
					}
				}
			}

			// The current-weather model is created once, while a new land model is created at the
			// start of each land item.
			if (localName.equalsIgnoreCase("item")) { // only in "item" tag and
				// "now" or "land" tag
				if (inNow && mNowWeatherModel == null) {
					mNowWeatherModel = new WeatherModel();
				} else if (inLand) {
					mWeatherModel = new WeatherModel();
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (!finished) {
				// The builder is cleared at every end tag, so for a leaf element this is exactly
				// that element's text.
				String value = builder.toString();

				// The region3 text becomes the city name, and country is then set to "kr".
				if (inAddress) { // Address만 가지는 값.
					if (isAreaName) {
						mForecast.cityName = value;
						mForecast.country = "kr";
					}
				}

				// nowWeather 값에 대한 처리.
				if (inNow && mNowWeatherModel != null) {
					if (isDate) {
						// A date such as yyyy-MM-dd parses to the start of that day in Asia/Seoul
						// as epoch milliseconds; on a parse failure the error is logged and time
						// stays unchanged.
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						df.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
						try {
							mNowWeatherModel.time = df.parse(value).getTime();
						} catch (ParseException e) {
							DebugUtils.e(TAG, e, e.getMessage());
						}
					} else if (isTemp) {
						try {
							// "-" means no temperature and leaves temp unchanged; other
							// non-numeric text is logged and also leaves it unchanged.
							if (!value.equals("-")) {
								mNowWeatherModel.temp = Double.parseDouble(value);
							}
						} catch (Exception e) {
							DebugUtils.e(TAG, e, e.getMessage());
						}
					} else if (isText) {
						mNowWeatherModel.main = value;
					} else if (isCode) {
						String id = value;
						mNowWeatherModel.type = WeatherHelper.getInstance().convertWeatherCodeFromDaumWeather(
								id);
						// A type of -1 means the code is not known to WeatherHelper; an exception
						// is built only to log a stack trace, and parsing continues.
						if (mNowWeatherModel.type == -1) {
							try {
								throw new RuntimeException("Unregisted Weather Code");
							} catch (Exception e) {
								DebugUtils.e(TAG, e, "Unregisted Weather Code : " + id + ", main : "
										+ mNowWeatherModel.main);
							}
						}
					}
				}

				// inLand 값에 대한 처리.
				if (inLand && mWeatherModel != null) {
					if (isDate) {
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						df.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
						try {
							mWeatherModel.time = df.parse(value).getTime();
						} catch (ParseException e) {
							DebugUtils.e(TAG, e, e.getMessage());
						}
					} else if (isTemp) {
						try {
							if (!value.equals("-")) {
								mWeatherModel.temp = Double.parseDouble(value);
							}
						} catch (Exception e) {
							DebugUtils.e(TAG, e, e.getMessage());
						}
					} else if (isText) {
						mWeatherModel.main = value;
					} else if (isCode) {
						String id = value;
						mWeatherModel.type = WeatherHelper.getInstance().convertWeatherCodeFromDaumWeather(id);
						if (mWeatherModel.type == -1) {
							try {
								throw new RuntimeException("Unregisted Weather Code");
							} catch (Exception e) {
								DebugUtils.e(TAG, e, "Unregisted Weather Code : " + id + ", main : "
										+ mWeatherModel.main);
							}
						}
					}

					// The land model is added when its item closes, after all its children have
					// filled it.
					if (localName.equalsIgnoreCase("item")) {
						mForecast.add(mWeatherModel);
					}
				}

				if (localName.equalsIgnoreCase("address")) {
					inAddress = false;
				} else if (localName.equalsIgnoreCase("now")) {
					inNow = false;
				} else if (localName.equalsIgnoreCase("land")) {
					inLand = false;
				} else if (localName.equalsIgnoreCase("item")) {
					inItem = false;
				}
				// Resetting the flags and builder at every end tag keeps text from one element out
				// of the next.
				isAreaName = false;
				isDate = false;
				isCode = false;
				isTemp = false;
				isText = false;
				builder.setLength(0);
			}
		}
	}
}
