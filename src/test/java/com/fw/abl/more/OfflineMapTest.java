package com.fw.abl.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.abl.activity.OfflineMap;
import com.fw.devicesettings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A city is picked from the hot list, then downloaded, paused, resumed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

	/** The download row: name, state, ratio and the start button's label. */
	private static String row(OfflineMap screen) {
		// Lays out without running queued tasks. A row can then be read between two download
		// events.
		Screens.layout(screen);
		View row = ((ListView) screen.findViewById(R.id.updatelist)).getChildAt(0);
		// Null when the download list has no row, as after a delete.
		if (row == null)
			return null;
		return ((TextView) row.findViewById(R.id.text_view_city_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.text_view_status)).getText() + " "
				+ ((TextView) row.findViewById(R.id.text_view_city_ratio)).getText() + " "
				+ ((Button) row.findViewById(R.id.start)).getText();
	}

	private static void press(OfflineMap screen, int button) {
		((ListView) screen.findViewById(R.id.updatelist)).getChildAt(0).findViewById(button).performClick();
	}

	@Test
	public void downloadsACityWithPauseResumeAndDelete() throws Exception {
		OfflineMap screen = Screens.open(Screens.DEVICE_1002, R.string.offlinemap, OfflineMap.class).get();
		ListView cities = screen.findViewById(R.id.hotcitylist);
		assertEquals(12, cities.getAdapter().getCount());
		// Row 5 of the hot list. Clicking it opens a dialog that is confirmed before the download
		// is added.
		View shenzhen = cities.getChildAt(5);
		assertEquals("深圳市 48.8M", ((TextView) shenzhen.findViewById(R.id.text_city_name)).getText() + " "
				+ ((TextView) shenzhen.findViewById(R.id.text_city_size)).getText());
		cities.performItemClick(shenzhen, 5, 5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		screen.findViewById(R.id.btn_download).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.userlistlayout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.hotcitylistlayout).getVisibility());
		// the first download event only: each one asks for the next 10%
		ListView downloads = screen.findViewById(R.id.updatelist);
		// Runs one task at a time and stops at the first row. The ratio is then read at 10%,
		// before later events raise it.
		while (downloads.getAdapter().getCount() == 0)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("深圳市 最新 10% 暂停", row(screen));
		// The first press pauses at 10%. The second resumes, and settle runs it to 100%, after
		// which the start button is disabled.
		press(screen, R.id.start);
		Screens.settle();
		assertEquals("深圳市 最新 10% 开始", row(screen));
		press(screen, R.id.start);
		Screens.settle();
		assertEquals("深圳市 最新 100% 更新", row(screen));
		assertFalse(((ListView) screen.findViewById(R.id.updatelist)).getChildAt(0).findViewById(R.id.start).isEnabled());

		// Delete empties the download list, so row returns null.
		press(screen, R.id.btn_delete);
		Screens.settle();
		assertEquals(null, row(screen));
		screen.findViewById(R.id.btn_hot_city).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.hotcitylistlayout).getVisibility());
	}
}
