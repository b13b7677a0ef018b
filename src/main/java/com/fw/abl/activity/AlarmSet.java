/*
 * Lets the user switch alarm alerts on or off, and sound and vibration with them, and sends every
 * change to the server. onCreate loads the saved states from AppConfig and greys out the two
 * sub-options while alerts are off. onCheckedChanged applies that same rule and then calls
 * submitSettings, which sends an asynchronous "SetWarn" request. onResponse saves the current box
 * states locally only when the server reports success.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSet extends Activity implements CompoundButton.OnCheckedChangeListener,
		WebServiceClient.ResponseListener {
	CheckBox enableBox;
	CheckBox soundBox;
	CheckBox vibrationBox;

	/**
	 * ID is the user id for login type 0 and the selected device otherwise. Example: enable on,
	 * sound off, vibration on gives WarnStr "1-0-1-1-1-1-1-1-1-1-1-1-1", which is three live flags
	 * followed by ten fixed "1" fields. The reply arrives in onResponse through the listener added
	 * below.
	 */
	private void submitSettings() {
		WebServiceClient req = new WebServiceClient(this, 1,
				(String) getResources().getText(R.string.root_url), "SetWarn");

		HashMap<String, Object> params = new HashMap<String, Object>();

		if (AppConfig.getInstance(this).getLoginType() == 0) {
			params.put("ID", AppConfig.getInstance(this).getUserId());
		} else {
			params.put("ID", AppConfig.getInstance(this).getSelectedDevice());
		}

		params.put("TypeID", AppConfig.getInstance(this).getLoginType());
		String warnStr = "";
		warnStr += enableBox.isChecked() ? "1" : "0";
		warnStr += "-";
		warnStr += soundBox.isChecked() ? "1" : "0";
		warnStr += "-";
		warnStr += vibrationBox.isChecked() ? "1" : "0";
		warnStr += "-";
		warnStr += "1-1-1-1-1-1-1-1-1-1";

		params.put("WarnStr", warnStr);

		req.addListener(this);

		req.requestAsync(params);

	}

	/**
	 * Only state 0 counts as success. The values saved are the boxes' states when the reply
	 * arrives, which can differ from the ones sent. A reply that is not valid JSON only prints a
	 * stack trace and shows no toast.
	 */
	@Override
	public void onResponse(String methodName, int result, String response) {
		try {
			JSONObject root = new JSONObject(response);
			int state = root.getInt("state");
			if (state == 0) {
				AppConfig.getInstance(this).setAlarmSet("0000");
				AppConfig.getInstance(this).setAlarmAlert(
						this.enableBox.isChecked());
				AppConfig.getInstance(this).setAlertSound(
						this.soundBox.isChecked());
				AppConfig.getInstance(this).setAlertVibration(
						this.vibrationBox.isChecked());
				Toast.makeText(this, R.string.setSucceed, 3 * 1000).show();
			} else {
				Toast.makeText(this, R.string.setFailed, 3 * 1000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reads enableBox rather than the isChecked argument, so the same rule runs whichever box
		// fired. Unchecking sound or vibration here fires this listener again for each box whose
		// state actually changes, and each of those calls sends its own request.
		if (!enableBox.isChecked()) {
			soundBox.setChecked(false);
			vibrationBox.setChecked(false);
			soundBox.setEnabled(false);
			vibrationBox.setEnabled(false);

		} else {
			soundBox.setEnabled(true);
			vibrationBox.setEnabled(true);
		}
		this.submitSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_set);
		findViewById(R.id.btnReturn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlarmSet.this.finish();
					}
				});

		enableBox = (CheckBox) this.findViewById(R.id.enableBox);
		soundBox = (CheckBox) this.findViewById(R.id.option1Box);
		vibrationBox = (CheckBox) this.findViewById(R.id.option2Box);

		enableBox.setChecked(AppConfig.getInstance(this).isAlarmAlert());
		soundBox.setChecked(AppConfig.getInstance(this).isAlertSound());
		vibrationBox.setChecked(AppConfig.getInstance(this).isAlertVibration());

		// Applies the same dependency rule at startup, so a stored "alerts off" state always shows
		// both sub-options cleared and disabled.
		if (!enableBox.isChecked()) {
			soundBox.setChecked(false);
			vibrationBox.setChecked(false);
			soundBox.setEnabled(false);
			vibrationBox.setEnabled(false);
		}
		// Listeners are attached only after the saved states are applied, so loading the screen
		// sends no request.
		enableBox.setOnCheckedChangeListener(this);
		soundBox.setOnCheckedChangeListener(this);
		vibrationBox.setOnCheckedChangeListener(this);
	}
}
