/*
 * Shows the logged-in user's profile. onCreate sends GetUserInfo with the stored user id and time
 * zone, and onResponse fills six text views from the reply. A non-zero state shows a failure toast
 * instead.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements WebServiceClient.ResponseListener {

	@Override
	public void onResponse(String method, int requestId, String result) {

		try {
			// Views are filled in order. A missing key throws JSONException, which is printed, so
			// that view and the later ones stay unset while earlier ones keep their new text.
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			if (state == 0) {

				TextView name = (TextView) findViewById(R.id.name);
				name.setText(json.getString("name"));

				TextView account = (TextView) findViewById(R.id.account);
				account.setText(json.getString("loginName"));

				TextView contactsTextView = (TextView) findViewById(R.id.contacts);
				contactsTextView.setText(json.getString("contact"));

				TextView phone_mobile = (TextView) findViewById(R.id.phone_mobile);
				phone_mobile.setText(json.getString("phone"));

				TextView email = (TextView) findViewById(R.id.email);
				email.setText(json.getString("email"));

				TextView address = (TextView) findViewById(R.id.address);
				address.setText(json.getString("address"));

			} else {
				Toast.makeText(this, R.string.operation_failed, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.user_info);

		findViewById(R.id.button_right).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		// Request id 1 is not checked in onResponse, which treats every reply as user info.
		WebServiceClient ws = new WebServiceClient(this, 1,
				(String) getResources().getText(R.string.load_done),
				"GetUserInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", AppConfig.getInstance(this).getUserId());
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		ws.addListener(UserInfo.this);
		ws.requestAsync(params);
	}

}
