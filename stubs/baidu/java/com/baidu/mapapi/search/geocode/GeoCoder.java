// Stand-in for the Baidu search SDK: reverse geocoding from the named places of places.txt (bd09ll),
// those within 10 km, nearest first; none near gives RESULT_NOT_FOUND.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeoCoder {
	private static final double NEAR = 10000;
	private static final String[] DIRECTIONS = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Answers from places.txt, not Baidu's service, and returns nothing where the SDK returns
	 * whether the search was sent.
	 */
	public void reverseGeoCode(ReverseGeoCodeOption option) {
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		double lat = option.location.latitude, lng = option.location.longitude;
		for (String[] place : places()) {
			double placeLat = Double.parseDouble(place[2]), placeLng = Double.parseDouble(place[3]);
			double distance = DistanceUtil.getDistance(new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6)),
					new GeoPoint((int) Math.round(placeLat * 1e6), (int) Math.round(placeLng * 1e6)));
			if (distance > NEAR)
				continue;
			double bearing = Math.toDegrees(Math.atan2((lng - placeLng) * Math.cos(Math.toRadians(lat)), lat - placeLat));
			String direction = DIRECTIONS[(int) Math.round((bearing + 360) / 45) % 8];
			result.poiList.add(new ReverseGeoCodeResult.PoiInfo(place[0], place[1], direction, (int) Math.round(distance)));
		}
		if (!result.poiList.isEmpty()) {
			Collections.sort(result.poiList, new Comparator<ReverseGeoCodeResult.PoiInfo>() {
				@Override
				public int compare(ReverseGeoCodeResult.PoiInfo a, ReverseGeoCodeResult.PoiInfo b) {
					return a.distance - b.distance;
				}
			});
			result.address = result.poiList.get(0).address;
			result.error = SearchResult.ERRORNO.NO_ERROR;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetReverseGeoCodeResult(result);
			}
		});
	}

	// name|address|latitude|longitude per line
	private static List<String[]> places() {
		List<String[]> places = new ArrayList<String[]>();
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(GeoCoder.class.getResourceAsStream("places.txt"), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				String[] fields = line.split("\\|");
				if (!line.startsWith("#") && fields.length == 4)
					places.add(fields);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return places;
	}
}
