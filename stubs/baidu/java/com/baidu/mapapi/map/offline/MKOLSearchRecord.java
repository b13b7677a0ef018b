// Stand-in for the Baidu offline map SDK: a city whose map can be downloaded (size in bytes).
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public int size;
}
