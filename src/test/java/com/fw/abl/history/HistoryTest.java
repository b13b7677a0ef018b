package com.fw.abl.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.fw.abl.TestSupport;
import com.fw.abl.activity.DeviceHistory;
import com.fw.abl.activity.DeviceHistoryView;
import com.fw.abl.activity.WMain;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.stub.webservice.WebServiceStub;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** History query (DeviceHistory) and playback (DeviceHistoryView) for device 1001 on the Baidu map. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * The points of the last query's reply, set by query().
	 */
	private JSONArray points;

	@Before
	public void clean() throws Exception {
		WebServiceStub.startOnce();
		WebServiceStub.reset();
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Checks the target screen first, so a wrong screen fails here and not inside setup().
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next started screen of class cls (WMain's permission requests are passed over). */
	static Intent started(Activity a, Class<?> cls) {
		Intent intent;
		// Each nextStarted call takes one intent off the queue. Intents with no component, which
		// are WMain's permission requests, and other screens are skipped.
		do
			intent = TestSupport.nextStarted(a);
		while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName()));
		return intent;
	}

	/** Logs in as device 1001 and presses WMain's history button. */
	static DeviceHistory openHistory() throws Exception {
		Activity login = TestSupport.login(0, "358000000001001", "888888").get();
		WMain main = open(WMain.class, TestSupport.nextStarted(login));
		main.findViewById(R.id.web_main_bar_menu_tracks).performClick();
		return open(DeviceHistory.class, started(main, DeviceHistory.class));
	}

	static void pickDate(Activity a, int field, int daysFromToday) {
		// daysFromToday is relative to the real clock. Calendar.MONTH and updateDate are both
		// 0-based, so the month is passed through without a shift.
		a.findViewById(field).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, daysFromToday);
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pickTimeNow(Activity a, int field, Calendar now) {
		a.findViewById(field).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Custom range: the last 24 hours, set through the pickers. */
	static void pickLastDay(DeviceHistory history) {
		// The date of each end is picked before its time, because a newly picked start date moves
		// the end to 23:59 of that day.
		Calendar now = Calendar.getInstance();
		history.findViewById(R.id.radioCustom).performClick();
		pickDate(history, R.id.startDateTextEdit, -1);
		pickTimeNow(history, R.id.startTimeTextEdit, now);
		pickDate(history, R.id.endDateTextEdit, 0);
		pickTimeNow(history, R.id.endTimeTextEdit, now);
	}

	/** Queries, keeps the reply's points and opens the playback screen once its map has the track. */
	DeviceHistoryView query(DeviceHistory history) throws Exception {
		history.findViewById(R.id.queryButton).performClick();
		Intent intent = started(history, DeviceHistoryView.class);
		// The reply is read from AppConfig.lastValue once the next screen has started, which means
		// the answer has arrived.
		points = new JSONObject(AppConfig.lastValue).getJSONArray("devices");
		DeviceHistoryView view = open(DeviceHistoryView.class, intent);
		// Overlays on the map mean the track has been drawn.
		TestSupport.waitFor(() -> map(view) != null && !map(view).getOverlays().isEmpty());
		return view;
	}

	static MapView map(Activity a) {
		return find(a.getWindow().getDecorView(), MapView.class);
	}

	/**
	 * Depth-first search. It returns the first view of that class, or null if there is none.
	 */
	static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	static int count(Activity a, Class<? extends Overlay> cls) {
		int n = 0;
		for (Overlay o : map(a).getOverlays())
			n += cls.isInstance(o) ? 1 : 0;
		return n;
	}

	static String window(Activity a) {
		return ((TextView) map(a).findViewById(R.id.infoTitle)).getText().toString();
	}

	/**
	 * Builds the stop-time text: the label, ":", the hours with the hour unit, then the minutes
	 * with the minute unit.
	 */
	static String stopText(Activity a, int hours, int mins) {
		return a.getString(R.string.lable_stoptime) + ":" + hours + a.getString(R.string.hour) + mins
				+ a.getString(R.string.min);
	}

	/**
	 * A "g" of 0 marks an LBS fix.
	 */
	static boolean hasLbs(JSONArray points) throws Exception {
		for (int i = 0; i < points.length(); i++)
			if (points.getJSONObject(i).getInt("g") == 0)
				return true;
		return false;
	}

	@Test
	public void queryOfTheLastDayPlaysBackItsPointsAndRoute() throws Exception {
		DeviceHistory history = openHistory();
		pickLastDay(history);
		DeviceHistoryView view = query(history);
		// 17 fixes in the last day, 2 of them LBS: the LBS box starts unchecked, the line box checked
		assertEquals(15, points.length());
		assertFalse(hasLbs(points));
		// There is one marker per point plus the moving marker.
		assertEquals(15 + 1, count(view, Marker.class));
		// With the line box checked, the route is the only overlay that is not a marker.
		assertEquals(1, map(view).getOverlays().size() - count(view, Marker.class));
		// The bar's maximum is the last point's index: 15 points give 14.
		assertEquals(14, ((SeekBar) view.findViewById(R.id.progressBar1)).getMax());
		// the first point: a WIFI fix, stopped since 6 h 10 min
		String first = window(view);
		assertTrue(first, first.contains("WIFI\n" + points.getJSONObject(0).getString("pt")));
		assertTrue(first, first.endsWith(stopText(view, 6, 10)));
	}

	@Test
	public void aTrackOf101PointsOpensAtItsFirstPoint() throws Exception {
		// 101 points leave the bar's maximum at its first value, 100
		JSONArray devices = new JSONArray();
		for (int i = 0; i < 101; i++)
			devices.put(new JSONObject().put("pt", "p" + i).put("lat", String.valueOf(22.5 + i / 1000.0)).put("lng", "114.05")
					.put("c", "0").put("s", "9.0").put("stop", 0).put("g", 1).put("stm", "0"));
		// The playback screen reads its track from AppConfig.lastValue, so setting it here takes
		// the place of a query. The points lie 0.001° of latitude apart, about 111 m.
		AppConfig.lastValue = new JSONObject().put("state", 0).put("devices", devices).toString();
		DeviceHistoryView view = Robolectric.buildActivity(DeviceHistoryView.class).setup().get();
		TestSupport.waitFor(() -> map(view) != null && !map(view).getOverlays().isEmpty());
		assertEquals(101 + 1, count(view, Marker.class));
		// The window opens on point p0, and a g of 1 is shown as GPS.
		assertTrue(window(view), window(view).contains("GPS\np0"));
	}

	@Test
	public void boxesAskForLbsFixesAndLeaveOutTheRoute() throws Exception {
		DeviceHistory history = openHistory();
		pickLastDay(history);
		((CheckBox) history.findViewById(R.id.checkBoxLbs)).setChecked(true);
		((CheckBox) history.findViewById(R.id.checkBoxDrawLine)).setChecked(false);
		DeviceHistoryView view = query(history);
		assertEquals(17, points.length());
		assertTrue(hasLbs(points));
		assertEquals(17 + 1, count(view, Marker.class));
		assertEquals(0, map(view).getOverlays().size() - count(view, Marker.class));
		// With LBS fixes included, the first window starts with the device name and "LBS".
		assertTrue(window(view), window(view).startsWith(AppConfig.getInstance(view).getSelectedDeviceName() + " LBS\n"));
	}

	@Test
	public void rangeRulesRefuseOrFindNothing() throws Exception {
		DeviceHistory history = openHistory();
		history.findViewById(R.id.radioCustom).performClick();
		// a start date moves the end to 23:59 of that day; an end date before it is refused
		pickDate(history, R.id.startDateTextEdit, 1);
		pickDate(history, R.id.endDateTextEdit, 0);
		history.findViewById(R.id.queryButton).performClick();
		assertEquals(history.getString(R.string.invalid_time),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// yesterday 00:00 to today 23:59 spans 48 h
		pickDate(history, R.id.startDateTextEdit, -1);
		pickDate(history, R.id.endDateTextEdit, 0);
		history.findViewById(R.id.queryButton).performClick();
		assertEquals(history.getString(R.string.invalid_time1),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// tomorrow has no points
		pickDate(history, R.id.startDateTextEdit, 1);
		// The end has moved to tomorrow 23:59, so the range is valid but holds no points.
		history.findViewById(R.id.queryButton).performClick();
		TestSupport.waitFor(() -> history.getString(R.string.no_history_data).equals(ShadowToast.getTextOfLatestToast()));
		// No playback screen was started. Only component-less intents, the permission requests,
		// may be queued.
		for (Intent i; (i = shadowOf(history).getNextStartedActivity()) != null;)
			assertNull(i.getComponent());
	}

	@Test
	public void playStepsToTheLastPointAtTheSpeedBarsRate() throws Exception {
		DeviceHistory history = openHistory();
		pickLastDay(history);
		DeviceHistoryView view = query(history);
		SeekBar progress = view.findViewById(R.id.progressBar1);
		SeekBar speed = view.findViewById(R.id.speedBar);
		CheckBox play = view.findViewById(R.id.playCheckBox);
		// At the fastest rate, playback steps to the last point and then unchecks the play box
		// itself. The progress bar stays disabled while playing.
		speed.setProgress(100);
		play.setChecked(true);
		assertFalse(progress.isEnabled());
		TestSupport.waitFor(() -> !play.isChecked());
		assertEquals(14, progress.getProgress());
		assertTrue(progress.isEnabled());
		// the moving marker's window followed it: the last point, stopped since 3 h 25 min
		assertTrue(window(view), window(view).contains(points.getJSONObject(14).getString("pt")));
		assertTrue(window(view), window(view).endsWith(stopText(view, 3, 25)));
		// play at the end starts again from the first point; the slowest rate is one step in 640 ms
		speed.setProgress(0);
		play.setChecked(true);
		// Playing from the last point resets to 0 at once, before any step.
		assertEquals(0, progress.getProgress());
		TestSupport.waitFor(() -> progress.getProgress() == 1);
		// Stops playback, so its thread does not keep stepping after the test.
		play.setChecked(false);
	}

	@Test
	public void zoomSatelliteAndATapOnAPointMarker() throws Exception {
		DeviceHistory history = openHistory();
		pickLastDay(history);
		DeviceHistoryView view = query(history);
		MapView map = map(view);
		float zoom = map.getMap().getMapStatus().zoom;
		// Each imageButton3 click zooms out one level and imageButton4 zooms in one, so the net
		// change here is -2 + 1 = -1.
		view.findViewById(R.id.imageButton3).performClick();
		view.findViewById(R.id.imageButton3).performClick();
		TestSupport.waitFor(() -> Math.abs(map.getMap().getMapStatus().zoom - zoom + 2) < 0.01);
		view.findViewById(R.id.imageButton4).performClick();
		TestSupport.waitFor(() -> Math.abs(map.getMap().getMapStatus().zoom - zoom + 1) < 0.01);
		((CheckBox) view.findViewById(R.id.checkBox2)).setChecked(true);
		// Checking the satellite box gives the map this background colour.
		assertEquals(0xFF2F3B2C, ((ColorDrawable) map.getBackground()).getColor());
		// point 8 (moving north-east) lies apart from the others: a tap on its marker seeks to it
		JSONObject p = points.getJSONObject(8);
		MapStatus status = map.getMap().getMapStatus();
		// Metres per pixel is 2^(19 - zoom): at zoom 19 one pixel is one Mercator metre, at zoom
		// 17 it is 4. Screen y grows downward, so a point further north is drawn higher up.
		double m = Math.pow(2, 19 - status.zoom);
		float x = (float) ((x(p.getDouble("lng")) - x(status.target.longitude)) / m + map.getWidth() / 2.0);
		float y = (float) (map.getHeight() / 2.0 - (y(p.getDouble("lat")) - y(status.target.latitude)) / m);
		long t = SystemClock.uptimeMillis();
		// A down event and an up event 50 ms later at the same place make a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(8, ((SeekBar) view.findViewById(R.id.progressBar1)).getProgress());
		// A tap on a marker brings the zoom back to the level the screen opened with.
		TestSupport.waitFor(() -> Math.abs(map.getMap().getMapStatus().zoom - zoom) < 0.01);
		String text = window(view);
		assertTrue(text, text.contains("GPS\n" + p.getString("pt")));
		assertTrue(text, text.endsWith(view.getString(R.string.lable_velocity) + ":" + p.getString("s") + "Km/h  "
				+ view.getString(R.string.lable_directionL) + ":"
				+ view.getString(com.fw.gps.util.DirectionIcons.getDirectionName(p.getInt("c")))));
	}

	// Web Mercator, as the map stand-in projects
	static double x(double lng) {
		// Uses the Web Mercator sphere radius 6378137 m. Worked number: 114° is 1.98968 rad, which
		// gives about 12,690,420 m.
		return 6378137 * Math.toRadians(lng);
	}

	static double y(double lat) {
		return 6378137 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
	}
}
