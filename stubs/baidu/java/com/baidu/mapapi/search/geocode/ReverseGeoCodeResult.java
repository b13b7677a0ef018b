// Stand-in for the Baidu search SDK: the address at a point and the named places near it.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
	String address;
	final List<PoiInfo> poiList = new ArrayList<PoiInfo>();

	public static class PoiInfo {
		final String name;
		final String address;
		final String direction;
		final int distance;

		PoiInfo(String name, String address, String direction, int distance) {
			this.name = name;
			this.address = address;
			this.direction = direction;
			this.distance = distance;
		}

		public String getName() {
			return name;
		}

		// where the point lies as seen from the place
		public String getDirection() {
			return direction;
		}

		public int getDistance() {
			return distance;
		}
	}

	public String getAddress() {
		return address;
	}

	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}
