// Stand-in for the Baidu offline map SDK: download events (type 0: the record of city id state changed).
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
