// Stand-in for the Baidu location SDK: an Android fix (WGS84) given in the coordinate type asked for.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private double latitude;
	private double longitude;
	private final float radius;
	private final float direction;

	BDLocation(Location fix, String coorType) {
		latitude = fix.getLatitude();
		longitude = fix.getLongitude();
		radius = fix.getAccuracy();
		direction = fix.getBearing();
		if ("gcj02".equals(coorType) || "bd09ll".equals(coorType))
			toGcj02();
		if ("bd09ll".equals(coorType))
			toBd09();
	}

	// WGS84 to GCJ-02 on the Krasovsky ellipsoid; points outside China keep WGS84.
	private void toGcj02() {
		if (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271)
			return;
		double a = 6378245.0, ee = 0.00669342162296594323;
		double x = longitude - 105.0, y = latitude - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ wave(x, Math.PI * y, 160.0, 320.0);
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ wave(x, Math.PI * x, 150.0, 300.0);
		double radLat = Math.toRadians(latitude);
		double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
		latitude += dLat * 180.0 / ((a * (1 - ee)) / (magic * Math.sqrt(magic)) * Math.PI);
		longitude += dLng * 180.0 / (a / Math.sqrt(magic) * Math.cos(radLat) * Math.PI);
	}

	private static double wave(double x, double t, double k2, double k3) {
		return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(t) + 40.0 * Math.sin(t / 3.0)) * 2.0 / 3.0
				+ (k2 * Math.sin(t / 12.0) + k3 * Math.sin(t / 30.0)) * 2.0 / 3.0;
	}

	// GCJ-02 to BD-09.
	private void toBd09() {
		double k = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(longitude * longitude + latitude * latitude) + 0.00002 * Math.sin(latitude * k);
		double theta = Math.atan2(latitude, longitude) + 0.000003 * Math.cos(longitude * k);
		longitude = z * Math.cos(theta) + 0.0065;
		latitude = z * Math.sin(theta) + 0.006;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public float getDerect() {
		return direction;
	}
}
