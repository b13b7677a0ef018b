// Stand-in for the Baidu map SDK: places a child view of MapView at a map point (align bits as in MapView.LayoutParams).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapViewLayoutParams extends MapView.LayoutParams {
	public enum ELayoutMode {
		mapMode
	}

	MapViewLayoutParams(LatLng position, int align) {
		super(WRAP_CONTENT, WRAP_CONTENT, position == null ? null : BaiduMap.geoPoint(position), align);
	}

	public static class Builder {
		private LatLng position;
		private int align = BOTTOM_CENTER;

		public Builder position(LatLng position) {
			this.position = position;
			return this;
		}

		public Builder align(int alignX, int alignY) {
			align = alignX | alignY;
			return this;
		}

		// map mode is the only mode: the view follows its point
		public Builder layoutMode(ELayoutMode mode) {
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(position, align);
		}
	}
}
