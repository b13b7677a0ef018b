package com.fw.abl.more;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.More;
import com.fw.abl.activity.WMain;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.stub.webservice.WebServiceStub;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The way in to this area's screens: Login, WMain's settings button, then a row of More. */
final class Screens {

	static final String ACCOUNT = "parent";
	static final String DEVICE_1002 = "358000000001002";

	private Screens() {
	}

	/** Logs in (account "parent", or a device IMEI with 888888) and opens More from WMain. */
	static More more(String login) throws Exception {
		// Each login starts from fresh stub data, since these test classes have no @Before.
		WebServiceStub.startOnce();
		WebServiceStub.reset();
		boolean account = login.equals(ACCOUNT);
		Intent toMain = started(TestSupport.login(account ? 1 : 0, login,
				account ? "parent123" : "888888").get(), WMain.class);
		ActivityController<WMain> main = Robolectric.buildActivity(WMain.class, toMain).setup();
		// WMain fetches the instructions url after login. Waiting here keeps MoreTest's check on
		// it from racing that fetch.
		TestSupport.waitFor(() -> !config().getInstructionsUrl().isEmpty());
		main.get().findViewById(R.id.main_control_bar_settings).performClick();
		Intent toMore = TestSupport.nextStarted(main.get());
		// Paused once More is started, as in MessageTest, so WMain's status polling stops.
		main.pause();
		return Robolectric.buildActivity(More.class, toMore).setup().get();
	}

	/** Waits for the activity to start the screen, passing over other intents (a permission request). */
	static Intent started(Activity activity, Class<?> screen) {
		// A one-slot array, because the lambda can only write through an effectively final
		// variable.
		Intent[] found = new Intent[1];
		TestSupport.waitFor(() -> {
			// Drains every started intent and keeps the last match. Intents with no component are
			// passed over.
			for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Presses the More row labelled with the string and returns the intent it started. */
	static Intent row(More more, int label) {
		ListView list = more.findViewById(R.id.moreList);
		String text = more.getString(label);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(list.getAdapter().getItem(i))) {
				// Uses child i as the row view. That matches adapter position i only while the
				// list is unscrolled.
				list.performItemClick(list.getChildAt(i), i, i);
				return shadowOf(more).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Logs in, opens More and its row, and starts the screen that row names. */
	static <T extends Activity> ActivityController<T> open(String login, int label, Class<T> screen)
			throws Exception {
		Intent intent = row(more(login), label);
		// Fails here when the row started nothing, rather than later inside buildActivity.
		assertNotNull(intent);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The last command the web stand-in received, as JSON text. */
	static String lastCommand() {
		try {
			return WebServiceStub.lastCommand();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static AppConfig config() {
		return AppConfig.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A layout pass without running queued work, so lists show their new rows. */
	static void layout(Activity activity) {
		// Measures exactly at the window's current size, so the pass changes no size and only lays
		// out new rows.
		View decor = activity.getWindow().getDecorView();
		decor.measure(MeasureSpec.makeMeasureSpec(decor.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(decor.getHeight(), MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
	}

	/** Runs pending work and a layout pass, so lists show their new rows. */
	static void settle() {
		// Advances the main looper clock by 100 ms and runs every task due in that time, delayed
		// ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
