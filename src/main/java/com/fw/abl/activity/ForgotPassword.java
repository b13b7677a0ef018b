package com.fw.abl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

/**
 * Resets the password of an account (InitUserPass) or of a device by its IMEI (InitDevicePass).
 */
public class ForgotPassword extends Activity implements
		WebServiceClient.ResponseListener {
	private EditText nameInput;
	private int loginType;
	private int hint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgot_pass);
		// 0 account, 1 device, as AppConfig keeps the login type; Login may pass its current tab.
		loginType = getIntent().getIntExtra("loginType",
				AppConfig.getInstance(this).getLoginType());
		// Any login type other than 0 is handled as a device login.
		hint = loginType == 0 ? R.string.please_input_account
				: R.string.authorize_plate;
		nameInput = (EditText) findViewById(R.id.forgotName);
		nameInput.setHint(hint);
		findViewById(R.id.forgotSubmit).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String name = nameInput.getText().toString().trim();
						// Blank input is refused before any request and shows the same hint as the
						// field.
						if (name.length() == 0) {
							Toast.makeText(ForgotPassword.this, hint,
									Toast.LENGTH_LONG).show();
							return;
						}
						WebServiceClient client = new WebServiceClient(
								ForgotPassword.this, 0, true,
								loginType == 0 ? "InitUserPass" : "InitDevicePass");
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("Name", name);
						client.addListener(ForgotPassword.this);
						client.requestAsync(params);
					}
				});
	}

	@Override
	public void onResponse(String method, int requestId, String result) {
		// A plain integer: 1 = the password is now 123456.
		if ("1".equals(result)) {
			Toast.makeText(this, R.string.forgot_pwd_done, Toast.LENGTH_LONG)
					.show();
			// Closes only on success, so the user can retry after a failure.
			finish();
		} else {
			Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_LONG)
					.show();
		}
	}
}
