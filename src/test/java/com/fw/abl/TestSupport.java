package com.fw.abl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.fw.abl.activity.Login;
import com.fw.devicesettings.R;
import com.fw.stub.webservice.WebServiceStub;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the tests: waiting for the web stand-in's answers, and logging in through Login. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds (answers arrive from the web client's thread). */
	public static void waitFor(BooleanSupplier condition) {
		// The wait is bounded at 15 s. A condition still false by then fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Runs the tasks posted to the main looper so far, so callbacks posted from the web
			// client's thread reach the UI before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag. Every later sleep then throws at once, but the
				// deadline still ends the loop.
				Thread.currentThread().interrupt();
			}
		}
		fail("condition not met in time");
	}

	/**
	 * Logs in through Login's own screen on the Baidu map type: tab 0 is the device (IMEI) tab, tab 1
	 * the account tab. Returns Login's controller once Login has started its next screen (or shown its
	 * answer, for a failed login: then the started intent stays null).
	 */
	public static ActivityController<Login> login(int tab, String account, String password) throws Exception {
		// Login talks to the web stub, so the stub must be running before the login button is
		// clicked.
		WebServiceStub.startOnce();
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
		Login login = controller.get();
		((TabHost) login.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		((Spinner) login.findViewById(R.id.language)).setSelection(1);
		// Runs the callbacks of the tab change and the language selection before the fields are
		// filled in.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.email_input)).setText(account);
		((EditText) login.findViewById(R.id.password_input)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// Returns without waiting for the answer. Callers wait with nextStarted or waitFor.
		return controller;
	}

	/**
	 * FileProvider keeps its roots in a static cache, made from the first test's storage folders; each
	 * Robolectric test has folders of its own, as each run of the app on a phone would have one.
	 */
	public static void forgetFileProviderRoots() throws Exception {
		// FileProvider's cache field is private and read by reflection. If the field is renamed,
		// getDeclaredField throws NoSuchFieldException.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	/** The next activity that Login (or any screen of the test) started, after waiting for it. */
	public static Intent nextStarted(android.app.Activity activity) {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off the shadow's queue, so each call yields a
		// later intent. The one-element array carries the intent out of the lambda.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}
}
