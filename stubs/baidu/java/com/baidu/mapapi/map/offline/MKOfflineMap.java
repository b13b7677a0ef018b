// Stand-in for the Baidu offline map SDK: the city list of cities.txt, and download records whose ratio
// rises by 10 on each getAllUpdateInfo call until done, with a type 0 event for each change.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	private static final int DOWNLOADING = 1;
	private static final int PAUSED = 3;
	private static final int FINISHED = 4;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Integer, MKOLUpdateElement> records = new LinkedHashMap<Integer, MKOLUpdateElement>();
	private MKOfflineMapListener listener;

	public void init(MKOfflineMapListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		ArrayList<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(MKOfflineMap.class.getResourceAsStream("cities.txt"), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				String[] fields = line.split("\\|");
				if (line.startsWith("#") || fields.length < 3)
					continue;
				MKOLSearchRecord city = new MKOLSearchRecord();
				city.cityID = Integer.parseInt(fields[0].trim());
				city.cityName = fields[1].trim();
				city.size = Integer.parseInt(fields[2].trim());
				cities.add(city);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cities;
	}

	public void start(int cityID) {
		MKOLUpdateElement record = records.get(cityID);
		if (record == null) {
			for (MKOLSearchRecord city : getOfflineCityList()) {
				if (city.cityID == cityID) {
					record = new MKOLUpdateElement();
					record.cityID = cityID;
					record.cityName = city.cityName;
					records.put(cityID, record);
					break;
				}
			}
		}
		if (record != null && record.ratio < 100) {
			record.status = DOWNLOADING;
			changed(cityID);
		}
	}

	public void pause(int cityID) {
		MKOLUpdateElement record = records.get(cityID);
		if (record != null && record.status == DOWNLOADING) {
			record.status = PAUSED;
			changed(cityID);
		}
	}

	public void remove(int cityID) {
		records.remove(cityID);
	}

	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		ArrayList<MKOLUpdateElement> list = new ArrayList<MKOLUpdateElement>();
		for (MKOLUpdateElement record : records.values()) {
			if (record.status == DOWNLOADING) {
				record.ratio = Math.min(100, record.ratio + 10);
				if (record.ratio == 100)
					record.status = FINISHED;
				changed(record.cityID);
			}
			list.add(record.copy());
		}
		return list;
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		MKOLUpdateElement record = records.get(cityID);
		return record == null ? null : record.copy();
	}

	private void changed(final int cityID) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetOfflineMapState(0, cityID);
			}
		});
	}
}
