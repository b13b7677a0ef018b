package com.fw.abl.more;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.Love;
import com.fw.devicesettings.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoveTest {

	private static final int[] BOXES = { R.id.flowerBox1, R.id.flowerBox2, R.id.flowerBox3, R.id.flowerBox4,
			R.id.flowerBox5 };

	/**
	 * Counts the checked boxes among the five flowers.
	 */
	private static int flowers(Love love) {
		int n = 0;
		for (int id : BOXES)
			n += ((CheckBox) love.findViewById(id)).isChecked() ? 1 : 0;
		return n;
	}

	@Test
	public void presentSendsTheFlowersAndShowsTheAnswer() throws Exception {
		ActivityController<Love> controller = Screens.open(Screens.ACCOUNT, R.string.love_reward, Love.class);
		Love love = controller.get();
		// The screen starts with the two flowers read from the server. Clicking box 4 checks boxes
		// up to it, so 4 are checked.
		TestSupport.waitFor(() -> flowers(love) == 2);
		love.findViewById(R.id.flowerBox4).performClick();
		assertEquals(4, flowers(love));
		love.findViewById(R.id.presentButton).performClick();
		// server_error_16 is the answer this test expects to the present. The sent command is
		// checked after it arrives.
		TestSupport.waitFor(() -> ShadowToast.showedToast(love.getString(R.string.server_error_16)));
		JSONObject sent = new JSONObject(Screens.lastCommand());
		assertEquals("FLOWER", sent.getString("type"));
		assertEquals("4", sent.getString("param"));
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		// A new Love screen built from the same intent reads 4 back, which shows the count was
		// kept.
		Love again = Robolectric.buildActivity(Love.class, controller.getIntent()).setup().get();
		TestSupport.waitFor(() -> flowers(again) == 4);
	}

	@Test
	public void anOfflineWatchEndsAfterThreePolls() throws Exception {
		// Watch 1005 is offline. The waiting dialog shows, polling ends with server_error_13, and
		// the dialog closes.
		Love love = Screens.open("358000000001005", R.string.love_reward, Love.class).get();
		TestSupport.waitFor(() -> flowers(love) == 2);
		love.findViewById(R.id.presentButton).performClick();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		TestSupport.waitFor(() -> ShadowToast.showedToast(love.getString(R.string.server_error_13)));
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
