// Stand-in for the Baidu offline map SDK: a city's download record (status 1 downloading, 3 paused, 4 done).
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	public int ratio;
	public int status;
	public boolean update;

	MKOLUpdateElement copy() {
		MKOLUpdateElement copy = new MKOLUpdateElement();
		copy.cityID = cityID;
		copy.cityName = cityName;
		copy.ratio = ratio;
		copy.status = status;
		copy.update = update;
		return copy;
	}
}
