/*
 * Lets the user change a password: it checks the three fields locally, sends the old and new
 * values to the server and reports the outcome. The login type stored in AppConfig picks the
 * target. Type 0 updates the password of the user by user id, and any other type updates the
 * password of the selected device by device id. On success onResponse stores the new password in
 * AppConfig and closes the screen.
 */
package com.fw.abl.activity;

import com.fw.devicesettings.R;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

public class Password extends Activity implements WebServiceClient.ResponseListener {
	private EditText oldPassField;
	private EditText newPassField;
	private EditText confirmField;

	@Override
	public void onResponse(String url, int statusCode, String data) {
		// The reply body is an integer, where 1 means success; any other body, or none after a
		// failed request, is a failure.
		if ("1".equals(data)) {
			// Saves what the new-password field holds when the reply arrives, trimmed in the same
			// way as the value that was sent.
			AppConfig.getInstance(this).setUserPass(newPassField.getText().toString().trim());
			Toast.makeText(this, R.string.update_success, 3000).show();
			finish();
		} else {
			Toast.makeText(this, R.string.update_failed, 3000).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_password);
		oldPassField = (EditText) findViewById(R.id.pass_old);
		newPassField = (EditText) findViewById(R.id.pass_new);
		confirmField = (EditText) findViewById(R.id.pass_confirm);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure: empty old password, empty new
				// password, a new password under six characters, then a confirmation that differs.
				// All of them use trimmed text, so "  abcde  " counts as five characters and is
				// rejected.
				if (oldPassField.getText().toString().trim().length() == 0) {
					Toast.makeText(Password.this, R.string.old_pd_cannot_null, 3000).show();
					return;
				}
				if (newPassField.getText().toString().trim().length() == 0) {
					Toast.makeText(Password.this, R.string.new_pd_cannot_null, 3000).show();
					return;
				}
				if (newPassField.getText().toString().trim().length() < 6) {
					Toast.makeText(Password.this, R.string.pd_too_short, 3000).show();
					return;
				}
				if (!confirmField.getText().toString().trim().equals(newPassField.getText().toString().trim())) {
					Toast.makeText(Password.this, R.string.pdc_not_same, 3000).show();
					return;
				}
				if (AppConfig.getInstance(Password.this).getLoginType() == 0) {
					// Both branches send the same trimmed old and new values; they differ only in
					// the service name and in whether a user id or a device id identifies the
					// account.
					WebServiceClient client = new WebServiceClient(Password.this, 0, true, "UpdateUserPass");
					HashMap<String, Object> args = new HashMap<String, Object>();
					args.put("UserID", AppConfig.getInstance(Password.this).getUserId());
					args.put("OldPass", oldPassField.getText().toString().trim());
					args.put("NewPass", newPassField.getText().toString().trim());
					client.addListener(Password.this);
					client.requestAsync(args);
				} else {
					WebServiceClient client = new WebServiceClient(Password.this, 0, true, "UpdateDevicePass");
					HashMap<String, Object> args = new HashMap<String, Object>();
					args.put("DeviceID", AppConfig.getInstance(Password.this).getSelectedDevice());
					args.put("OldPass", oldPassField.getText().toString().trim());
					args.put("NewPass", newPassField.getText().toString().trim());
					client.addListener(Password.this);
					client.requestAsync(args);
				}
			}
		});
	}

}
