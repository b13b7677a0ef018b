package com.fw.abl.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.DeviceMessage;
import com.fw.abl.activity.VoiceComm;
import com.fw.abl.activity.WMain;
import com.fw.abl.service.Alert;
import com.fw.abl.service.NewVoiceService;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.stub.webservice.WebServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The Alert service (started by WMain) and NewVoiceService: their polls run every 10 s and 5 s in real time. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = app.getSystemService(NotificationManager.class);
	/**
	 * Kept so tearDown can destroy whichever service a test started.
	 */
	private ServiceController<? extends Service> service;

	@Before
	public void setUp() throws Exception {
		WebServiceStub.startOnce();
		WebServiceStub.reset();
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy(); // ends the polling thread
	}

	/**
	 * Waits for the notification, since it comes from a poll on another thread.
	 */
	private Notification notification(int id) {
		TestSupport.waitFor(() -> shadowOf(manager).getNotification(id) != null);
		return shadowOf(manager).getNotification(id);
	}

	private static Intent opens(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** Lets the service's first poll come back: its replies only set the last ids. */
	private static void afterFirstPoll() {
		// Three seconds is well inside the 10 s period, so items added afterwards reach the second
		// poll.
		long end = System.currentTimeMillis() + 3000;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void accountAlertsNotifyOnlyNewItemsAndOpenTheirScreens() throws Exception {
		ActivityController<WMain> main = Robolectric.buildActivity(WMain.class,
				TestSupport.nextStarted(TestSupport.login(1, "parent", "parent123").get())).setup();
		Intent start = shadowOf(main.get()).getNextStartedService();
		main.pause();
		assertEquals(Alert.class.getName(), start.getComponent().getClassName());
		// Added before the first poll, so it only sets the last id and is never notified (checked
		// at the end).
		WebServiceStub.add("warnings", 1004); // warning 9, in the first reply
		service = Robolectric.buildService(Alert.class, start).create().startCommand(0, 1);
		afterFirstPoll();
		WebServiceStub.add("chat", 1004); // voice 8
		// the second poll, 10 s on, brings it
		Notification voice = notification(100008);
		assertEquals("LeleID:358000000001004", voice.extras.getString(Notification.EXTRA_TITLE));
		NotificationChannel channel = manager.getNotificationChannel(voice.getChannelId());
		assertNotNull(channel.getSound());
		assertTrue(channel.shouldVibrate());
		assertEquals(VoiceComm.class.getName(), opens(voice).getComponent().getClassName());
		assertEquals(1004, opens(voice).getIntExtra("deviceId", 0));
		// One more second so the second poll's warning reply is handled before checking it
		// notified nothing.
		long end = System.currentTimeMillis() + 1000;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end); // the second poll's warning reply too
		assertNull(shadowOf(manager).getNotification(100009));
		assertNull(shadowOf(manager).getNotification(100007)); // the old voices came in the first reply
	}

	@Test
	public void deviceAlertsFollowTheAlarmSettingsAndLogInAgainWhenTheSessionEnds() throws Exception {
		// 1004's alarm settings: sound off, vibration on
		TestSupport.nextStarted(TestSupport.login(0, "358000000001004", "888888").get());
		service = Robolectric.buildService(Alert.class, new Intent(app, Alert.class)).create().startCommand(0, 1);
		afterFirstPoll();
		WebServiceStub.add("warnings", 1004); // warning 9
		Notification warn = notification(100009);
		assertTrue(warn.extras.getString(Notification.EXTRA_TEXT).startsWith("SOS alarm "));
		NotificationChannel channel = manager.getNotificationChannel(warn.getChannelId());
		assertNull(channel.getSound());
		assertTrue(channel.shouldVibrate());
		// Notifications from a device login carry no deviceId.
		assertFalse(opens(warn).hasExtra("deviceId"));
		Activity screen = MessageTest.open(opens(warn));
		assertEquals(DeviceMessage.class, screen.getClass());
		TestSupport.waitFor(() -> MessageTest.count(screen) > 0);
		assertEquals(2, MessageTest.count(screen));
		assertEquals("SOS alarm", MessageTest.row(screen, 0, R.id.warnText));
		// The key is read before the sessions end; a new non-empty key shows the service logged in
		// again.
		String key = AppConfig.getInstance(app).getKey2018();
		WebServiceStub.endSessions();
		TestSupport.waitFor(() -> !key.equals(AppConfig.getInstance(app).getKey2018()));
		assertNotEquals("", AppConfig.getInstance(app).getKey2018());
	}

	@Test
	public void newVoiceServiceNotifiesOnlyNewVoiceMessages() throws Exception {
		TestSupport.nextStarted(TestSupport.login(1, "parent", "parent123").get());
		service = Robolectric.buildService(NewVoiceService.class, new Intent(app, NewVoiceService.class)).create()
				.startCommand(0, 1);
		long end = System.currentTimeMillis() + 6000;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end); // two polls: the first sets the cursor only
		assertEquals(0, shadowOf(manager).size());
		WebServiceStub.add("chat", 1001);
		// NewVoiceService notifies under id 1, not 100000 plus the item id.
		Notification voice = notification(1);
		assertEquals("Xiaobao", voice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(VoiceComm.class.getName(), opens(voice).getComponent().getClassName());
		assertEquals(1001, opens(voice).getIntExtra("deviceId", 0));
	}
}
