package com.fw.abl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.Application;
import com.fw.abl.activity.Login;
import com.fw.abl.activity.WMain;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.stub.webservice.WebServiceStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logging in through Login against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {

	@Before
	public void resetStore() throws Exception {
		// The stub must be running before reset, so that every test starts from the reset state
		// rather than from an earlier test's changes.
		WebServiceStub.startOnce();
		WebServiceStub.reset();
	}

	@Test
	public void accountLoginCachesTheDeviceList() throws Exception {
		Login login = TestSupport.login(1, "parent", "parent123").get();
		Intent next = TestSupport.nextStarted(login);
		assertEquals(WMain.class.getName(), next.getComponent().getClassName());
		JSONArray devices = Application.getArrayData();
		String stored = AppConfig.getInstance(login).getDeviceListArray();
		// AppConfig keeps the device list as an object whose "arr" holds the same array that
		// Application serves.
		assertEquals(new JSONObject(stored).getJSONArray("arr").toString(), devices.toString());
		assertTrue(devices.length() >= 6 && stored.contains("\"id\":1006"));
		// After login the first device of the list, 1001, is the selected one.
		assertEquals(1001, devices.getJSONObject(0).getInt("id"));
		assertEquals(1001, AppConfig.getInstance(login).getSelectedDevice());
		assertEquals("Xiaobao", AppConfig.getInstance(login).getSelectedDeviceName());
	}

	@Test
	public void wrongPasswordGetsLoginsRefusal() throws Exception {
		Login login = TestSupport.login(1, "parent", "wrong-pass").get();
		String negative = login.getString(R.string.negative);
		// The refusal arrives from the web client's thread as a toast of R.string.negative, so it
		// has to be waited for.
		TestSupport.waitFor(() -> negative.equals(ShadowToast.getTextOfLatestToast()));
		// A refused login starts no screen.
		assertNull(shadowOf((Activity) login).getNextStartedActivity());
	}
}
