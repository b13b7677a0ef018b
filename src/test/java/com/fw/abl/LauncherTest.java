package com.fw.abl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.fw.abl.activity.Login;
import com.fw.devicesettings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherEntryOpensLoginWithItsTwoTabs() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.fw.abl");
		// getLaunchIntentForPackage returns null when the package has no launcher activity; the
		// test then fails here with a NullPointerException.
		assertEquals(Login.class.getName(), launch.getComponent().getClassName());
		// setup() runs create, start and resume, so the layout exists before views are looked up.
		Activity activity = Robolectric.buildActivity(Login.class, launch).setup().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof com.fw.abl.activity.Application);
		TabHost tabs = activity.findViewById(android.R.id.tabhost);
		assertEquals(2, tabs.getTabWidget().getTabCount());
		assertTrue(activity.findViewById(R.id.login_btn).isShown());
	}
}
