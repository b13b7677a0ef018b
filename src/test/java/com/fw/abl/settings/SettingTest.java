package com.fw.abl.settings;

import static com.fw.abl.TestSupport.nextStarted;
import static com.fw.abl.TestSupport.waitFor;
import static com.fw.abl.TestSupport.forgetFileProviderRoots;
import static com.fw.abl.settings.SettingsSupport.answered;
import static com.fw.abl.settings.SettingsSupport.dialog;
import static com.fw.abl.settings.SettingsSupport.manager;
import static com.fw.abl.settings.SettingsSupport.open;
import static com.fw.abl.settings.SettingsSupport.sent;
import static com.fw.abl.settings.SettingsSupport.tap;
import static com.fw.abl.settings.SettingsSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fw.abl.activity.Application;
import com.fw.abl.activity.Clock;
import com.fw.abl.activity.ClockEdit;
import com.fw.abl.activity.DeviceInfo;
import com.fw.abl.activity.Password;
import com.fw.abl.activity.PhoneBook;
import com.fw.abl.activity.PhoneBook2;
import com.fw.abl.activity.PhoneBook2Edit;
import com.fw.abl.activity.PhoneBook3;
import com.fw.abl.activity.Setting;
import com.fw.abl.activity.SettingRecord;
import com.fw.abl.activity.WMain;
import com.fw.devicesettings.DeviceSettingsManager;
import com.fw.devicesettings.R;
import com.fw.gps.model.XCRoundImageView;
import com.fw.gps.util.ActionDialog;
import com.fw.gps.util.AppConfig;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings screens under Robolectric. Every test logs in afresh through SettingsSupport, so the
 * stub server and the device managers start from their reset state.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void edit(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** Hands the started screen's result back to the screen that started it. */
	private static void back(Activity to, Intent started, Activity from) {
		// Passes the started screen's result code and intent back as if it had just finished. Call
		// it only after the started screen has set its result, for example after its save button
		// was clicked.
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	@Test
	public void menuRowSendsItsSettingAndTheWatchAnswers() throws Exception {
		Setting setting = open(1001);
		tap(setting, R.string.work_pattern);
		AlertDialog dialog = dialog();
		Spinner interval = view(dialog, 0);
		assertEquals(1, interval.getSelectedItemPosition()); // 600 s, as the server holds
		// Position 2 of the interval spinner sends 3600 seconds, and position 1 stands for 600.
		interval.setSelection(2);
		assertEquals("UPLOAD 3600", sent(dialog));
		// The waiting dialog must be gone once the watch's answer toast is shown. If no waiting
		// dialog was ever shown, waiting() returns null and this line throws a
		// NullPointerException.
		assertFalse(SettingsSupport.waiting().isShowing());
	}

	@Test
	public void settingRowsOpenTheirScreensAndSendTheirResults() throws Exception {
		Setting setting = open(1001);
		tap(setting, R.string.deviceinfo);
		assertEquals(DeviceInfo.class.getName(), nextStarted(setting).getComponent().getClassName());
		tap(setting, R.string.change_password);
		assertEquals(Password.class.getName(), nextStarted(setting).getComponent().getClassName());
		tap(setting, R.string.phonebook);
		Intent started = nextStarted(setting);
		// Robolectric only records the started intent, so the phone book is built from it here.
		PhoneBook book = Robolectric.buildActivity(PhoneBook.class, started).setup().get();
		assertEquals("Dad", text(book, R.id.dhbname2));
		assertEquals("13800000002", text(book, R.id.dhbnum2));
		assertEquals(View.GONE, book.findViewById(R.id.layoutname11).getVisibility()); // model 155: ten entries
		edit(book, R.id.dhbname3, "Gran");
		edit(book, R.id.dhbnum3, "13900000003");
		book.findViewById(R.id.button_save).performClick();
		// Ten "name,number" pairs are joined by "-", and an empty entry is a lone comma: three
		// filled entries plus seven ",". Nothing is sent at save time. The command goes out only
		// once the result reaches Setting.
		assertEquals("PHB Mum,13800000001-Dad,13800000002-Gran,13900000003-,-,-,-,-,-,-,",
				answered(R.string.commandsendsuccess, () -> back(setting, started, book)));
	}

	@Test
	public void wmainPhoneButtonOpensTheFamilyNumbers() throws Exception {
		Intent main = SettingsSupport.login();
		WMain wmain = Robolectric.buildActivity(WMain.class, main).setup().get();
		// The first number in the dialog is prefilled from the loaded settings, so wait for the
		// same signal open() waits for.
		waitFor(() -> DeviceSettingsManager.getInstance(wmain, 1001).remind != null);
		wmain.findViewById(R.id.main_control_bar_phonebook).performClick();
		AlertDialog dialog = dialog();
		assertEquals(wmain.getString(R.string.family_number), shadowOf(dialog).getTitle().toString());
		assertEquals("13800000001", ((EditText) view(dialog, 0)).getText().toString());
		((EditText) view(dialog, 1)).setText("13900000002");
		// Each SOS number is followed by a comma, the last one included.
		assertEquals("SOS 13800000001,13900000002,", sent(dialog));
	}

	@Test
	public void clockEditsOneClockAndSubmitSendsTheReminders() throws Exception {
		Setting setting = open(1003);
		tap(setting, R.string.clock_remind);
		Intent started = nextStarted(setting);
		Clock clock = Robolectric.buildActivity(Clock.class, started).setup().get();
		assertEquals("20:30", text(clock, R.id.clock3));
		clock.findViewById(R.id.clock3).performClick();
		Intent editing = nextStarted(clock);
		// There is one character per day. Unchecking days 2 to 4 below turns "0111110" into
		// "0100010", which shows as "Mon Fri".
		assertEquals("0111110", editing.getStringExtra("week"));
		ClockEdit edit = Robolectric.buildActivity(ClockEdit.class, editing).setup().get();
		TimePicker time = edit.findViewById(R.id.clockTime);
		assertEquals(20, (int) time.getCurrentHour());
		time.setCurrentHour(6);
		time.setCurrentMinute(45);
		for (int day : new int[] { R.id.clockDay2, R.id.clockDay3, R.id.clockDay4 })
			((CheckBox) edit.findViewById(day)).setChecked(false);
		edit.findViewById(R.id.clockEditSubmit).performClick();
		back(clock, editing, edit);
		assertEquals("06:45", text(clock, R.id.clock3));
		assertEquals("Mon Fri", text(clock, R.id.repeatLabel3).trim());
		clock.findViewById(R.id.clock1).performClick();
		editing = nextStarted(clock);
		edit = Robolectric.buildActivity(ClockEdit.class, editing).setup().get();
		((RadioGroup) edit.findViewById(R.id.clockType)).check(R.id.clockDaily);
		edit.findViewById(R.id.clockEditSubmit).performClick();
		back(clock, editing, edit);
		clock.findViewById(R.id.btnSubmit).performClick();
		// Each clock is "HH:mm-x-kind". The kind is 2 for a daily clock, such as clock 1 after the
		// switch above. It is 3 for a clock with a week mask, and the mask then follows. Only the
		// result handed back to Setting sends the command.
		assertEquals("REMIND 07:00-1-2,12:00-0-2,06:45-1-3-0100010",
				answered(R.string.commandsendsuccess, () -> back(setting, started, clock)));

		// model 166 keeps its medicine times in three pill settings; its editor has no Submit
		tap(setting, R.string.medicine_remind);
		Intent pills = nextStarted(setting);
		assertEquals(2, pills.getIntExtra("type", 0));
		Clock pillClock = Robolectric.buildActivity(Clock.class, pills).setup().get();
		assertEquals("12:00", text(pillClock, R.id.clock2));
		assertEquals(View.GONE, pillClock.findViewById(R.id.btnSubmit).getVisibility());
	}

	@Test
	public void clockAndPhoneBookOpenWithoutAStoredDeviceList() throws Exception {
		AppConfig.getInstance(RuntimeEnvironment.getApplication()).setLoginType(0);
		((Application) RuntimeEnvironment.getApplication()).cacheArray(null, "");
		// Built with no intent and no cached devices, both screens fall back to the S6 clock title
		// and the ten-entry phone book.
		Clock clock = Robolectric.buildActivity(Clock.class).setup().get();
		assertEquals(clock.getString(R.string.S6_clock_set), text(clock, R.id.textModel));
		PhoneBook book = Robolectric.buildActivity(PhoneBook.class).setup().get();
		assertEquals(View.GONE, book.findViewById(R.id.layoutname11).getVisibility());
	}

	@Test
	public void phoneBook2EditsAnEntryWithACameraPhoto() throws Exception {
		forgetFileProviderRoots();
		Setting setting = open(1003);
		tap(setting, R.string.phonebook);
		PhoneBook2 book = Robolectric.buildActivity(PhoneBook2.class, nextStarted(setting)).setup().get();
		ListView list = book.findViewById(R.id.list_view);
		// The book loads asynchronously. Wait for all 15 rows and the first name before clicking.
		waitFor(() -> list.getCount() == 15 && "Mum".equals(row(list, 0, R.id.text_name)));
		// List position 2 is the third entry, which the command below addresses as PHBX 3.
		list.performItemClick(null, 2, 2);
		Intent editing = nextStarted(book);
		PhoneBook2Edit edit = Robolectric.buildActivity(PhoneBook2Edit.class, editing).setup().get();
		edit(edit, R.id.edit_name, "Gran");
		edit(edit, R.id.edit_phone, "13900000003");
		edit.findViewById(R.id.image_avatar).performClick();
		((ActionDialog) ShadowDialog.getLatestDialog()).secondButton.performClick();
		Intent gallery = nextStarted(edit);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// A gallery picture goes straight to the cropper with the same Uri.
		assertEquals(picked, nextStarted(edit).getData()); // to the crop app
		edit.findViewById(R.id.image_avatar).performClick();
		((ActionDialog) ShadowDialog.getLatestDialog()).firstButton.performClick();
		Intent camera = nextStarted(edit);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals("com.fw.abl.fileprovider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = nextStarted(edit);
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		// the crop app writes its picture where it was asked to
		try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.RED);
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The crop result carries no data. The screen reads the file at the output path it asked
		// for.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
		String command = answered(R.string.toast_command_send_success, () -> edit.findViewById(R.id.button_save).performClick());
		// The fields are index, name, phone and the picture as hex, with two hex digits per byte.
		String[] fields = command.split(",");
		assertEquals("PHBX 3,Gran,13900000003", fields[0] + "," + fields[1] + "," + fields[2]);
		byte[] png = new byte[fields[3].length() / 2];
		for (int i = 0; i < png.length; i++)
			png[i] = (byte) Integer.parseInt(fields[3].substring(2 * i, 2 * i + 2), 16);
		// The 300 by 200 picture arrives 132 pixels wide.
		assertEquals(132, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		back(book, editing, edit);
		waitFor(() -> "Gran".equals(row(list, 2, R.id.text_name)));
		// The row's image loads after the list text, so let the looper run 50 ms between checks.
		waitFor(() -> { // the row shows the picture the server now keeps
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Bitmap shown = ((XCRoundImageView) list.getChildAt(2).findViewById(R.id.image_avatar)).getBitmap();
			return shown.getPixel(5, 5) == Color.RED;
		});
	}

	/**
	 * Builds the row fresh from the adapter, so this works without any layout or scrolling.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void phoneBook3SendsEachBookOfFive() throws Exception {
		Setting setting = open(1004);
		// no menu row opens it: the intent Setting builds for model 174
		Intent intent = new Intent(setting, PhoneBook3.class).putExtra("phb1", manager(setting).dhb)
				.putExtra("phb2", manager(setting).phb2).putExtra("phb3", manager(setting).phb3);
		PhoneBook3 book = Robolectric.buildActivity(PhoneBook3.class, intent).setup().get();
		assertEquals("Dad", text(book, R.id.name2));
		assertEquals("13800000004", text(book, R.id.m6));
		edit(book, R.id.name8, "Uncle");
		edit(book, R.id.m8, "13900000008");
		// Entries 6 to 10 form the second book of five. name6 holds Aunt, name8 is its third
		// entry, and each empty entry is a lone comma.
		assertEquals("PHB2 Aunt,13800000004-,-Uncle,13900000008-,-,",
				answered(R.string.commandsendsuccess, () -> book.findViewById(R.id.set2).performClick()));
	}

	@Test
	public void settingRecordPagesTheCommandsAndSwitchesBack() throws Exception {
		Setting setting = open(1001);
		ShadowToast.reset();
		// 31 commands is one more than the first page of 30 rows.
		for (int i = 0; i < 31; i++)
			manager(setting).sendCommandOnActivity(setting, "FIND", "", 10);
		// Wait for every answer toast so that all 31 commands are recorded before the list is
		// opened.
		waitFor(() -> ShadowToast.shownToastCount() == 31);
		setting.findViewById(R.id.settingActivity_buttonHome).performClick();
		SettingRecord record = Robolectric.buildActivity(SettingRecord.class, nextStarted(setting)).setup().get();
		ListView list = record.findViewById(R.id.listView);
		waitFor(() -> list.getCount() == 30);
		assertEquals("FIND", row(list, 0, R.id.recordItem_textViewCommand));
		assertEquals(record.getString(R.string.send_success), row(list, 0, R.id.recordItem_textViewState));
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Reporting the last visible row as the last of the 30 loaded, then going idle, asks for
		// the next page.
		scroll.onScroll(list, 0, 30, 30);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Rows are newest first. The second page adds the last FIND and the stub's older
		// UPLOAD:600 record.
		waitFor(() -> list.getCount() == 32);
		assertEquals("UPLOAD:600", row(list, 31, R.id.recordItem_textViewCommand));
		assertEquals(record.getString(R.string.response_success), row(list, 31, R.id.recordItem_textViewState));
		record.findViewById(R.id.button_switch).performClick();
		assertEquals(Setting.class.getName(), nextStarted(record).getComponent().getClassName());
	}

	@Test
	public void deviceInfoShowsAndSavesTheDetails() throws Exception {
		Setting setting = open(1001);
		tap(setting, R.string.deviceinfo);
		DeviceInfo info = Robolectric.buildActivity(DeviceInfo.class, nextStarted(setting)).setup().get();
		waitFor(() -> text(info, R.id.name).equals("Xiaobao"));
		assertEquals("13900001001", text(info, R.id.car_phone));
		assertEquals("W155", text(info, R.id.model));
		info.findViewById(R.id.edit).performClick();
		assertEquals(View.VISIBLE, info.findViewById(R.id.editName).getVisibility());
		edit(info, R.id.editName, "Bao");
		ShadowToast.reset();
		// The second click on edit saves the name and returns to view mode.
		info.findViewById(R.id.edit).performClick();
		waitFor(() -> info.getString(R.string.label_device_update_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Bao", text(info, R.id.name));
		assertEquals(View.GONE, info.findViewById(R.id.editName).getVisibility());
		// A fresh screen reads the name back from the server, which shows that the save reached
		// it.
		DeviceInfo again = Robolectric.buildActivity(DeviceInfo.class).setup().get();
		waitFor(() -> text(again, R.id.name).equals("Bao"));

		// a device the server doesn't know: no details, and 2003 on saving
		AppConfig.getInstance(setting).setSelectedDevice(9999);
		ShadowToast.reset();
		DeviceInfo unknown = Robolectric.buildActivity(DeviceInfo.class).setup().get();
		waitFor(() -> unknown.getString(R.string.server_error_msg).equals(ShadowToast.getTextOfLatestToast()));
		// The first click opens editing and the second one saves.
		unknown.findViewById(R.id.edit).performClick();
		unknown.findViewById(R.id.edit).performClick();
		waitFor(() -> unknown.getString(R.string.label_no_device).equals(ShadowToast.getTextOfLatestToast()));
	}
}
