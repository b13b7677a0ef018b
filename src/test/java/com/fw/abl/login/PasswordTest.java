package com.fw.abl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.ForgotPassword;
import com.fw.abl.activity.Login;
import com.fw.abl.activity.Password;
import com.fw.abl.activity.WMain;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.stub.webservice.WebServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	@Before
	public void setUp() throws Exception {
		WebServiceStub.startOnce();
		WebServiceStub.reset();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void waitToast(int id) {
		TestSupport.waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Logs in on the tab and returns the class name of the screen opened.
	 */
	private static String loginOpens(int tab, String account, String password) throws Exception {
		return TestSupport.nextStarted(TestSupport.login(tab, account, password).get()).getComponent().getClassName();
	}

	/** Opens ForgotPassword from Login's link with the given tab current. */
	private static ForgotPassword forgot(int tab) {
		// The current tab decides the hint and whether a device or an account is reset.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((TabHost) login.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		login.findViewById(R.id.tv_forgot_password).performClick();
		Intent intent = shadowOf((Activity) login).getNextStartedActivity();
		return Robolectric.buildActivity(ForgotPassword.class, intent).setup().get();
	}

	/**
	 * Values are set by index into fields, so there must be at least as many values as fields.
	 */
	private static void submit(Activity screen, int button, int[] fields, String... values) {
		for (int i = 0; i < fields.length; i++) {
			((EditText) screen.findViewById(fields[i])).setText(values[i]);
		}
		screen.findViewById(button).performClick();
	}

	@Test
	public void forgotPasswordResetsTheDeviceOrAccountOfLoginsTab() throws Exception {
		int[] name = { R.id.forgotName };
		ForgotPassword forgot = forgot(0);
		assertEquals(text(R.string.authorize_plate), ((EditText) forgot.findViewById(R.id.forgotName)).getHint().toString());
		// A blank name counts as empty; the toast reuses the hint's text.
		submit(forgot, R.id.forgotSubmit, name, " ");
		assertEquals(text(R.string.authorize_plate), ShadowToast.getTextOfLatestToast());
		// An unknown IMEI fails on the server, and the screen stays open for another try.
		submit(forgot, R.id.forgotSubmit, name, "358000000009999");
		waitToast(R.string.operation_failed);
		assertFalse(forgot.isFinishing());
		submit(forgot, R.id.forgotSubmit, name, "358000000001002");
		TestSupport.waitFor(forgot::isFinishing);
		assertEquals(text(R.string.forgot_pwd_done), ShadowToast.getTextOfLatestToast());
		// The reset password is the initial 123456, so login goes to Password rather than WMain.
		assertEquals(Password.class.getName(), loginOpens(0, "358000000001002", "123456"));

		forgot = forgot(1);
		assertEquals(text(R.string.please_input_account), ((EditText) forgot.findViewById(R.id.forgotName)).getHint().toString());
		submit(forgot, R.id.forgotSubmit, name, "parent");
		TestSupport.waitFor(forgot::isFinishing);
		assertEquals(Password.class.getName(), loginOpens(1, "parent", "123456"));
	}

	@Test
	public void userPasswordChangeChecksTheFieldsAndSavesOnlyWhenTheServerSaysOne() throws Exception {
		int[] fields = { R.id.pass_old, R.id.pass_new, R.id.pass_confirm };
		Intent intent = TestSupport.nextStarted(TestSupport.login(1, "grandma", "123456").get());
		Password screen = Robolectric.buildActivity(Password.class, intent).setup().get();
		// A blank old password counts as empty.
		submit(screen, R.id.button_submit, fields, " ", "654321", "654321");
		assertEquals(text(R.string.old_pd_cannot_null), ShadowToast.getTextOfLatestToast());
		submit(screen, R.id.button_submit, fields, "123456", "", "");
		assertEquals(text(R.string.new_pd_cannot_null), ShadowToast.getTextOfLatestToast());
		// Five characters is too short; the six-character passwords below pass.
		submit(screen, R.id.button_submit, fields, "123456", "12345", "12345");
		assertEquals(text(R.string.pd_too_short), ShadowToast.getTextOfLatestToast());
		submit(screen, R.id.button_submit, fields, "123456", "654321", "654320");
		assertEquals(text(R.string.pdc_not_same), ShadowToast.getTextOfLatestToast());
		// The server refuses a wrong old password, and the screen stays open.
		submit(screen, R.id.button_submit, fields, "111111", "654321", "654321");
		waitToast(R.string.update_failed);
		assertFalse(screen.isFinishing());
		// The trailing space is trimmed: "654321 " matches the confirmation and is saved as
		// "654321".
		submit(screen, R.id.button_submit, fields, "123456", "654321 ", "654321");
		TestSupport.waitFor(screen::isFinishing);
		assertEquals("654321", AppConfig.getInstance(screen).getUserPass());
		assertEquals(WMain.class.getName(), loginOpens(1, "grandma", "654321"));
	}

	@Test
	public void devicePasswordChangeGoesToTheSelectedDevice() throws Exception {
		int[] fields = { R.id.pass_old, R.id.pass_new, R.id.pass_confirm };
		Intent intent = TestSupport.nextStarted(TestSupport.login(0, "358000000001003", "123456").get());
		Password screen = Robolectric.buildActivity(Password.class, intent).setup().get();
		// a server fault (here a wrong address) answers no number: the change failed
		String service = System.getProperty(WebServiceStub.PROPERTY);
		System.setProperty(WebServiceStub.PROPERTY, service + "x");
		try {
			submit(screen, R.id.button_submit, fields, "123456", "888999", "888999");
		} finally {
			System.setProperty(WebServiceStub.PROPERTY, service);
		}
		waitToast(R.string.update_failed);
		assertFalse(screen.isFinishing());
		submit(screen, R.id.button_submit, fields, "123456", "888999", "888999");
		TestSupport.waitFor(screen::isFinishing);
		assertEquals(text(R.string.update_success), ShadowToast.getTextOfLatestToast());
		assertEquals(WMain.class.getName(), loginOpens(0, "358000000001003", "888999"));
	}
}
