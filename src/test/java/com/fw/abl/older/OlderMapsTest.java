package com.fw.abl.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.mapapi.map.MapView;
import com.fw.abl.R;
import com.fw.abl.TestSupport;
import com.fw.abl.activity.DeviceHistoryViewG;
import com.fw.abl.activity.DeviceTrackingG;
import com.fw.abl.activity.Main;
import com.fw.abl.activity.Monitoring;
import com.fw.abl.activity.MonitoringG;
import com.fw.abl.activity.Navigation;
import com.fw.gps.util.AppConfig;
import com.fw.map.CoordinatePoint;
import com.fw.map.GoogleMapView;
import com.fw.map.MapFragment2;
import com.fw.map.Marker2;
import com.fw.map.Overlay2;
import com.fw.stub.webservice.WebServiceStub;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Monitoring and Navigation (written for the Baidu map type), and the Google-map screens that open without a map. */
@RunWith(RobolectricTestRunner.class)
public class OlderMapsTest {

	@Test
	public void monitoringShowsAllDevicesSelectsTheNextAndCentresOnThePhone() throws Exception {
		// no map type stored yet: the map shown is Baidu's, and so are names and points
		MapFragment2.saveMapConfig(0, 1);
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().remove("FMapView.MapType").commit();
		assertEquals("BaiDu", MapFragment2.getMapTypeName());
		// On the Baidu type a new coordinate is taken as BD-09, so 22.5 in comes back as 22.5 with
		// zero tolerance.
		assertEquals(22.5, MapFragment2.createCoordinate(22.5, 114.0).getBd09Lat(), 0);
		OlderSupport.phoneAt(22.5405, 114.054);
		Main main = OlderSupport.loginAndOpenMain(1, "parent", "parent123").get();
		Monitoring monitoring = (Monitoring) OlderSupport.tab(main, 2);
		MapFragment2 map = (MapFragment2) monitoring.getFragmentManager().findFragmentById(R.id.monitoringMap);
		// the first answer fits every device (and the phone) into view
		TestSupport.waitFor(() -> map.getMapStatus() != null && map.getMapStatus().getZoom() > 8);
		assertTrue(((TextView) monitoring.findViewById(R.id.monitoringCountdown)).getText().toString()
				.matches("Refresh in 1?\\d s"));

		// Each click selects the next device: first 1001, then 1002.
		View next = monitoring.findViewById(R.id.monitoringNext);
		next.performClick();
		OlderSupport.idle();
		assertEquals(1001, AppConfig.getInstance(monitoring).getSelectedDevice());
		// A stationary device gets the extra parking-time line; the moving one below has none.
		assertTrue(shown(monitoring, "Xiaobao GPS Stationary\n\\d{4}/.*\nSpeed:[\\d.]+Km/h  Direction:\\S+\nParking time:\\d+min"));
		next.performClick();
		OlderSupport.idle();
		assertEquals(1002, AppConfig.getInstance(monitoring).getSelectedDevice());
		assertEquals("Nannan", AppConfig.getInstance(monitoring).getSelectedDeviceName());
		// Selecting a device centres on it at zoom 15, which assertCentre also checks.
		assertCentre(map, 22.533, 114.025);
		assertTrue(shown(monitoring, "Nannan GPS Moving\n\\d{4}/.*\nSpeed:[\\d.]+Km/h  Direction:\\S+"));
		// the marker given anew (as each refresh does): a tap on it reaches the new one
		Marker2[] tapped = new Marker2[1];
		// Same id as the selected device's marker and placed at the map centre, so a tap in the
		// middle of the view lands on it.
		Marker2 again = new Marker2();
		again.setId("marker_1002");
		again.setType(Overlay2.TYPE_CIRCLE);
		again.setIcon(R.drawable.arrow_0_n);
		again.setPosition(map.getMapStatus().getCenter());
		again.setOnMarkerClickListener(m -> tapped[0] = m);
		map.addOverlay(again);
		MapView view = (MapView) ((ViewGroup) monitoring.findViewById(R.id.mapViewContainer)).getChildAt(0);
		// A lone ACTION_UP at the view's centre is enough to count as the tap here.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		// The listener must receive the replacement, not the marker it replaced.
		assertSame(again, tapped[0]);

		monitoring.findViewById(R.id.monitoringMe).performClick();
		OlderSupport.idle();
		// My-location centres on the phone's WGS84 fix, also at zoom 15.
		assertCentre(map, 22.5405, 114.054);

		// 3 to 5 are Google types too: the Google map takes the Baidu map's place
		map.setMapType(3, 1);
		OlderSupport.idle();
		// Swapping the map fragment runs through a posted transaction, hence the idle before the
		// check.
		assertTrue(monitoring.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GoogleMapView));
	}

	@Test
	public void navigationHandsTheDevicePositionToAMapAppAndCloses() throws Exception {
		Main main = OlderSupport.loginAndOpenMain(1, "grandma", "123456").get();
		Activity home = OlderSupport.tab(main, 0);
		View page = ((ViewFlipper) home.findViewById(R.id.viewFlipper)).getChildAt(0);
		// This account's first page differs: no Voice intercom or Love reward, and Offline map and
		// Navigation appear on it.
		assertEquals(Arrays.asList("Tracking", "History", "Geofence", "Command", "Offline map", "Navigation",
				"Device messages", "Alarm settings", "Log out"), OlderSupport.texts(page));
		Intent intent = OlderSupport.clickTile(home, page, "Navigation");
		Navigation navigation = Robolectric.buildActivity(Navigation.class, intent).setup().get();
		// Navigation starts the view intent and finishes without showing anything.
		Intent view = TestSupport.nextStarted(navigation);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The device's point appears both as the geo centre and as the query.
		assertEquals("geo:22.533,114.025?q=22.533,114.025", view.getDataString());
		assertTrue(navigation.isFinishing());

		// without an answer it only closes
		WebServiceStub.endSessions();
		Navigation again = Robolectric.buildActivity(Navigation.class, intent).setup().get();
		TestSupport.waitFor(again::isFinishing);
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void googleMapTypeOpensTheGoogleScreensWithoutOfflineMapOrNavigation() throws Exception {
		WebServiceStub.startOnce();
		WebServiceStub.reset();
		TestSupport.nextStarted(TestSupport.login(1, "parent", "parent123").get());
		// the map type Login stores when the Google map is chosen (Login refuses it here: no Play services)
		AppConfig.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setMapType(1);
		// Main is built only after the map type is set; the tab classes checked below depend on
		// it.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Activity monitoring = OlderSupport.tab(main, 2);
		assertEquals(MonitoringG.class, monitoring.getClass());
		assertTrue(((TextView) monitoring.findViewById(R.id.textView_timeout)).getText().toString().matches("Refresh in 1?\\d s"));

		Activity home = OlderSupport.tab(main, 0);
		ViewFlipper pages = home.findViewById(R.id.viewFlipper);
		// One page only: the Google type has no Offline map or Navigation tiles.
		assertEquals(1, pages.getChildCount());
		assertEquals(Arrays.asList("Tracking", "Voice intercom", "History", "Geofence", "Command", "Love reward",
				"Device messages", "Alarm settings", "Log out"), OlderSupport.texts(pages.getChildAt(0)));
		Intent intent = OlderSupport.clickTile(home, pages.getChildAt(0), "Tracking");
		assertEquals(DeviceTrackingG.class.getName(), intent.getComponent().getClassName());
		DeviceTrackingG tracking = Robolectric.buildActivity(DeviceTrackingG.class, intent).setup().get();
		// Checked right after setup, before any answer has arrived.
		assertEquals("Xiaobao:" + tracking.getString(R.string.loading),
				((TextView) tracking.findViewById(R.id.textView_address)).getText().toString());
		tracking.findViewById(R.id.button_refresh).performClick();
		TestSupport.waitFor(() -> {
			try {
				// A failed read counts as not yet, so waitFor keeps polling.
				return WebServiceStub.lastCommand().length() > 0;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals("CR", new JSONObject(WebServiceStub.lastCommand()).getString("type"));

		// history playback opens; it fetches its points once the map is there, which never happens here
		DeviceHistoryViewG history = Robolectric.buildActivity(DeviceHistoryViewG.class,
				new Intent(main, DeviceHistoryViewG.class).putExtra("start", "2001/01/01 00:00:00")
						.putExtra("end", "2001/01/01 23:59:59")).setup().get();
		// After idling, the screen stays open waiting for its map rather than closing.
		OlderSupport.idle();
		assertFalse(history.isFinishing());
		assertTrue(history.findViewById(R.id.checkBox_play).isShown());
	}

	private static boolean shown(Activity activity, String regex) {
		return OlderSupport.texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.matches(regex));
	}

	private static void assertCentre(MapFragment2 map, double lat, double lng) {
		CoordinatePoint centre = map.getMapStatus().getCenter();
		// Every centring step checked here also sets zoom 15.
		assertEquals(15, map.getMapStatus().getZoom(), 0.01);
		assertEquals(lat, centre.getWgs84Lat(), 1e-4);
		assertEquals(lng, centre.getWgs84Lng(), 1e-4);
	}
}
