package com.fw.abl.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.SMS;
import com.fw.devicesettings.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	private static List<String> rows(SMS screen) {
		// Settles first, so only rows that are already laid out are read.
		Screens.settle();
		ListView list = screen.findViewById(R.id.listview1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.number)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.content)).getText());
		return rows;
	}

	@Test
	public void listsTheRecordsAndLongPressDeletesOne() throws Exception {
		ActivityController<SMS> controller = Screens.open(Screens.ACCOUNT, R.string.more_sms, SMS.class);
		SMS sms = controller.get();
		TestSupport.waitFor(() -> rows(sms).size() == 2);
		assertEquals("13800000001 Come home for dinner.", rows(sms).get(0));
		ListView list = sms.findViewById(R.id.listview1);
		// Long-presses the first row through its listener, then confirms the delete dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> rows(sms).size() == 1);
		assertEquals(List.of("10086 Your balance is 25.60."), rows(sms));

		// A new SMS screen from the same intent loads from the server again. The one remaining
		// record shows the delete was kept.
		SMS again = Robolectric.buildActivity(SMS.class, controller.getIntent()).setup().get();
		TestSupport.waitFor(() -> !rows(again).isEmpty());
		assertEquals(List.of("10086 Your balance is 25.60."), rows(again));
	}

	@Test
	public void settingsButtonSetsTheCollectSmsSwitch() throws Exception {
		SMS sms = Screens.open(Screens.ACCOUNT, R.string.more_sms, SMS.class).get();
		sms.findViewById(R.id.btn_setting).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sms.getString(R.string.collect_SMS_switch), shadowOf(dialog).getTitle().toString());
		// Confirming sends DEVMSGSWITCH with param 1, and the toast reports the command as sent.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ShadowToast.showedToast(sms.getString(R.string.commandsendsuccess)));
		JSONObject sent = new JSONObject(Screens.lastCommand());
		assertEquals("DEVMSGSWITCH", sent.getString("type"));
		assertEquals("1", sent.getString("param"));
	}
}
