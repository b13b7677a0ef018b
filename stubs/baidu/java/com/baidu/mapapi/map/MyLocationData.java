// Stand-in for the Baidu map SDK: the phone's position as the map shows it.
package com.baidu.mapapi.map;

public class MyLocationData {
	float accuracy;
	float direction;
	double latitude;
	double longitude;

	public static class Builder {
		private final MyLocationData data = new MyLocationData();

		public Builder accuracy(float accuracy) {
			data.accuracy = accuracy;
			return this;
		}

		public Builder direction(float direction) {
			data.direction = direction;
			return this;
		}

		public Builder latitude(double latitude) {
			data.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			data.longitude = longitude;
			return this;
		}

		public MyLocationData build() {
			MyLocationData built = new MyLocationData();
			built.accuracy = data.accuracy;
			built.direction = data.direction;
			built.latitude = data.latitude;
			built.longitude = data.longitude;
			return built;
		}
	}
}
