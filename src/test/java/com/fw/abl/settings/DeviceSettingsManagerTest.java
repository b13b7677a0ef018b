package com.fw.abl.settings;

import static com.fw.abl.TestSupport.nextStarted;
import static com.fw.abl.TestSupport.waitFor;
import static com.fw.abl.settings.SettingsSupport.answered;
import static com.fw.abl.settings.SettingsSupport.dialog;
import static com.fw.abl.settings.SettingsSupport.manager;
import static com.fw.abl.settings.SettingsSupport.open;
import static com.fw.abl.settings.SettingsSupport.press;
import static com.fw.abl.settings.SettingsSupport.sent;
import static com.fw.abl.settings.SettingsSupport.tap;
import static com.fw.abl.settings.SettingsSupport.view;
import static com.fw.abl.settings.SettingsSupport.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.fw.abl.activity.Setting;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.stub.webservice.WebServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Setting's command dialogs; open(id) picks the device, and so the model, under test.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsManagerTest {

	private static EditText field(AlertDialog dialog, int... path) {
		return view(dialog, path);
	}

	/** Answers the service's SendCommandByAPP and GetResponse from answers[0] and answers[1]. */
	@Test
	public void refusalsAndPollAnswersShowTheirToasts() throws Exception {
		Setting setting = open(1001);
		String[] answers = new String[2];
		// Loopback with port 0 lets the system pick a free port; the real address is read back
		// below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			// Paths ending in /GetResponse get answers[1], every other request answers[0], wrapped
			// in a <string> element.
			byte[] body = ("<string>" + answers[ex.getRequestURI().getPath().endsWith("/GetResponse") ? 1 : 0]
					+ "</string>").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The stub address is saved and restored in finally, so later tests reach the stub again.
		String service = System.getProperty(WebServiceStub.PROPERTY);
		System.setProperty(WebServiceStub.PROPERTY, "http://" + server.getAddress().getHostString() + ":"
				+ server.getAddress().getPort() + "/service");
		try {
			int[] toasts = { R.string.device_notexist, R.string.device_offline, R.string.command_send_failed,
					R.string.command_invalid, R.string.commandsave };
			// Answers -1 to -5 give the five toasts in order, e.g. i=0 sends "-1" and expects
			// device_notexist.
			for (int i = 0; i < 5; i++) {
				answers[0] = "-" + (i + 1);
				tap(setting, R.string.center_number);
				press(dialog(), toasts[i]);
			}
			// None of the refusals opened a wait dialog.
			assertNull(waiting());
			// A positive answer starts polling; state 2002 gives no_result and state 1 gives
			// getdataerror, each closing the wait dialog.
			answers[0] = "77";
			answers[1] = "{\"state\":2002}";
			tap(setting, R.string.center_number);
			press(dialog(), R.string.no_result);
			assertFalse(waiting().isShowing());
			answers[1] = "{\"state\":1}";
			tap(setting, R.string.center_number);
			press(dialog(), R.string.getdataerror);
			assertFalse(waiting().isShowing());
			// power-off waits for no answer
			Dialog wait = waiting();
			tap(setting, R.string.shutdown);
			press(dialog(), R.string.commandsending);
			assertSame(wait, waiting());
		} finally {
			System.setProperty(WebServiceStub.PROPERTY, service);
			server.stop(0);
		}
	}

	@Test
	public void offlineWatchTimesOutAfterThreePolls() throws Exception {
		Setting setting = open(1005);
		tap(setting, R.string.center_number);
		press(dialog(), R.string.commandsendtimeout);
		assertFalse(waiting().isShowing());
	}

	@Test
	public void answerReloadsTheSettingsAfresh() throws Exception {
		Setting setting = open(1003);
		// The phone book as loaded; after the PHB2 answer the settings reload, and the phone book
		// screen still gets this full list.
		String phoneBook = "-1,Mum,13800000001,-2,Dad,13800000002,-------------";
		assertEquals(phoneBook, manager(setting).phbxAll);
		answered(R.string.commandsendsuccess, () -> manager(setting).sendCommandOnActivity(setting, "PHB2", "Aunt,1", 1));
		waitFor(() -> "Aunt,1".equals(manager(setting).phb2));
		tap(setting, R.string.phonebook);
		assertEquals(phoneBook, nextStarted(setting).getStringExtra("dhb"));
	}

	@Test
	public void model155Dialogs() throws Exception {
		Setting setting = open(1001);
		tap(setting, R.string.Do_Not_Disturb);
		AlertDialog dialog = dialog();
		// Paths index child views inside the dialog's content; this field opens prefilled.
		assertEquals("16:30", field(dialog, 1, 1).getText().toString());
		field(dialog, 0, 0).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(9, 15);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		// With one end emptied, that period is sent as "-"; the first becomes 09:15 from the
		// picker plus the kept 11:30.
		field(dialog, 1, 1).setText(""); // half a period is dropped
		assertEquals("SILENCETIME 09:15-11:30,-,00:00-00:00,00:00-00:00", sent(dialog));

		tap(setting, R.string.whitelist);
		dialog = dialog();
		// Five number fields; index 2 is the third.
		assertEquals(5, ((LinearLayout) view(dialog)).getChildCount());
		field(dialog, 2).setText("13900000003");
		// Empty fields stay as empty entries, so all five slots are sent.
		assertEquals("WHITELIST1 13800000001,13800000002,13900000003,,", sent(dialog));

		tap(setting, R.string.SOS_number);
		dialog = dialog();
		field(dialog, 2).setText("13900000009");
		assertEquals("SOS 13800000001,13800000002,13900000009", sent(dialog));

		tap(setting, R.string.languageAndTimeZone);
		dialog = dialog();
		Spinner language = view(dialog, 0);
		// Position 1 is preselected; position 3 is sent as 4 on this model, but as 32 on the model
		// below.
		assertEquals(1, language.getSelectedItemPosition());
		language.setSelection(3);
		assertEquals("LZ 4,Hello", sent(dialog));
		tap(setting, R.string.languageAndTimeZone);
		dialog = dialog();
		// An empty second field is refused: the dialog is asked again, and the last command is
		// still the earlier LZ.
		field(dialog, 1).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog empty = dialog;
		waitFor(() -> dialog() != empty); // asked again, nothing sent
		assertTrue(WebServiceStub.lastCommand().contains("\"LZ\""));

		tap(setting, R.string.voice_monitoring);
		dialog = dialog();
		field(dialog, 0).setText("13700000000");
		assertEquals("MONITOR 13700000000", sent(dialog));
		// The monitor number is also kept in AppConfig.
		assertEquals("13700000000", AppConfig.getInstance(setting).getMonitorPhone());
	}

	@Test
	public void model166Dialogs() throws Exception {
		Setting setting = open(1003);
		tap(setting, R.string.fall_down_alarm);
		AlertDialog dialog = dialog();
		RelativeLayout second = view(dialog, 1);
		// The first alarm is already checked, so checking the second sends 1,1.
		assertTrue(((CheckBox) ((RelativeLayout) view(dialog, 0)).getChildAt(1)).isChecked());
		((CheckBox) second.getChildAt(1)).setChecked(true);
		assertEquals("FALLDOWN 1,1", sent(dialog));

		tap(setting, R.string.profiles);
		dialog = dialog();
		Spinner profile = view(dialog, 0);
		assertEquals(0, profile.getSelectedItemPosition());
		profile.setSelection(2);
		// Position 2 is sent as 3.
		assertEquals("PROFILE 3", sent(dialog));

		tap(setting, R.string.languageAndTimeZone);
		dialog = dialog();
		((Spinner) view(dialog, 0)).setSelection(3);
		assertEquals("LZ 32,Hello", sent(dialog));

		tap(setting, R.string.find_watch);
		assertEquals("FIND ", sent(dialog()));
	}

	@Test
	public void model174Dialogs() throws Exception {
		Setting setting = open(1004);
		tap(setting, R.string.whitelist);
		AlertDialog dialog = dialog();
		// Path 0,14 is the fifteenth field; the fields between are sent as empty entries.
		field(dialog, 0, 14).setText("13900000015");
		assertEquals("WHITELIST1 13800000001,13800000002,,,,,,,,,,,,,13900000015", sent(dialog));

		tap(setting, R.string.family_number2);
		dialog = dialog();
		field(dialog, 2).setText("13900000009");
		assertEquals("SOS 13800000001,13800000002,13900000009", sent(dialog));

		tap(setting, R.string.fall_alarm_level);
		dialog = dialog();
		((Spinner) view(dialog, 0)).setSelection(7);
		// Position 7 is sent as 8.
		assertEquals("LSSET 8", sent(dialog));

		tap(setting, R.string.Restore_factory_settings);
		// The command has no argument, hence the trailing space.
		assertEquals("FACTORY ", sent(dialog()));
		tap(setting, R.string.devicerestart);
		// Restart, like power-off, only shows the sending toast.
		press(dialog(), R.string.commandsending);
	}

	@Test
	public void model160TrackMode() throws Exception {
		Setting setting = open(1002);
		tap(setting, R.string.trajectory_tracking_model);
		AlertDialog dialog = dialog();
		Spinner mode = view(dialog, 0);
		assertEquals(2, mode.getSelectedItemPosition()); // 600 s
		mode.setSelection(0);
		// Position 0 is sent as 0 here, unlike the one-based lists above.
		assertEquals("UPLOAD 0", sent(dialog));
	}
}
