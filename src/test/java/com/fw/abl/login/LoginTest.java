package com.fw.abl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.Login;
import com.fw.abl.activity.Password;
import com.fw.abl.activity.WMain;
import com.fw.abl.db.LoginDao;
import com.fw.devicesettings.R;
import com.fw.gps.model.LoginInfo;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.DropEditText;
import com.fw.stub.webservice.WebServiceStub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private AppConfig config;

	@Before
	public void setUp() throws Exception {
		WebServiceStub.startOnce();
		WebServiceStub.reset();
		// One AppConfig for the application; values written by one login in a test are still there
		// for the next.
		config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Waits, since toasts from server replies arrive after the click returns.
	 */
	private static void toast(int id) {
		TestSupport.waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Waits for a showing dialog with this message, because an older dialog can still be the
	 * latest one.
	 */
	private static AlertDialog dialog(int message) {
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the main looper so work the button posted, such as starting the next screen,
		// happens before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String started(Login login) {
		return TestSupport.nextStarted(login).getComponent().getClassName();
	}

	@Test
	public void accountLoginSelectsFirstDeviceThenKeepsThePreviousOne() throws Exception {
		Login login = TestSupport.login(1, "parent", "parent123").get();
		assertEquals(WMain.class.getName(), started(login));
		assertTrue(login.isFinishing());
		// Account tab (1) stores login type 0; the device tab (0) stores 1, as checked below.
		assertEquals(0, config.getLoginType());
		assertEquals(1001, config.getSelectedDevice());

		// A previously selected device is kept on the next account login instead of the first one;
		// 1003 is model 166.
		config.setSelectedDevice(1003);
		login = TestSupport.login(1, "parent", "parent123").get();
		assertEquals(WMain.class.getName(), started(login));
		assertEquals(1003, config.getSelectedDevice());
		assertEquals(166, config.getSelectedDeviceModel());
	}

	@Test
	public void deviceLoginOpensWMainAfterExpiryNoticeOrPasswordOnInitialPassword() throws Exception {
		Login login = TestSupport.login(0, "358000000001001", "888888").get();
		assertEquals(WMain.class.getName(), started(login));
		assertEquals(1, config.getLoginType());
		assertEquals(1001, config.getSelectedDevice());
		assertEquals(0, config.getUserId());
		// the Baidu map type: AppConfig 2, the map's own config 1
		assertEquals(2, config.getMapType());
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).getInt("FMapView.MapType", 0));

		login = TestSupport.login(0, "358000000001006", "888888").get();
		AlertDialog expired = dialog(R.string.msg_normal_expired);
		// Nothing starts until the expiry notice is confirmed.
		assertNull(shadowOf((Activity) login).getNextStartedActivity());
		click(expired, DialogInterface.BUTTON_POSITIVE);
		assertEquals(WMain.class.getName(), started(login));

		// 123456 is the initial password: the login goes to Password with the tips toast instead
		// of WMain.
		login = TestSupport.login(0, "358000000001003", "123456").get();
		assertEquals(Password.class.getName(), started(login));
		assertEquals(text(R.string.passwordtips), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedAndIncompleteLoginsShowTheirToasts() throws Exception {
		// the account tab's refusal (negative) is in core's LoginSessionTest
		Login login = TestSupport.login(0, "358000000001001", "wrong").get();
		toast(R.string.negative1);
		// An empty account is refused before any request, so the toast is checked without waiting.
		TestSupport.login(1, "", "parent123");
		assertEquals(text(R.string.negative4), ShadowToast.getTextOfLatestToast());
		TestSupport.login(1, "parent", "");
		assertEquals(text(R.string.password_null), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Activity) login).getNextStartedActivity());
	}

	@Test
	public void googleMapTypeWithoutPlayServicesStopsTheLogin() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((Spinner) login.findViewById(R.id.language)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.email_input)).setText("parent");
		((EditText) login.findViewById(R.id.password_input)).setText("parent123");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(1, config.getMapType());
		assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).getInt("FMapView.MapType", 0));
		assertEquals(text(R.string.google_not_ready), ShadowToast.getTextOfLatestToast());
		// Sleeps and idles so any delayed step would have run; still no screen and only the one
		// toast.
		SystemClock.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf((Activity) login).getNextStartedActivity());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void rememberedAccountsKeepFivePerTabAndFillFromTheDropDown() throws Exception {
		LoginDao dao = new LoginDao(RuntimeEnvironment.getApplication());
		// Five device-tab accounts (9001 to 9005) plus one account-tab account.
		for (int i = 1; i <= 5; i++) {
			dao.saveLogin(info("35800000000900" + i, "p" + i, "0"));
		}
		dao.saveLogin(info("parent", "parent123", "1"));
		config.setLoginRemember(true);
		Login login = TestSupport.login(0, "358000000001002", "888888").get();
		started(login);
		List<String> saved = new ArrayList<String>();
		for (LoginInfo info : dao.queryLogins()) {
			saved.add(info.account + "/" + info.loginType);
		}
		// In save order, newest last: 1002 was the sixth device-tab login, so the oldest, 9001,
		// was dropped to keep five per tab.
		assertEquals("[358000000009002/0, 358000000009003/0, 358000000009004/0, 358000000009005/0, parent/1, 358000000001002/0]",
				saved.toString());

		// the next start shows the device tab with the last login, and its drop-down lists the device accounts
		login = Robolectric.buildActivity(Login.class).setup().get();
		DropEditText account = login.findViewById(R.id.email_input);
		EditText password = login.findViewById(R.id.password_input);
		// The device tab is current because the last login was a device login.
		assertEquals(0, ((TabHost) login.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals("358000000001002", account.getText().toString());
		ListView list = openDropDown(account);
		ListAdapter rows = list.getAdapter();
		// Only the five device-tab accounts; parent belongs to the other tab.
		assertEquals(5, rows.getCount());
		TextView name = rows.getView(0, null, list).findViewById(R.id.tv_drop_account);
		assertEquals("358000000009002", name.getText().toString());
		name.performClick();
		assertEquals("p2", password.getText().toString());
		assertEquals("358000000009002", account.getText().toString());
		// Picking a row fills account and password and closes the drop-down.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		list = openDropDown(account);
		// Deleting row 1 (9003) asks first; after the yes the list has 4 rows and the store goes
		// from six entries to five.
		rows.getView(1, null, list).findViewById(R.id.ibtn_delete).performClick();
		click(dialog(R.string.delete_account), DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, rows.getCount());
		assertEquals(5, dao.queryLogins().size());

		((TabHost) login.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("parent", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_drop_account)).getText());
	}

	private static LoginInfo info(String account, String password, String type) {
		LoginInfo info = new LoginInfo();
		info.account = account;
		info.password = password;
		info.loginType = type;
		return info;
	}

	/**
	 * A tap 2 px inside the right edge at mid-height is what opens the list here; returns its
	 * ListView.
	 */
	private static ListView openDropDown(DropEditText field) {
		long t = SystemClock.uptimeMillis();
		float x = field.getWidth() - 2, y = field.getHeight() / 2f;
		// DOWN then UP 50 ms later makes one tap.
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView();
	}

	@Test
	public void newVersionAsksFirstAndDownloadsTheApkToInstall() throws Exception {
		TestSupport.forgetFileProviderRoots();
		// The stub reports version 2, so login asks about the update before going on.
		WebServiceStub.setAppVersion("2");
		Login login = TestSupport.login(1, "parent", "parent123").get();
		// Declining the update continues to WMain.
		click(dialog(R.string.new_version), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(WMain.class.getName(), started(login));

		login = TestSupport.login(1, "parent", "parent123").get();
		click(dialog(R.string.new_version), DialogInterface.BUTTON_POSITIVE);
		Intent install = TestSupport.nextStarted(login);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK is saved under the app's files dir and offered through the FileProvider
		// authority.
		File saved = new File(login.getFilesDir(), "com.fw.gps.by/Android.apk");
		assertEquals(FileProvider.getUriForFile(login, "com.fw.abl.fileprovider", saved), install.getData());
		// The installer needs the read grant to open the content URI.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (ZipFile apk = new ZipFile(saved)) {
			// version.txt holding 2 proves the saved file is the one the stub served.
			assertEquals("2", new String(apk.getInputStream(apk.getEntry("version.txt")).readAllBytes(), "UTF-8"));
		}
		// Login stays open while the installer runs.
		assertFalse(login.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void privacyNoticeOnZhLocaleAndBackAsksBeforeExit() throws Exception {
		// The default locale is JVM-wide; restored in finally so later tests don't inherit
		// Chinese.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		try {
			Login login = Robolectric.buildActivity(Login.class).setup().get();
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(notice.isShowing());
			// The zh locale gives the Baidu map type, 2.
			assertEquals(2, config.getMapType());
			click(notice, DialogInterface.BUTTON_POSITIVE);
			assertTrue(config.isPrivacy());
			Robolectric.buildActivity(Login.class).setup();
			// Once accepted, a new Login shows no new notice: the latest dialog is still the old
			// one.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() == notice);

			config.setPrivacy(false);
			login = Robolectric.buildActivity(Login.class).setup().get();
			// Declining the notice finishes Login and leaves privacy unaccepted.
			click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
			assertTrue(login.isFinishing());
			assertFalse(config.isPrivacy());

			login = Robolectric.buildActivity(Login.class).setup().get();
			// Back asks with ExitMsg instead of finishing at once.
			login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(dialog(R.string.ExitMsg).isShowing());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
