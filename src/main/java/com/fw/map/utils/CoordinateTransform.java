package com.fw.map.utils;

/**
 * Conversions between WGS84 (GPS), GCJ-02 (the offset datum of maps in mainland China) and BD-09
 * (GCJ-02 with a further offset). Every method takes (lng, lat) and returns {lng, lat}. Points
 * outside China are the same in WGS84 and GCJ-02.
 */
public class CoordinateTransform {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;
	// Krasovsky 1940 ellipsoid: semi-major axis and eccentricity squared
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * Only points inside the box of outOfChina are shifted; any other point comes back unchanged,
	 * so outside the box WGS84 and GCJ-02 coincide.
	 */
	public static double[] wgs84ToGcj02(double lng, double lat) {
		if (outOfChina(lng, lat)) {
			return new double[] { lng, lat };
		}
		// The offset polynomials take the point relative to (105, 35), not the raw longitude and
		// latitude.
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		// Turns the northward offset into degrees with the meridian radius of curvature,
		// A(1-EE)/magic^1.5. The next line uses the prime-vertical radius A/sqrt(magic) times
		// cos(lat), because a degree of longitude shrinks with latitude.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lng + dLng, lat + dLat };
	}

	/**
	 * Inverts wgs84ToGcj02 by iteration, to well under a centimetre.
	 */
	public static double[] gcj02ToWgs84(double lng, double lat) {
		double wgsLng = lng, wgsLat = lat;
		// The first guess is the GCJ-02 point itself, and each round subtracts the forward error.
		// 1e-10 degrees is about 0.01 mm on the ground. Outside the box the first error is zero,
		// so the input comes back unchanged.
		for (int i = 0; i < 10; i++) {
			double[] gcj = wgs84ToGcj02(wgsLng, wgsLat);
			double dLng = gcj[0] - lng, dLat = gcj[1] - lat;
			wgsLng -= dLng;
			wgsLat -= dLat;
			if (Math.abs(dLng) < 1e-10 && Math.abs(dLat) < 1e-10) {
				break;
			}
		}
		return new double[] { wgsLng, wgsLat };
	}

	public static double[] gcj02ToBd09(double lng, double lat) {
		// The radius and angle are nudged by terms of the point itself and then shifted by
		// (0.0065, 0.006). bd09ToGcj02 removes the shift first and evaluates the same terms at the
		// shifted point, so a round trip is close but not exact.
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		return new double[] { z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006 };
	}

	public static double[] bd09ToGcj02(double lng, double lat) {
		double x = lng - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.cos(theta), z * Math.sin(theta) };
	}

	private static boolean outOfChina(double lng, double lat) {
		// This is a plain longitude and latitude box. Every point inside it is offset.
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
