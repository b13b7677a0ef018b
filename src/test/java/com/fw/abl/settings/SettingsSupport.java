package com.fw.abl.settings;

import static com.fw.abl.TestSupport.waitFor;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.Setting;
import com.fw.devicesettings.DeviceSettingsManager;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.stub.webservice.WebServiceStub;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps shared by the settings tests: open Setting for a device, tap its rows, answer its dialogs. */
final class SettingsSupport {

	private SettingsSupport() {
	}

	/** A fresh app logged in as the parent: returns the intent of WMain, which Login starts. */
	static Intent login() throws Exception {
		// The stub is started at most once and then reset, so every test sees its initial data.
		WebServiceStub.startOnce();
		WebServiceStub.reset();
		// the managers live as long as the process: start as a new process would
		Field instances = DeviceSettingsManager.class.getDeclaredField("instances");
		// The field is private. Without this, get() throws IllegalAccessException.
		instances.setAccessible(true);
		((Map<?, ?>) instances.get(null)).clear();
		return TestSupport.nextStarted(TestSupport.login(1, "parent", "parent123").get());
	}

	/** Logs in, selects the device as DeviceList does, and opens Setting once its settings are loaded. */
	static Setting open(int device) throws Exception {
		login();
		AppConfig.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(device);
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// A non-null remind marks the device's settings as loaded, and the tests rely on that
		// before touching any row.
		waitFor(() -> manager(setting).remind != null);
		return setting;
	}

	static DeviceSettingsManager manager(Setting setting) {
		// Follows the selected device, so a test that changes the selection gets that device's
		// manager.
		return DeviceSettingsManager.getInstance(setting, AppConfig.getInstance(setting).getSelectedDevice());
	}

	/** Taps the menu row that shows this text. */
	static void tap(Setting setting, int text) {
		ListView list = setting.findViewById(R.id.listView);
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView builds a fresh row, so rows off screen can be matched too.
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.settingItem_textViewName);
			if (name.getText().toString().equals(setting.getString(text))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		// The row is missing when the device's model doesn't offer that setting.
		fail("no row " + setting.getString(text));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The dialog's own view, or its child at the given index. */
	static <T> T view(AlertDialog dialog, int... path) {
		// The path walks child by child from the dialog's custom view. A wrong type T fails at the
		// caller with a ClassCastException.
		Object v = shadowOf(dialog).getView();
		for (int i : path)
			v = ((ViewGroup) v).getChildAt(i);
		@SuppressWarnings("unchecked")
		T t = (T) v;
		return t;
	}

	/** Presses the positive button and waits for the given toast. */
	static void press(AlertDialog dialog, int toast) {
		// Resetting first keeps an earlier toast with the same text from ending the wait.
		ShadowToast.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> RuntimeEnvironment.getApplication().getString(toast).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The last "waiting for the watch" dialog shown, or null. */
	static Dialog waiting() {
		Dialog found = null;
		String text = RuntimeEnvironment.getApplication().getString(R.string.commandsendwaitresponse);
		// The dialogs come in the order they were shown, so the last match wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView tip = d.findViewById(R.id.tipTextView);
			if (tip != null && tip.getText().toString().equals(text))
				found = d;
		}
		return found;
	}

	/** Does the action, waits for the toast of the watch's answer, and returns the command the server got. */
	static String answered(int toast, Runnable action) throws Exception {
		// Resetting first keeps an earlier toast from ending the wait before this action's answer
		// arrives.
		ShadowToast.reset();
		action.run();
		waitFor(() -> RuntimeEnvironment.getApplication().getString(toast).equals(ShadowToast.getTextOfLatestToast()));
		JSONObject command = new JSONObject(WebServiceStub.lastCommand());
		// For example "UPLOAD 3600" for type UPLOAD with param 3600.
		return command.getString("type") + " " + command.getString("param");
	}

	/** Confirms the dialog: the command the server got, once the watch has answered. */
	static String sent(AlertDialog dialog) throws Exception {
		return answered(R.string.commandsendsuccess, () -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
	}
}
