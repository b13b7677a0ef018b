package com.fw.abl.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.Application;
import com.fw.abl.activity.Pic;
import com.fw.devicesettings.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PicTest {

	/** The stand-in's picture address, as GetDevicePhoto hands it on. */
	private static String photo(String name) {
		// Keeps the service url up to its last slash. For example, a/b/service gives
		// a/b/files/photo/name.
		String service = System.getProperty("gps.service.url");
		return service.substring(0, service.lastIndexOf('/')) + "/files/photo/" + name;
	}

	/** Waits until universal-image-loader has fetched and decoded the picture at the address. */
	private static void loaded(String url) {
		// A picture counts as loaded once a decoded bitmap for its address is in the loader's
		// memory cache.
		TestSupport.waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url,
				ImageLoader.getInstance().getMemoryCache()).isEmpty());
	}

	/**
	 * Down, a move halfway, then up, all at y 10 within 20 ms. From 300 to 20 shows the next page,
	 * and 20 to 300 the previous one.
	 */
	private static void swipe(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 10, 0));
	}

	@After
	public void endImageLoader() {
		// Destroyed after each test as well, so no test inherits a loader tied to an earlier
		// Application.
		ImageLoader.getInstance().destroy();
	}

	@Test
	public void showsPagesOfThumbnailsSelectsAndDeletesAPhoto() throws Exception {
		// universal-image-loader lives as long as the JVM, past the test whose Application set it up
		// and that test's cache folder: start it afresh, as a new process of the app would
		ImageLoader.getInstance().destroy();
		((Application) RuntimeEnvironment.getApplication()).onCreate();
		ActivityController<Pic> controller = Screens.open(Screens.DEVICE_1002, R.string.more_pic, Pic.class);
		controller.windowFocusChanged(true);
		Pic pic = controller.get();
		ViewFlipper flipper = pic.findViewById(R.id.thumbnail_slider);
		// Four photos at three per page give two pages, holding 3 and 1 thumbnails.
		TestSupport.waitFor(() -> flipper.getChildCount() == 2);
		assertEquals("Nannan", ((TextView) pic.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(3, ((LinearLayout) flipper.getChildAt(0)).getChildCount());
		assertEquals(1, ((LinearLayout) flipper.getChildAt(1)).getChildCount());
		loaded(photo("photo7.png"));
		loaded(photo("small/photo4.png"));

		pic.findViewById(R.id.btn_next).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		pic.findViewById(R.id.btn_prev).performClick();
		assertEquals(0, flipper.getDisplayedChild());
		// Thumbnail views carry small numeric ids. Id 1 is used both as the swipe target and as
		// the thumbnail pressed below.
		View second = pic.findViewById(1);
		swipe(second, 300, 20);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(second, 20, 300);
		assertEquals(0, flipper.getDisplayedChild());

		TextView time = pic.findViewById(R.id.photo_time);
		String newest = time.getText().toString();
		second.performClick();
		loaded(photo("photo6.png"));
		// Pressing it shows photo6, whose time differs from the newest one.
		assertNotEquals(newest, time.getText().toString());

		pic.findViewById(R.id.btn_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ShadowToast.showedToast(pic.getString(R.string.del_record_success)));
		// Three photos remain, which fit on one page. The shown time goes back to the newest
		// photo's.
		TestSupport.waitFor(() -> flipper.getChildCount() == 1);
		assertEquals(3, ((LinearLayout) flipper.getChildAt(0)).getChildCount());
		assertEquals(newest, time.getText().toString());
	}
}
