package com.fw.abl.older;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.Main;
import com.fw.stub.webservice.WebServiceStub;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Steps shared by the tests of the older screens: log in, open Main by its class, place the phone. */
final class OlderSupport {

	/**
	 * Holds only static helpers; never instantiated.
	 */
	private OlderSupport() {
	}

	/** Logs in through Login on the Baidu map type and opens Main, as Android starts it by its class. */
	static ActivityController<Main> loginAndOpenMain(int tab, String account, String password) throws Exception {
		// The stub server is shared across tests; reset clears what earlier tests left.
		WebServiceStub.startOnce();
		WebServiceStub.reset();
		// Login's started intent is consumed; Main is then built by class, not from that intent.
		TestSupport.nextStarted(TestSupport.login(tab, account, password).get());
		// Later checks then see only screens and services started after this point.
		clearStarted();
		return Robolectric.buildActivity(Main.class).setup();
	}

	/** Shows tab i of Main and returns the activity in it. */
	static Activity tab(Main main, int i) {
		main.getTabHost().setCurrentTab(i);
		// Switching tabs starts the embedded activity through posted work, so idle before reading
		// it.
		idle();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Forgets the screens started and the services started or stopped so far. */
	static void clearStarted() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		services(true);
		services(false);
	}

	/** The names of the services started (or stopped) since the last call, in order. */
	static List<String> services(boolean started) {
		Application app = RuntimeEnvironment.getApplication();
		List<String> names = new ArrayList<String>();
		// Each getNext call consumes one entry, so the loop drains the queue and stops at null.
		for (Intent i; (i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null;)
			names.add(i.getComponent().getShortClassName());
		return names;
	}

	/** Lets the app use the phone's location and puts the phone at this WGS84 position. */
	static void phoneAt(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions come before the fix so the app may read it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
	}

	/** The texts of the text views under a view, in layout order (Home's tile labels). */
	static List<String> texts(View view) {
		List<String> list = new ArrayList<String>();
		// Buttons are TextViews too; leaving them out keeps the list to labels.
		if (view instanceof TextView && !(view instanceof android.widget.Button))
			list.add(((TextView) view).getText().toString());
		// Depth-first, so the order follows the layout.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			list.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return list;
	}

	/** Clicks the label of Home's tile with this title and returns the intent it started. */
	static Intent clickTile(Activity home, View page, String title) {
		click(page, title);
		idle();
		// Null when the click started no screen.
		return shadowOf(home).getNextStartedActivity();
	}

	/**
	 * performClick is false when the matched view has no listener, so the search goes on to later
	 * matches.
	 */
	private static boolean click(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (click(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}
}
