package com.fw.abl.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.StepNewSetting;
import com.fw.devicesettings.R;
import com.fw.stub.webservice.WebServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** StepNewSetting of device 1004 (model 174), opened from More after a device login. */
@RunWith(RobolectricTestRunner.class)
public class StepNewSettingTest {

	@Before
	public void setUp() throws Exception {
		WebServiceStub.startOnce();
		WebServiceStub.reset();
	}

	private StepNewSetting open() {
		StepNewSetting step = Robolectric.buildActivity(StepNewSetting.class).setup().get();
		// The settings arrive asynchronously. A filled weight field shows that they have loaded.
		TestSupport.waitFor(() -> ((EditText) step.findViewById(R.id.weight)).length() > 0);
		return step;
	}

	/**
	 * Turns lastCommand's IOException into an AssertionError, so it can be called inside a
	 * BooleanSupplier, which cannot throw checked exceptions.
	 */
	private static String lastCommand() {
		try {
			return WebServiceStub.lastCommand();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static Button pick(Dialog walk, int button, int hour, int minute) {
		Button b = walk.findViewById(button);
		b.performClick();
		// The click opens a TimePickerDialog, so the latest dialog is that picker.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the picker's callback, so the returned button's text is updated before the caller
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return b;
	}

	@Test
	public void settingsShowAndEachPartIsSent() throws Exception {
		TestSupport.nextStarted(TestSupport.login(0, "358000000001004", "888888").get());
		StepNewSetting step = open();
		assertEquals("55", ((EditText) step.findViewById(R.id.step)).getText().toString());
		assertEquals("08:00-09:00", ((TextView) step.findViewById(R.id.time)).getText().toString());
		CheckBox pedo = step.findViewById(R.id.pedo_check);
		assertTrue(pedo.isChecked());

		pedo.performClick();
		TestSupport.waitFor(() -> "Setting succeeded".equals(ShadowToast.getTextOfLatestToast()));
		// Unchecking the box sends PEDO 0 straight away.
		assertTrue(WebServiceStub.lastCommand().contains("\"type\":\"PEDO\",\"param\":\"0\""));

		step.findViewById(R.id.walk_time).performClick();
		Dialog walk = ShadowDialog.getLatestDialog();
		assertEquals("07:30", pick(walk, R.id.start_button1, 7, 30).getText().toString());
		walk.findViewById(R.id.button_ok).performClick();
		assertEquals("07:30-09:00", ((TextView) step.findViewById(R.id.time)).getText().toString());
		// WALKTIME carries all three windows, even though only the first one changed.
		TestSupport.waitFor(() -> lastCommand().contains("\"type\":\"WALKTIME\",\"param\":\"07:30-09:00,12:00-13:00,17:00-18:00\"")
				&& lastCommand().contains("\"at\":")); // the watch has answered

		((EditText) step.findViewById(R.id.weight)).setText("30");
		// button_right finishes the screen. The reopened screen below shows that the weight was
		// saved.
		step.findViewById(R.id.button_right).performClick();
		assertTrue(step.isFinishing());
		// reopened: the watch took the switch and the windows, the server the weight
		StepNewSetting[] again = new StepNewSetting[1];
		// The save reaches the server asynchronously, so the screen is rebuilt until it shows 30.
		// again[0] keeps the last screen built.
		TestSupport.waitFor(() -> ((EditText) (again[0] = open()).findViewById(R.id.weight)).getText().toString().equals("30"));
		assertFalse(((CheckBox) again[0].findViewById(R.id.pedo_check)).isChecked());
		assertEquals("07:30-09:00", ((TextView) again[0].findViewById(R.id.time)).getText().toString());
	}

	@Test
	public void walkWindowEndingBeforeItsStartIsRefusedAndBackSavesWeight() throws Exception {
		TestSupport.nextStarted(TestSupport.login(0, "358000000001004", "888888").get());
		StepNewSetting step = open();
		step.findViewById(R.id.walk_time).performClick();
		Dialog walk = ShadowDialog.getLatestDialog();
		// Window 2 starts at 12:00, so an end of 11:00 comes before its start.
		pick(walk, R.id.end_button2, 11, 0);
		walk.findViewById(R.id.button_ok).performClick();
		assertEquals("The end time must be after the start time", ShadowToast.getTextOfLatestToast());
		assertTrue(walk.isShowing());
		assertEquals("", WebServiceStub.lastCommand());

		((EditText) step.findViewById(R.id.step)).setText("60");
		// The back key saves too, and it also finishes the screen.
		step.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(step.isFinishing());
		TestSupport.waitFor(() -> ((EditText) open().findViewById(R.id.step)).getText().toString().equals("60"));
	}
}
