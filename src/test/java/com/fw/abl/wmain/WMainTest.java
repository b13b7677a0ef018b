package com.fw.abl.wmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.fw.abl.TestSupport;
import com.fw.abl.activity.DeviceHistory;
import com.fw.abl.activity.DeviceInfo;
import com.fw.abl.activity.DeviceMessage;
import com.fw.abl.activity.Login;
import com.fw.abl.activity.More;
import com.fw.abl.activity.PanoView;
import com.fw.abl.activity.VoiceComm;
import com.fw.abl.activity.WMain;
import com.fw.abl.service.Alert;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;
import com.fw.map.BaiduMapFragment;
import com.fw.stub.webservice.WebServiceStub;

import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** WMain, the main map screen, on the Baidu map type after a device login, and PanoView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the map's drawing is read back from the legacy canvas
public class WMainTest {
	// BD-09 of device 1001's last fix (WGS84 22.548, 114.065), as GetTracking sends it for a Baidu map
	private static final double DEVICE_LAT = 22.550997, DEVICE_LNG = 114.076666;
	/**
	 * Saved so tearDown can restore it, since one test switches the JVM-wide default to Simplified
	 * Chinese.
	 */
	private final Locale locale = Locale.getDefault();
	/**
	 * The controller of the screen set up last, paused in tearDown. The panorama test pauses WMain
	 * before pointing this at PanoView, so only one poll thread is left to end.
	 */
	private ActivityController<?> open;

	@After
	public void tearDown() throws Exception {
		if (open != null)
			open.pause(); // ends the screen's 1 s poll thread
		Locale.setDefault(locale);
		// Server state a test changes, such as ended sessions or the saved device, must not reach
		// the next test.
		WebServiceStub.reset();
	}

	/** The phone: location and other permissions granted, GPS on, without a fix yet. */
	private static ShadowLocationManager phone() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE, Manifest.permission.RECORD_AUDIO);
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return lm;
	}

	private static void fix(ShadowLocationManager lm, double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Stamped with the current time so it counts as the newest of the last known fixes when
		// location starts.
		fix.setTime(System.currentTimeMillis());
		lm.simulateLocation(fix);
	}

	/** Logs the watch in and opens WMain as Login starts it, once the device marker is on the map. */
	private WMain login(String imei) throws Exception {
		Login login = TestSupport.login(0, imei, "888888").get();
		// Opens WMain with the intent Login started, so it carries the same extras as in the app.
		ActivityController<WMain> controller = Robolectric.buildActivity(WMain.class, TestSupport.nextStarted(login));
		open = controller.setup();
		WMain w = controller.get();
		// The tracking answer arrives asynchronously, and every test reads the device marker, so
		// wait until it is on the map.
		TestSupport.waitFor(() -> marker(w) != null);
		return w;
	}

	/**
	 * Depth-first search for the first MapView under the view. Returns null when there is none or
	 * the view is not a ViewGroup.
	 */
	private static MapView map(View v) {
		if (v instanceof MapView)
			return (MapView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (map(((ViewGroup) v).getChildAt(i)) != null)
				return map(((ViewGroup) v).getChildAt(i));
		return null;
	}

	private static MapView map(Activity a) {
		return map(a.getWindow().getDecorView());
	}

	private static Marker marker(Activity a) {
		// An empty list while no map is shown yet lets waitFor poll before the map exists instead
		// of throwing. Returns the first Marker in overlay order.
		for (Overlay o : map(a) == null ? new java.util.ArrayList<Overlay>() : map(a).getOverlays())
			if (o instanceof Marker)
				return (Marker) o;
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int countdown(Activity a) {
		// Keeps only the digits, so "Refresh in 8 s" gives 8. Text with no digit throws
		// NumberFormatException.
		return Integer.parseInt(text(a, R.id.fw_map_control_handle_countdown).replaceAll("\\D", ""));
	}

	/** Draws the view as the screen would and returns what was drawn. */
	private static ShadowLegacyCanvas draw(View v) {
		// A view not yet laid out has width or height 0, and createBitmap rejects a 0 size, so
		// each side is at least 1.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
				Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		// Under LEGACY graphics the canvas shadow records the draw calls, which the assertions
		// read back.
		return Shadow.extract(canvas);
	}

	private static void assertAt(double lat, double lng, com.baidu.mapapi.model.LatLng p) {
		// A tolerance of 1e-6 degrees, the last of the six decimals the positions are given in.
		assertEquals(lat, p.latitude, 1e-6);
		assertEquals(lng, p.longitude, 1e-6);
	}

	@Test
	public void showsDeviceMarkerStatusAddressDistanceAndRouteFromThePhone() throws Exception {
		// The phone has a fix before login, so the distance and the route are there from the first
		// tracking answer.
		fix(phone(), 22.5431, 114.0579);
		WMain w = login("358000000001001");
		TestSupport.waitFor(() -> text(w, R.id.web_main_device_address).contains(",")
				&& text(w, R.id.web_main_device_status).contains("\n"));
		MapView map = map(w);
		// the map that MapFragment2 shows through BaiduMapFragment carries the marker WMain added
		assertAt(DEVICE_LAT, DEVICE_LNG, marker(w).getPosition());
		ShadowLegacyCanvas drawn = draw(map);
		assertTrue(drawn.getDescription().contains("drawable/arrow_0_n "));
		TextView info = map.findViewById(R.id.infoTitle);
		assertTrue(info.getText().toString(), info.getText().toString().matches(
				"Xiaobao GPS Online\n\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\nSpeed:0\\.1Km/h  Direction:North"));
		assertEquals("Xiaobao\nOnline ", text(w, R.id.web_main_device_status));
		// not a zh locale: the address comes from the map's reverse geocoding
		assertTrue(text(w, R.id.web_main_device_address).startsWith("Xiaobao:深圳市福田区,深圳市民中心"));
		assertEquals("Distance: 910m", text(w, R.id.web_main_distance_to_object));
		// the route from the phone to the device: a green line 5 wide
		assertEquals(1, drawn.getPathPaintHistoryCount());
		assertEquals(0xFF00FF33, drawn.getDrawnPathPaint(0).getColor());
		assertEquals(5f, drawn.getDrawnPathPaint(0).getStrokeWidth(), 0);
	}

	@Test
	public void zhAddressFromTheServiceAndDistanceOnlyOnceThePhoneHasAFix() throws Exception {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		ShadowLocationManager lm = phone();
		WMain w = login("358000000001004");
		TestSupport.waitFor(() -> text(w, R.id.web_main_device_address).contains("附近"));
		assertEquals("Lele:12 Garden Road, Futian District, Shenzhen附近730米", text(w, R.id.web_main_device_address));
		// a WIFI fix: no speed or course in the snippet
		assertTrue(((TextView) map(w).findViewById(R.id.infoTitle)).getText().toString()
				.matches("Lele WIFI Online\n[0-9/: ]+\n"));
		// No phone fix yet, so the distance stays hidden and the marker is the only overlay, with
		// no route.
		assertEquals(View.GONE, w.findViewById(R.id.web_main_distance_to_object).getVisibility());
		assertEquals(1, map(w).getOverlays().size());

		fix(lm, 22.5231, 114.0551);
		TestSupport.waitFor(() -> w.findViewById(R.id.web_main_distance_to_object).getVisibility() == View.VISIBLE);
		assertEquals("Distance: 2km", text(w, R.id.web_main_distance_to_object));
		assertEquals(1, draw(map(w)).getPathPaintHistoryCount());
	}

	@Test
	public void zoomsToEachLimitTogglesTrafficAndCentresOnDeviceAndPhone() throws Exception {
		fix(phone(), 22.5431, 114.0579);
		WMain w = login("358000000001001");
		BaiduMap map = map(w).getMap();
		View in = w.findViewById(R.id.main_map_icon_zoomin), out = w.findViewById(R.id.main_map_icon_zoomout);
		// At most 30 clicks, so a button that never disables fails the assertion instead of
		// looping forever.
		for (int i = 0; in.isEnabled() && i < 30; i++)
			in.performClick();
		assertFalse(in.isEnabled());
		assertTrue(out.isEnabled());
		// The zoom lands exactly on the map's limit, hence a delta of 0.
		assertEquals(map.getMaxZoomLevel(), map.getMapStatus().zoom, 0);
		for (int i = 0; out.isEnabled() && i < 30; i++)
			out.performClick();
		assertFalse(out.isEnabled());
		assertTrue(in.isEnabled());
		assertEquals(map.getMinZoomLevel(), map.getMapStatus().zoom, 0);

		// The traffic toggle is seen only through the map's background colour.
		int normal = ((ColorDrawable) map(w).getBackground()).getColor();
		CheckBox traffic = w.findViewById(R.id.web_main_traffic_selector);
		traffic.performClick();
		assertNotEquals(normal, ((ColorDrawable) map(w).getBackground()).getColor());
		traffic.performClick();
		assertEquals(normal, ((ColorDrawable) map(w).getBackground()).getColor());

		w.findViewById(R.id.web_main_bar_menu_lowe).performClick();
		assertAt(DEVICE_LAT, DEVICE_LNG, map.getMapStatus().target);
		// the app's zoom 15 in the map's own levels
		assertEquals(16.74, map.getMapStatus().zoom, 0.01);
		w.findViewById(R.id.web_main_bar_menu_lowe2).performClick();
		// BD-09 of the phone's fix
		assertAt(22.546042, 114.069564, map.getMapStatus().target);
	}

	@Test
	public void navigateOpensGeoViewAtTheDevicesOriginalCoordinates() throws Exception {
		phone();
		WMain w = login("358000000001001");
		w.findViewById(R.id.web_main_bar_menu_lowe4).performClick();
		Intent view = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The geo URI carries the device's WGS84 coordinates, not the BD-09 ones the marker shows.
		assertEquals("geo:22.548,114.065?q=22.548,114.065", view.getDataString());
		// the map's provider receiver goes with the pause and comes back on resume
		Intent providers = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);
		open.pause();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(providers).isEmpty());
		open.resume();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(providers).isEmpty());
	}

	@Test
	public void baiduMapFillsAnUnsetStatusAndRedrawsTheVehicleAfterClearAndLocationRestart() throws Exception {
		ShadowLocationManager lm = phone();
		// A plain Activity hosts BaiduMapFragment on its own, without WMain.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		BaiduMapFragment f = BaiduMapFragment.newInstance();
		a.getFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		TestSupport.waitFor(() -> f.getMapStatus() != null && f.getMapStatus().getCenter() != null);
		f.setMyLocationEnabled(true);
		f.setSensorEnabled(true);
		fix(lm, 22.5431, 114.0579);
		TestSupport.waitFor(() -> marker(a) != null);
		// Clearing removes the vehicle marker. Restarting my-location must draw it again, which
		// the wait below checks.
		f.clearOverlays();
		f.setMyLocationEnabled(false);
		f.setMyLocationEnabled(true);
		TestSupport.waitFor(() -> marker(a) != null);
	}

	@Test
	public void callDialsTheDeviceNumberOrOpensDeviceInfoWithoutOne() throws Exception {
		phone();
		WMain w = login("358000000001001");
		// Kept so the wait can tell when a new dialog replaces it.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		w.findViewById(R.id.main_control_bar_vcall).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("13900001001", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work, so the dial intent has been started before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900001001", dial.getDataString());

		// the number is removed on the server (as DeviceInfo saves it)
		HashMap<String, Object> device = new HashMap<String, Object>();
		// The device as DeviceInfo saves it, with PhoneNumbe empty.
		for (String[] p : new String[][] { { "DeviceName", "Xiaobao" }, { "CarNum", "" }, { "PhoneNumbe", "" },
				{ "CarUserName", "Lin Hua" }, { "CellPhone", "13800000001" }, { "IsLBS", "1" }, { "IsWifi", "1" } })
			device.put(p[0], p[1]);
		device.put("DeviceID", 1001);
		final String[] saved = new String[1];
		WebServiceClient client = new WebServiceClient(w, 0, false, "UpdateDevice");
		client.addListener((method, id, response) -> saved[0] = response);
		client.requestAsync(device);
		// Waits for the server's answer, so the next call button press sees the device without a
		// number.
		TestSupport.waitFor(() -> saved[0] != null);
		w.findViewById(R.id.main_control_bar_vcall).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(w.getString(R.string.fw_device_phone_unavailable), shadowOf(none).getMessage().toString());
		none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DeviceInfo.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void locateNowSendsCrAndToastsThatItIsSending() throws Exception {
		phone();
		WMain w = login("358000000001001");
		w.findViewById(R.id.main_control_bar_feedback).performClick();
		// The toast appears asynchronously after the click.
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(w.getString(R.string.commandsending), ShadowToast.getTextOfLatestToast());
		String command = WebServiceStub.lastCommand();
		assertTrue(command, command.contains("\"type\":\"CR\"") && command.contains("\"device\":1001"));
	}

	@Test
	public void countdownRequestsTrackingAgainAndAnEndedSessionOpensLogin() throws Exception {
		phone();
		WMain w = login("358000000001001");
		WebServiceStub.endSessions();
		// "Refresh in N s", one less each second (two waits: each gives up after 15 s)
		TestSupport.waitFor(() -> countdown(w) <= 8);
		TestSupport.waitFor(() -> countdown(w) <= 3);
		assertTrue(text(w, R.id.fw_map_control_handle_countdown).matches("Refresh in [0-3] s"));
		// Not finished while the countdown is above 0.
		assertFalse(w.isFinishing());
		// at 0 the countdown asks GetTracking again, which answers 3001 now
		Intent next = TestSupport.nextStarted(w);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(w.isFinishing());
		// Leaving for Login also stops the Alert service.
		assertEquals(Alert.class.getName(), shadowOf(w).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void panoramaFacesTheCourseRoundedTo45AndRedrawsWhenTheAnswerChanges() throws Exception {
		phone();
		WMain w = login("358000000001002");
		w.findViewById(R.id.web_main_bar_menu_lowe5).performClick();
		ActivityController<PanoView> controller = Robolectric.buildActivity(PanoView.class,
				shadowOf(w).getNextStartedActivity());
		// Pausing WMain ends its poll thread, which tearDown would otherwise not reach once open
		// points to PanoView.
		open.pause();
		open = controller.setup();
		PanoView pano = controller.get();
		MapView small = map(pano);
		// The small map gains its direction icon as a child once the first answer is shown.
		TestSupport.waitFor(() -> small.getChildCount() > 0);
		// device 1002 last went south-west, course 242
		ShadowLegacyCanvas panorama = draw(pano.findViewById(R.id.panorama));
		// Course 242 to the nearest 45: 242 / 45 is about 5.38, which rounds to 5, and 5 * 45 =
		// 225.
		assertEquals("22.536201, 114.036536  225°", panorama.getDrawnTextEvent(0).text);
		assertAt(22.536201, 114.036536, small.getMap().getMapStatus().target);
		assertEquals(18f, small.getMap().getMapStatus().zoom, 0);
		ImageView icon = (ImageView) small.getChildAt(0);
		// The south-west arrow matches the rounded course of 225.
		assertEquals(R.drawable.arrow_0_sw, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// the next poll (every 15 s) answers for another position and course
		AppConfig.getInstance(pano).setSelectedDevice(1001);
		// 5 s here plus up to 15 s in waitFor covers one 15 s poll interval.
		Thread.sleep(5000);
		// Only device 1001 lies above latitude 22.55 (22.550997 against 22.536201).
		TestSupport.waitFor(() -> small.getMap().getMapStatus().target.latitude > 22.55);
		assertAt(DEVICE_LAT, DEVICE_LNG, small.getMap().getMapStatus().target);
		assertEquals("22.550997, 114.076666  0°", draw(pano.findViewById(R.id.panorama)).getDrawnTextEvent(0).text);
		// The same icon view is reused, not a second one added, so the drawable is read from the
		// view held above.
		assertEquals(1, small.getChildCount());
		assertEquals(R.drawable.arrow_0_n, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void barButtonsOpenTheirScreens() throws Exception {
		phone();
		WMain w = login("358000000001001");
		int[] buttons = { R.id.web_main_bar_menu_status, R.id.web_main_bar_menu_tracks, R.id.web_main_bar_menu_message,
				R.id.main_control_bar_settings };
		// a model 155 watch gets voice chat; a device login gets the device's messages
		Class<?>[] screens = { VoiceComm.class, DeviceHistory.class, DeviceMessage.class, More.class };
		// buttons and screens are paired by index and must stay the same length and order.
		for (int i = 0; i < buttons.length; i++) {
			w.findViewById(buttons[i]).performClick();
			// Reading the started activity consumes it, so each click is checked against its own
			// screen.
			assertEquals(screens[i].getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
