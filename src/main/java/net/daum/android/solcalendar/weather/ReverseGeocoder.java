/*
 * Turns a device Location into one Android Address. It prefers the platform Geocoder and falls
 * back to GoogleGeoCoderDao's web lookup when the platform one is absent or throws IOException.
 * From the candidates it returns the first with a street, then with a sublocality, then with a
 * locality, else the first one. findBestAddress() then picks the most specific non-null name from
 * an Address for display.
 */
package net.daum.android.solcalendar.weather;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.daum.android.solcalendar.util.DebugUtils;

public class ReverseGeocoder {
	private static final String TAG = ReverseGeocoder.class.getSimpleName();
	
	
	/**
	 * Returns null for a null location or when both lookups yield nothing. Lookup failures are
	 * logged, not thrown, and names come back in the device's configured locale.
	 */
	public static Address getAddress(Context context, Location location) {
		Address result = null;
		
		if (location != null) {
			List<Address> list = null;
			Locale locale = context.getResources().getConfiguration().locale;
			if (Geocoder.isPresent()) {
				try {
				    Geocoder geocoder = new Geocoder(context, locale);
				    // The platform geocoder is asked for one result, so the preference loops below
				    // choose among several candidates only when the web lookup ran.
				    list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				} catch (IOException e) {
					// Only an IOException from the platform geocoder leads to the web lookup. Any
					// other exception it throws propagates.
					try {
						list = GoogleGeoCoderDao.getAddressFromLocation(locale, location.getLatitude(), location.getLongitude());
					} catch (Exception e2) {
						DebugUtils.e(TAG, e2, e2.getMessage());
					}
				}
			} else {
				// GoogleGeoCoder Api를 이용한다.
				try {
					list = GoogleGeoCoderDao.getAddressFromLocation(locale, location.getLatitude(), location.getLongitude());
				} catch (Exception e2) {
					DebugUtils.e(TAG, e2, e2.getMessage());
				}
			}
			
			if (list != null && list.size() > 0) {
				// 도로명, 동, 시 순서로 리스트에서 주소를 가져온다.
				for (int i=0;i<list.size();i++) {
					result = list.get(i);
					if (result.getThoroughfare() != null) {
						return result;
					}
				}
				for (int i=0;i<list.size();i++) {
					result = list.get(i);
					if (result.getSubLocality() != null) {
						return result;
					}
				}
				for (int i=0;i<list.size();i++) {
					result = list.get(i);
					if (result.getLocality() != null) {
						return result;
					}
				}

				// Reached when no candidate has a street, sublocality or locality, e.g. web
				// results that carry only a country. The first entry is then returned as is.
				result = list.get(0);
			}
		}
		
		return result;
	}
	
	/**
	 * address must be non-null. An address with no street or sublocality but with a locality
	 * returns the locality. The last fallback, the country name, may itself be null.
	 */
	public static String findBestAddress(Address address) {
		String result = null;
		if (address.getThoroughfare() != null) {
			result = address.getThoroughfare();
		} else if (address.getSubLocality() != null) {
			result = address.getSubLocality();
		} else if (address.getLocality() != null) {
			result = address.getLocality();
		} else {
			result = address.getCountryName();
		}
		return result;		
	}
}
