// Stand-in for Baidu LocSDK's client (com.baidu.location.LocationClient). The fix is Android's
// last known location (LocationManager over the enabled providers) and the city Android's
// Geocoder gives for it; no Baidu service is asked.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * start() locates once on a background thread and hands the fix to the registered listeners on
 * the main thread, unless stop() was called in between.
 */
public class LocationClient {

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	// Bumped by every start and stop, so a fix from an earlier start is dropped.
	private int run;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public LocationClientOption getLocOption() {
		return option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		final int thisRun = ++run;
		final boolean needAddress = option.isNeedAddress();
		new Thread("LocationClient") {
			@Override
			public void run() {
				final BDLocation fix = locate(needAddress);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (run != thisRun) {
							return;
						}
						for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
							listener.onReceiveLocation(fix);
						}
					}
				});
			}
		}.start();
	}

	public void stop() {
		started = false;
		run++;
	}

	private BDLocation locate(boolean needAddress) {
		Location location = lastKnownLocation();
		if (location == null) {
			return new BDLocation(BDLocation.TypeNoLocation, 0, 0, null);
		}
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		if (!needAddress) {
			return new BDLocation(BDLocation.TypeLastKnownLocation, lat, lng, null);
		}
		String city = city(lat, lng);
		if (city == null || city.length() == 0) {
			return new BDLocation(BDLocation.TypeServerError, lat, lng, null);
		}
		// Baidu names cities with their trailing 市, which the callers cut off.
		if (!city.endsWith("市")) {
			city = city + "市";
		}
		return new BDLocation(BDLocation.TypeLastKnownLocation, lat, lng, city);
	}

	/** The newest last known location of the enabled providers, or null. */
	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// Location not permitted: no fix.
			Log.w("LocationClient", e);
		}
		return best;
	}

	private String city(double lat, double lng) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(lat, lng, 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			return addresses.get(0).getLocality();
		} catch (IOException e) {
			// No geocoding service reached.
			Log.w("LocationClient", e);
			return null;
		}
	}
}
