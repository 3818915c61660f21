// Stand-in for Baidu's location SDK (a device service plus a server), which no registry here
// serves: start() takes one fix from Android's LocationManager (GPS or network provider, per the
// option), adds the Geocoder's address line when asked, and hands it to the listeners. The client
// stays started until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private LocationListener pending;
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDAbstractLocationListener listener) {
		listeners.add(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		final boolean gps = option.usesGps();
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		pending = new LocationListener() {
			@Override
			public void onLocationChanged(Location fix) {
				manager.removeUpdates(this);
				if (pending != this) {
					return;
				}
				pending = null;
				deliver(fix, gps);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			manager.requestLocationUpdates(gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 0, 0, pending, Looper.getMainLooper());
		} catch (RuntimeException e) {
			// No permission or no such provider: no fix will come.
			Log.w("LocationClient", "location request failed", e);
			// No listener is called when the request fails; Baidu's SDK instead calls
			// onReceiveLocation with an error locType.
			pending = null;
		}
	}

	public void stop() {
		if (pending != null) {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(pending);
			pending = null;
		}
		started = false;
	}

	private void deliver(Location fix, boolean gps) {
		BDLocation location = new BDLocation();
		// Coordinates pass through as Android reports them (WGS84), and setCoorType is ignored;
		// Baidu's SDK converts them to the chosen type, GCJ-02 by default.
		location.setLatitude(fix.getLatitude());
		location.setLongitude(fix.getLongitude());
		location.setRadius(fix.getAccuracy());
		location.setSpeed(fix.getSpeed());
		Bundle extras = fix.getExtras();
		location.setSatelliteNumber(extras != null ? extras.getInt("satellites", 0) : 0);
		location.setLocType(gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
		if (option.needsAddress()) {
			try {
				List<Address> addresses = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					location.setAddrStr(addresses.get(0).getAddressLine(0));
				}
			} catch (IOException e) {
				Log.w("LocationClient", "no address", e);
			}
		}
		for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
