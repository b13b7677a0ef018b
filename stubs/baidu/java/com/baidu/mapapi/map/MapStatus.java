// Stand-in for the Baidu map SDK: where a map looks (target, zoom) and the box it shows.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
	public final LatLng target;
	public final float zoom;
	/**
	 * Always 0 in this stub, unlike the SDK, which reports the map's actual rotation.
	 */
	public final float rotate = 0;
	public final LatLngBounds bound;

	MapStatus(LatLng target, float zoom, LatLngBounds bound) {
		this.target = target;
		this.zoom = zoom;
		this.bound = bound;
	}

	public static class Builder {
		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		// a target or zoom left unset keeps the map's own
		public MapStatus build() {
			return new MapStatus(target, zoom, null);
		}
	}
}
