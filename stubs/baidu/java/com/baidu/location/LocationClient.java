// Stand-in for the Baidu location SDK: the phone's position from Android's LocationManager, on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private LocationManager manager;
	private boolean started;
	private long delivered;
	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			deliver(fix);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		delivered = -1;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location last = null;
			for (String provider : providers()) {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null && (last == null || fix.getTime() > last.getTime()))
					last = fix;
			}
			if (last != null) {
				final Location fix = last;
				handler.post(new Runnable() {
					@Override
					public void run() {
						deliver(fix);
					}
				});
			}
			for (String provider : providers())
				manager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
		} catch (SecurityException e) {
			// no location permission: no fix to report
		}
	}

	public void stop() {
		if (!started)
			return;
		started = false;
		handler.removeCallbacksAndMessages(null);
		manager.removeUpdates(updates);
	}

	private List<String> providers() {
		List<String> result = new ArrayList<String>();
		for (String provider : manager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider) ? option.openGps
					: !LocationManager.PASSIVE_PROVIDER.equals(provider))
				result.add(provider);
		}
		return result;
	}

	private void deliver(Location fix) {
		long now = SystemClock.elapsedRealtime();
		if (!started || delivered >= 0 && now - delivered < option.scanSpan)
			return;
		delivered = now;
		// a span under 1000 ms asks for one fix only
		if (option.scanSpan < 1000)
			stop();
		BDLocation location = new BDLocation(fix, option.coorType);
		for (BDLocationListener listener : listeners)
			listener.onReceiveLocation(location);
	}
}
