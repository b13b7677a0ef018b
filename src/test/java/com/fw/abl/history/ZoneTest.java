package com.fw.abl.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.DeviceZone;
import com.fw.abl.activity.DeviceZonePointG;
import com.fw.abl.activity.WMain;
import com.fw.devicesettings.R;
import com.fw.gps.util.WebServiceClient;
import com.fw.stub.webservice.WebServiceStub;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Geofences of device 1002 (model 160: WMain's status button opens them). */
@RunWith(RobolectricTestRunner.class)
public class ZoneTest {

	/**
	 * startOnce keeps one stub server for the whole run; reset restores its data so a fence saved
	 * by one test can't appear in another's list (the first check expects 0 rows).
	 */
	@Before
	public void clean() throws Exception {
		WebServiceStub.startOnce();
		WebServiceStub.reset();
	}

	/**
	 * Device login with 1002, then WMain's status button; returns once the zone list has its
	 * adapter.
	 */
	static DeviceZone openZones() throws Exception {
		Activity login = TestSupport.login(0, "358000000001002", "888888").get();
		WMain main = HistoryTest.open(WMain.class, TestSupport.nextStarted(login));
		main.findViewById(R.id.web_main_bar_menu_status).performClick();
		DeviceZone zone = HistoryTest.open(DeviceZone.class, HistoryTest.started(main, DeviceZone.class));
		// The list fills only after the server's reply, so counting rows before the adapter exists
		// would test nothing.
		TestSupport.waitFor(() -> ((ListView) zone.findViewById(R.id.zoneList)).getAdapter() != null);
		return zone;
	}

	static ListView list(Activity zone) {
		return zone.findViewById(R.id.zoneList);
	}

	/** DeviceZonePointG, opened; without Play services here its Google map never arrives. */
	static DeviceZonePointG openPoint(Intent intent) {
		// Checks the intent targets the map screen before building it, so a wrong target fails
		// here rather than building the wrong screen.
		assertEquals(DeviceZonePointG.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DeviceZonePointG.class, intent).setup().get();
	}

	@Test
	public void savedFenceIsListedOnReturnAndOpensForEditing() throws Exception {
		DeviceZone zone = openZones();
		assertEquals(0, list(zone).getCount());
		zone.findViewById(R.id.zoneAdd).performClick();
		Intent add = HistoryTest.started(zone, DeviceZonePointG.class);
		assertTrue(add.getBooleanExtra("New", false));
		// the map screen's save, with the parameters it sends for a device login
		HashMap<String, Object> fence = new HashMap<String, Object>();
		fence.put("UserID", -1);
		fence.put("DeviceID", 1002);
		fence.put("GeofenceName", "Park");
		fence.put("Lat", "22.55");
		fence.put("Lng", "114.06");
		fence.put("Radius", "300.0");
		fence.put("GeofenceID", 0);
		fence.put("MapType", "Baidu");
		String[] saved = new String[1];
		// Sends the save directly, because the map screen can't pick a centre without Play
		// services (see the next test's point_error).
		WebServiceClient ws = new WebServiceClient(zone, 0, false, "SaveGeofence");
		ws.addListener((method, id, result) -> saved[0] = result);
		ws.requestAsync(fence);
		TestSupport.waitFor(() -> saved[0] != null);
		// The reply is the new fence's id; it must be positive, and it is reused below to check
		// the edit intent.
		assertTrue(Integer.parseInt(saved[0]) > 0);
		// Result code 1 on the add intent is what makes DeviceZone load its list again.
		shadowOf(zone).receiveResult(add, 1, null);
		TestSupport.waitFor(() -> list(zone).getCount() == 1);
		assertEquals("Park", ((java.util.Map<?, ?>) list(zone).getItemAtPosition(0)).get("name"));
		assertEquals(zone.getString(R.string.radius) + ":300.0m",
				((java.util.Map<?, ?>) list(zone).getItemAtPosition(0)).get("radius"));

		shadowOf(list(zone)).performItemClick(0);
		Intent edit = HistoryTest.started(zone, DeviceZonePointG.class);
		assertFalse(edit.getBooleanExtra("New", true));
		assertEquals(Integer.parseInt(saved[0]), edit.getIntExtra("id", 0));
		DeviceZonePointG point = openPoint(edit);
		assertEquals(point.getString(R.string.editelEctronic),
				((TextView) point.findViewById(R.id.textView_Title)).getText().toString());
		assertEquals("Park", ((EditText) point.findViewById(R.id.editText_name)).getText().toString());
		// 300 m is step 2 of the 100 m steps
		assertEquals(2, ((SeekBar) point.findViewById(R.id.seekBar_Radius)).getProgress());
	}

	@Test
	public void newFenceNeedsANameAndAPointOnTheMap() throws Exception {
		DeviceZone zone = openZones();
		zone.findViewById(R.id.zoneAdd).performClick();
		Intent add = HistoryTest.started(zone, DeviceZonePointG.class);
		DeviceZonePointG point = openPoint(add);
		assertEquals(point.getString(R.string.addElectronic),
				((TextView) point.findViewById(R.id.textView_Title)).getText().toString());
		((EditText) point.findViewById(R.id.editText_name)).setText("  ");
		point.findViewById(R.id.button_save).performClick();
		assertEquals(point.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		// without a map there is no chosen centre, and nothing is sent
		((EditText) point.findViewById(R.id.editText_name)).setText("Park");
		point.findViewById(R.id.button_save).performClick();
		assertEquals(point.getString(R.string.point_error), ShadowToast.getTextOfLatestToast());
		// a save that the network lost (the client hands on null) is a failed save
		point.onResponse("SaveGeofence", 0, null);
		assertEquals(point.getString(R.string.savefailed), ShadowToast.getTextOfLatestToast());
		point.findViewById(R.id.button_back).performClick();
		assertTrue(point.isFinishing());
		// Back finishes with result 0, so DeviceZone has no reason to reload.
		assertEquals(0, shadowOf(point).getResultCode());
	}
}
