package com.fw.abl.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;
import com.fw.map.MapFragment2;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Hands the selected device's position to a navigation app as a geo: link, as WMain's
 * navigation button does, and closes.
 */
public class Navigation extends Activity implements
		WebServiceClient.ResponseListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No layout is set, so nothing shows while the answer is awaited.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebServiceClient client = new WebServiceClient(this, 0, true,
				"GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		params.put("Model", 0);
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		params.put("MapType", MapFragment2.getMapTypeName());
		params.put("Language", Locale.getDefault().toString());
		client.addListener(this);
		client.requestAsync(params);
	}

	@Override
	public void onResponse(String method, int requestId, String result) {
		try {
			JSONObject jo = new JSONObject(result);
			if (jo.getInt("state") == 0) {
				// olat/olng, not the map's lat/lng, as in WMain.
				double lat = Double.parseDouble(jo.getString("olat"));
				double lng = Double.parseDouble(jo.getString("olng"));
				// The same point goes in both the geo path and q; for example,
				// "geo:22.5,114.0?q=22.5,114.0".
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"
						+ lat + "," + lng + "?q=" + lat + "," + lng)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs for a zero state, a non-zero state and a failed parse alike, so this screen never
		// stays open.
		finish();
	}
}
