package com.fw.abl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selected device's geofences; add and edit go through DeviceZonePointG.
 */
public class DeviceZone extends Activity implements
		WebServiceClient.ResponseListener {
	private ListView listView;
	private JSONArray zones = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_zone);
		findViewById(R.id.zoneAdd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openZone(null);
			}
		});
		listView = (ListView) findViewById(R.id.zoneList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are built in the same order as zones, so the row position indexes zones
				// directly.
				openZone(zones.optJSONObject(position));
			}
		});
		requestZones();
	}

	private void requestZones() {
		WebServiceClient client = new WebServiceClient(this, 0, true,
				"GetGeofence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		client.addListener(this);
		client.requestAsync(params);
	}

	private void openZone(JSONObject zone) {
		Intent intent = new Intent(this, DeviceZonePointG.class);
		// New tells DeviceZonePointG whether to create or edit. The other extras are sent only for
		// an existing fence.
		intent.putExtra("New", zone == null);
		if (zone != null) {
			// The opt getters give 0 or "" for missing keys instead of throwing.
			intent.putExtra("id", zone.optInt("id"));
			intent.putExtra("name", zone.optString("name"));
			intent.putExtra("lat", zone.optString("lat"));
			intent.putExtra("lng", zone.optString("lng"));
			intent.putExtra("radius", zone.optString("radius"));
		}
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// DeviceZonePointG answers 1 once a fence is saved.
		if (resultCode == 1) {
			// Reload from the server so the list shows the saved fence. Any other result code
			// leaves the list as it is.
			requestZones();
		}
	}

	@Override
	public void onResponse(String method, int requestId, String result) {
		try {
			JSONObject json = new JSONObject(result);
			// A non-zero state empties the list. A parse failure keeps the previous zones, so the
			// rebuilt rows still match what a click opens.
			zones = json.getInt("state") == 0 ? json.getJSONArray("arr")
					: new JSONArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; i < zones.length(); i++) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", zones.optJSONObject(i).optString("name"));
			// For example, a radius of 120 shows as the radius label followed by ":120m".
			row.put("radius", getString(R.string.radius) + ":"
					+ zones.optJSONObject(i).optString("radius") + "m");
			rows.add(row);
		}
		listView.setAdapter(new SimpleAdapter(this, rows,
				android.R.layout.simple_list_item_2, new String[] { "name",
						"radius" }, new int[] { android.R.id.text1,
						android.R.id.text2 }));
	}
}
