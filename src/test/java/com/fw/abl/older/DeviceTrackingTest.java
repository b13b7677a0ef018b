package com.fw.abl.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.abl.R;
import com.fw.abl.TestSupport;
import com.fw.abl.activity.DeviceTracking;
import com.fw.abl.activity.Main;
import com.fw.map.CoordinatePoint;
import com.fw.stub.webservice.WebServiceStub;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** DeviceTracking (the older Baidu map API), opened from Home's Tracking tile. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTrackingTest {

	/**
	 * Opens Tracking as a user would: log in, show Home's first page, click its Tracking tile,
	 * then build the activity from the intent that click started. It returns only once the address
	 * stops ending in the loading text, so callers assert on the answered position.
	 */
	private static DeviceTracking openTracking(int tab, String account, String password) throws Exception {
		Main main = OlderSupport.loginAndOpenMain(tab, account, password).get();
		Activity home = OlderSupport.tab(main, 0);
		View page = ((android.widget.ViewFlipper) home.findViewById(R.id.viewFlipper)).getChildAt(0);
		Intent intent = OlderSupport.clickTile(home, page, "Tracking");
		DeviceTracking tracking = Robolectric.buildActivity(DeviceTracking.class, intent).setup().get();
		TextView address = tracking.findViewById(R.id.textView_address);
		TestSupport.waitFor(() -> !address.getText().toString().endsWith(tracking.getString(R.string.loading)));
		return tracking;
	}

	@Test
	public void showsDeviceWithAddressDistanceAndLineAndAsksItToLocate() throws Exception {
		// The phone's fix is placed before login, so the distance line and the my-location button
		// have a position to use.
		OlderSupport.phoneAt(22.5405, 114.054);
		DeviceTracking tracking = openTracking(1, "parent", "parent123");
		MapView map = tracking.findViewById(R.id.bmapsView);
		assertEquals("Xiaobao:Sunshine Primary School, 8 Fuhua Road, Futian District, Shenzhen",
				text(tracking, R.id.textView_address));
		// "1?\d" accepts 0 to 19 seconds, so a countdown tick between the load and this check does
		// not fail it.
		assertTrue(text(tracking, R.id.textView_timeout).matches("Refresh in 1?\\d s"));
		// Phone at 22.5405,114.054 and device at 22.548,114.065 are roughly 1.4 km apart, shown
		// here as 1km.
		assertEquals("Distance between you and the device 1km", text(tracking, R.id.textView_distance));
		assertTrue(text(map, R.id.textcache).matches("Xiaobao GPS .*\n\\d{4}/.*\nSpeed:[\\d.]+Km/h  Direction:\\S+"));
		GeoPoint device = markPoint(map);
		// The icon's point is BD-09 in millionths of a degree; dividing by 1e6 gives degrees
		// before converting back to WGS84.
		assertWgs(22.548, 114.065, device.getLatitudeE6() / 1e6, device.getLongitudeE6() / 1e6);
		// Phone and device are far apart here, so one line joins them; the nearby case below draws
		// none.
		assertEquals(1, lines(map));

		float zoom = map.getZoomLevel();
		tracking.findViewById(R.id.button_zoomin).performClick();
		assertEquals(zoom + 1, map.getZoomLevel(), 0.01);
		tracking.findViewById(R.id.button_zoomout).performClick();
		assertEquals(zoom, map.getZoomLevel(), 0.01);
		// Centring on the watch also sets zoom 15, whatever zoom the buttons left.
		tracking.findViewById(R.id.btn_watchlocat).performClick();
		LatLng centre = map.getMap().getMapStatus().target;
		assertEquals(15, map.getZoomLevel(), 0.01);
		assertWgs(22.548, 114.065, centre.latitude, centre.longitude);
		tracking.findViewById(R.id.btn_mlocat).performClick();
		centre = map.getMap().getMapStatus().target;
		assertWgs(22.5405, 114.054, centre.latitude, centre.longitude);
		// The map type is seen only through the background colour; only a change is checked, not a
		// value.
		int street = ((ColorDrawable) map.getBackground()).getColor();
		((CheckBox) tracking.findViewById(R.id.checkBox_maptype)).setChecked(true);
		assertTrue(street != ((ColorDrawable) map.getBackground()).getColor());

		// model 155: refresh asks the watch for its position (CR)
		tracking.findViewById(R.id.button_refresh).performClick();
		// The command goes out off the main thread; wait until the stub has recorded it.
		TestSupport.waitFor(() -> lastCommand().length() > 0);
		JSONObject command = new JSONObject(lastCommand());
		assertEquals("CR", command.getString("type"));
		assertEquals(1001, command.getInt("device"));
		// With the sessions ended, the same click must fail and show the send-failed toast.
		WebServiceStub.endSessions();
		tracking.findViewById(R.id.button_refresh).performClick();
		String failed = tracking.getString(R.string.command_send_failed);
		TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void wifiFixNearThePhoneIsDrawnAtThePhoneWithoutLineAndRefreshFetchesAgain() throws Exception {
		OlderSupport.phoneAt(22.5479, 114.0551);
		DeviceTracking tracking = openTracking(0, "358000000001004", "888888");
		MapView map = tracking.findViewById(R.id.bmapsView);
		// A fix this close to the phone shows the nearby text instead of a distance.
		assertEquals(tracking.getString(R.string.nearby), text(tracking, R.id.textView_distance));
		assertEquals(0, lines(map));
		GeoPoint drawn = markPoint(map);
		assertWgs(22.5479, 114.0551, drawn.getLatitudeE6() / 1e6, drawn.getLongitudeE6() / 1e6);
		assertTrue(text(map, R.id.textcache).startsWith("Lele WIFI "));

		// model 174: refresh fetches the position again, with the wait dialog of a first load
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		tracking.findViewById(R.id.button_refresh).performClick();
		// A different latest dialog means the wait dialog has been shown again.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		assertEquals(tracking.getString(R.string.waiting_data), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tipTextView));
		// This model fetches the position again and sends no command, so the stub records nothing.
		assertEquals("", lastCommand());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * Wraps the checked exception so the call can be used inside waitFor lambdas.
	 */
	private static String lastCommand() {
		try {
			return WebServiceStub.lastCommand();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Where the device's icon is placed on the map. */
	private static GeoPoint markPoint(MapView map) {
		// The first visible ImageView child is taken as the device icon; hidden ones are skipped.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof ImageView && map.getChildAt(i).getVisibility() == View.VISIBLE)
				return ((MapView.LayoutParams) map.getChildAt(i).getLayoutParams()).point;
		throw new AssertionError("no device icon");
	}

	/** The lines drawn on the map's graphics overlay. */
	private static int lines(MapView map) throws Exception {
		// Reads the overlay's private "graphics" list by reflection. Only the first
		// GraphicsOverlay is counted, and 0 when there is none.
		Field graphics = GraphicsOverlay.class.getDeclaredField("graphics");
		graphics.setAccessible(true);
		for (Overlay overlay : map.getOverlays())
			if (overlay instanceof GraphicsOverlay)
				return ((List<?>) graphics.get(overlay)).size();
		return 0;
	}

	/** A BD-09 point (the Baidu map's datum) is within about 10 m of the WGS84 one. */
	private static void assertWgs(double lat, double lng, double bdLat, double bdLng) {
		CoordinatePoint point = new CoordinatePoint(3, bdLat, bdLng);
		// 1e-4 degrees of latitude is about 11 m.
		assertEquals(lat, point.getWgs84Lat(), 1e-4);
		assertEquals(lng, point.getWgs84Lng(), 1e-4);
	}
}
