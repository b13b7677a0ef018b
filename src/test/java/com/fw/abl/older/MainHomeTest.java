package com.fw.abl.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.abl.R;
import com.fw.abl.activity.AlarmSet;
import com.fw.abl.activity.DeviceHistory;
import com.fw.abl.activity.DeviceList;
import com.fw.abl.activity.DeviceMessage;
import com.fw.abl.activity.DeviceTracking;
import com.fw.abl.activity.DeviceZone;
import com.fw.abl.activity.Home;
import com.fw.abl.activity.Login;
import com.fw.abl.activity.Love;
import com.fw.abl.activity.Main;
import com.fw.abl.activity.Message;
import com.fw.abl.activity.Monitoring;
import com.fw.abl.activity.Navigation;
import com.fw.abl.activity.OfflineMap;
import com.fw.abl.activity.Setting;
import com.fw.abl.activity.VoiceComm;
import com.fw.abl.TestSupport;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Main's tabs and Home's tiles, from an account login on the Baidu map type. */
@RunWith(RobolectricTestRunner.class)
public class MainHomeTest {

	@Test
	public void mainShowsFourTabsGoesHomeOnDeviceBroadcastAndAsksBeforeExit() throws Exception {
		Main main = OlderSupport.loginAndOpenMain(1, "parent", "parent123").get();
		assertEquals(Arrays.asList("Home", "Devices", "Monitoring", "Messages"),
				OlderSupport.texts(main.getTabHost().getTabWidget()));
		Class<?>[] screens = { Home.class, DeviceList.class, Monitoring.class, Message.class };
		// Going from the last tab to the first creates each tab's activity in turn and leaves Home
		// showing.
		for (int i = 3; i >= 0; i--)
			assertEquals(screens[i], OlderSupport.tab(main, i).getClass());

		// Leaving Home first makes the broadcast's return to tab 0 observable.
		OlderSupport.tab(main, 2);
		main.sendBroadcast(new Intent("com.fw.gps.device"));
		// The broadcast is delivered through the main looper, so it must run before the tab is
		// read.
		OlderSupport.idle();
		assertEquals(0, main.getTabHost().getCurrentTab());

		// Back asks before exiting; confirming kills the app's own process, which ShadowProcess
		// records.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sure_to_exit), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OlderSupport.idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void homeShowsStatusAndAlarmOpensEveryTileAndLogsOut() throws Exception {
		Main main = OlderSupport.loginAndOpenMain(1, "parent", "parent123").get();
		Activity home = OlderSupport.tab(main, 0);
		// This drains the services started so far, so the check after logout sees only the stops.
		assertEquals(Arrays.asList(".service.Alert", ".service.NewVoiceService"), OlderSupport.services(true));

		TextView title = home.findViewById(R.id.textView_Title);
		// The alarm strip appears only once the device status has been answered, so the title is
		// checked after it.
		TestSupport.waitFor(() -> home.findViewById(R.id.linearlayout_alarm).getVisibility() == View.VISIBLE);
		assertTrue(title.getText().toString(), title.getText().toString().matches("Xiaobao \\S.*"));
		assertTrue(((TextView) home.findViewById(R.id.textView_alarm)).getText().toString().matches("\\d{4}/.* Low battery"));
		home.findViewById(R.id.linearlayout_alarm).performClick();
		assertEquals(DeviceMessage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		ViewFlipper pages = home.findViewById(R.id.viewFlipper);
		// The Baidu map type gives two pages; the Google type gives one, without Offline map or
		// Navigation.
		assertEquals(2, pages.getChildCount());
		List<String> first = OlderSupport.texts(pages.getChildAt(0));
		assertEquals(Arrays.asList("Tracking", "Voice intercom", "History", "Geofence", "Command", "Love reward",
				"Device messages", "Alarm settings", "Log out"), first);
		// Eight screens for the first eight tiles. Log out, the ninth, asks first and is checked
		// at the end.
		Class<?>[] opens = { DeviceTracking.class, VoiceComm.class, DeviceHistory.class, DeviceZone.class, Setting.class,
				Love.class, DeviceMessage.class, AlarmSet.class };
		for (int i = 0; i < opens.length; i++)
			assertEquals(opens[i].getName(),
					OlderSupport.clickTile(home, pages.getChildAt(0), first.get(i)).getComponent().getClassName());

		// A leftward drag from x=400 to x=100 (300 px over 60 ms) flips to the second page.
		long t = SystemClock.uptimeMillis();
		home.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		home.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 250, 300, 0));
		home.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals(1, pages.getDisplayedChild());
		// The second page's third text view has no label.
		assertEquals(Arrays.asList("Offline map", "Navigation", ""), OlderSupport.texts(pages.getChildAt(1)));
		assertEquals(OfflineMap.class.getName(),
				OlderSupport.clickTile(home, pages.getChildAt(1), "Offline map").getComponent().getClassName());
		assertEquals(Navigation.class.getName(),
				OlderSupport.clickTile(home, pages.getChildAt(1), "Navigation").getComponent().getClassName());

		OlderSupport.clickTile(home, pages.getChildAt(0), "Log out");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.sure_to_logout), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OlderSupport.idle();
		// Logout stops both services in this order, starts Login and finishes Home.
		assertEquals(Arrays.asList(".service.Alert", ".service.NewVoiceService"), OlderSupport.services(false));
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}
}
