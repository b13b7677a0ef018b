package com.fw.abl.more;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.AlarmSet;
import com.fw.abl.activity.WMain;
import com.fw.devicesettings.R;
import com.fw.stub.webservice.WebServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Turning off the first box also unchecks sound and disables both option boxes.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSetTest {

	/**
	 * Clears the toast record after the wait. A later wait for the same text would otherwise pass
	 * on the old toast.
	 */
	private static void toast(AlarmSet screen, int text) {
		TestSupport.waitFor(() -> ShadowToast.showedToast(screen.getString(text)));
		ShadowToast.reset();
	}

	@Test
	public void switchesAreSentAndKeptOnlyWhenTheServerTakesThem() throws Exception {
		AlarmSet screen = Screens.open(Screens.ACCOUNT, R.string.AlarmSetting, AlarmSet.class).get();
		CheckBox alarms = screen.findViewById(R.id.enableBox);
		CheckBox sound = screen.findViewById(R.id.option1Box);
		CheckBox vibration = screen.findViewById(R.id.option2Box);
		assertTrue(alarms.isChecked() && sound.isChecked() && vibration.isChecked());

		vibration.performClick();
		toast(screen, R.string.setSucceed);
		assertFalse(Screens.config().isAlertVibration());
		assertTrue(Screens.config().isAlertSound());

		alarms.performClick();
		assertFalse(sound.isChecked() || sound.isEnabled() || vibration.isEnabled());
		toast(screen, R.string.setSucceed);
		TestSupport.waitFor(() -> !Screens.config().isAlarmAlert() && !Screens.config().isAlertSound());

		// the server keeps them: a new login reads them back
		Screens.config().setAlertSound(true);
		// Sound was turned back on locally just above. Reading false after the new login can
		// therefore only come from the server.
		Screens.started(TestSupport.login(1, Screens.ACCOUNT, "parent123").get(), WMain.class);
		assertFalse(Screens.config().isAlertSound() || Screens.config().isAlarmAlert());

		// With sessions ended the server refuses the change. The click must show setFailed and
		// leave the stored value off.
		WebServiceStub.endSessions();
		alarms.performClick();
		toast(screen, R.string.setFailed);
		assertFalse(Screens.config().isAlarmAlert());
	}
}
