/*
 * Bridge for web page JavaScript: its @JavascriptInterface methods return JSON strings holding the
 * current login token and device, or the last known position. It also acts as a LocationListener,
 * so registering it for updates keeps pos current, while setPos sets a position directly.
 */
package cn.lorlavik.tekismmall.model;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;

import org.json.JSONObject;

public class JSLorlavik implements LocationListener {

	private final static String TAG = JSLorlavik.class.getSimpleName();

	/**
	 * Last position received; stays null until the first update or setPos call.
	 */
	private Location pos;

	@JavascriptInterface
	public String loginInfo() {
		AuthorityInfo authInfo = LoginStatusUtils.getInstance().getLoginInfo();
		JSONObject info = new JSONObject();
		try {
			// Keys are added only for non-null values, so the page must test whether token and
			// device are present.
			if (authInfo.getToken() != null) {
				info.put("token", authInfo.getToken());
			}
			if (authInfo.getDevice() != null) {
				info.put("device", authInfo.getDevice());
			}
		} catch (Exception e) {
		}
		Log.d(TAG, "login: token present=" + info.has("token"));
		return info.toString();
	}

	@JavascriptInterface
	public String location() {
		// With no position yet, both coordinates stay 0 and are still returned.
		double latitude = 0;
		double longitude = 0;
		if (pos != null) {
			latitude = pos.getLatitude();
			longitude = pos.getLongitude();
		}
		JSONObject location = new JSONObject();
		try {
			location.put("latitude", latitude).put("longitude", longitude);
		} catch (Exception e) {
		}
		Log.d(TAG, "location:" + location.toString());
		return location.toString();
	}

	public void setPos(Location pos) {
		this.pos = pos;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG,
				"Latitude:" + location.getLatitude() + ", Longitude:"
						+ location.getLongitude());
		this.pos = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
