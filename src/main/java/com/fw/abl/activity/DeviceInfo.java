/*
 * Shows one tracked device's details and lets the user edit them and save them through the web
 * service. onCreate works out the device model, wires the back, edit and checkbox handlers, hides
 * the edit fields and requests the details asynchronously with request id 0. onResponse routes
 * each reply by request id. Id 0 fills the read-only labels and the edit fields, and any other id
 * is the reply to the save that the edit button sends with id 1. The editing flag links these
 * steps: it gates the checkboxes, decides whether the edit button enters edit mode or saves, and
 * only a successful save reply clears it.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements ResponseListener {

	/**
	 * Model of the selected device; it stays 0 if the lookup in onCreate finds no matching id.
	 */
	private int deviceModel;
	private TextView modelLabel;
	private TextView titleLabel;
	private TextView snLabel;

	/**
	 * True from the first edit-button click until a save reply with status 2005 arrives. While it
	 * is false, the checkboxes refuse changes and the edit button enters edit mode instead of
	 * saving.
	 */
	private boolean editing;
	private CheckBox lbsCheckBox;
	private CheckBox wifiCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_info);
		Application app = (Application) getApplication();
		// With login type 0, the model is found by matching the selected device id against the
		// device array cached on the Application. Other login types read the model straight from
		// AppConfig. A JSON error on one entry is logged and the loop moves on to the next entry.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < app.getArrayData().length(); ++i) {
				try {
					JSONObject device = app.getArrayData().getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id")) {
						deviceModel = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		}

		modelLabel = (TextView) findViewById(R.id.label_model);
		snLabel = (TextView) findViewById(R.id.label_sn);
		titleLabel = (TextView) findViewById(R.id.title);
		// Model 168 gets its own title and its own wording for the model and serial labels; every
		// other model keeps the layout's text.
		if (deviceModel == 168) {
			modelLabel.setText(R.string.lable_iwown_alias);
			titleLabel.setText(R.string.title_iwow_device_info);
			snLabel.setText(R.string.lable_iwown_mac);
		}
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		lbsCheckBox = (CheckBox) findViewById(R.id.lbs);
		wifiCheckBox = (CheckBox) findViewById(R.id.wifi);

		findViewById(R.id.edit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The first click swaps the five read-only labels for their edit fields and turns
				// the button into a save button; nothing is sent yet.
				if (!editing) {
					((TextView) findViewById(R.id.carno)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.name)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.car_phone)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.car_owner)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.owner_phone)).setVisibility(View.GONE);

					((EditText) findViewById(R.id.editCarno)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editName)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editCarPhone)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editOwner)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editOwnerPhone)).setVisibility(View.VISIBLE);
					editing = true;
					findViewById(R.id.edit).setBackgroundResource(R.drawable.reg_save_btn_selctor);
				} else {
					// Later clicks save. The trimmed field values and the two checkbox flags, sent
					// as "1" or "0", go to UpdateDevice with request id 1, which onResponse treats
					// as an update reply. Edit mode stays on until that reply reports success.
					WebServiceClient cli = new WebServiceClient(DeviceInfo.this, 1,
							(String) getResources().getText(R.string.service_path), "UpdateDevice");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("DeviceID", AppConfig.getInstance(DeviceInfo.this).getSelectedDevice());
					params.put("DeviceName", ((EditText) findViewById(R.id.editName)).getText().toString().trim());
					params.put("CarNum", ((EditText) findViewById(R.id.editCarno)).getText().toString().trim());
					params.put("PhoneNumbe", ((EditText) findViewById(R.id.editCarPhone)).getText().toString().trim());
					params.put("CarUserName", ((EditText) findViewById(R.id.editOwner)).getText().toString().trim());
					params.put("CellPhone", ((EditText) findViewById(R.id.editOwnerPhone)).getText().toString().trim());
					params.put("IsLBS", lbsCheckBox.isChecked() ? "1" : "0");
					params.put("IsWifi", wifiCheckBox.isChecked() ? "1" : "0");
					cli.addListener(DeviceInfo.this);
					cli.requestAsync(params);
				}
			}
		});

		((EditText) findViewById(R.id.editCarno)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editName)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editCarPhone)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editOwner)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editOwnerPhone)).setVisibility(View.GONE);

		// This is the detail request with id 0. Its reply fills the labels, the edit fields and
		// both checkboxes in onResponse.
		WebServiceClient cli = new WebServiceClient(DeviceInfo.this, 0,
				(String) getResources().getText(R.string.service_path), "GetDeviceDetail");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(DeviceInfo.this).getSelectedDevice());
		params.put("TimeZones", AppConfig.getInstance(DeviceInfo.this).getTimeZone());
		cli.addListener(DeviceInfo.this);
		cli.requestAsync(params);
		
		
		lbsCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A CheckBox has already toggled itself when onClick runs, so outside edit mode
				// the click is undone by flipping the box back. In edit mode LBS and WiFi exclude
				// each other: checking one clears the other, and unchecking leaves the other as it
				// is.
				if(!editing){
					Toast.makeText(getApplicationContext(), R.string.label_not_allow_edit, 3000).show();
					lbsCheckBox.setChecked(!lbsCheckBox.isChecked());
				} else {
					if(lbsCheckBox.isChecked()){
						wifiCheckBox.setChecked(false);
					}
				}
			}
		});

		wifiCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Mirrors the LBS box: the change is refused outside edit mode, and checking WiFi
				// clears LBS.
				if(!editing){
					Toast.makeText(getApplicationContext(), R.string.label_not_allow_edit, 3000).show();
					wifiCheckBox.setChecked(!wifiCheckBox.isChecked());
				} else {
					if(wifiCheckBox.isChecked()){
						lbsCheckBox.setChecked(false);
					}
				}
			}
		});

	}

	/**
	 * Replies are told apart by request id, not by method name. A reply that is not valid JSON, or
	 * that lacks a key read here, ends in the JSONException catch. That catch only logs the error
	 * and leaves the screen as it was.
	 */
	@Override
	public void onResponse(String method, int id, String response) {
		try {
			JSONObject device = new JSONObject(response);
			int status = device.getInt("state");
			// Detail reply: status 0 fills both the labels and the edit fields, so edit mode
			// starts from the server's current values. Any other status only shows the server
			// error.
			if (id == 0) {
				// detailed device information
				if (status == 0) {
					((TextView) findViewById(R.id.name)).setText(device.getString("name"));
					((TextView) findViewById(R.id.sn)).setText(device.getString("sn"));
					((TextView) findViewById(R.id.hire_expire_time)).setText(device.getString("hireExpireTime"));
					((TextView) findViewById(R.id.model)).setText(device.getString("type"));
					((TextView) findViewById(R.id.car_phone)).setText(device.getString("phone"));
					((TextView) findViewById(R.id.car_owner)).setText(device.getString("userName"));
					((TextView) findViewById(R.id.owner_phone)).setText(device.getString("cellPhone"));
					((TextView) findViewById(R.id.carno)).setText(device.getString("carNum"));
					((EditText) findViewById(R.id.editName)).setText(device.getString("name"));
					((EditText) findViewById(R.id.editCarPhone)).setText(device.getString("phone"));
					((EditText) findViewById(R.id.editOwner)).setText(device.getString("userName"));
					((EditText) findViewById(R.id.editOwnerPhone)).setText(device.getString("cellPhone"));
					((EditText) findViewById(R.id.editCarno)).setText(device.getString("carNum"));

					// Each flag is applied only when it is non-empty, and only the integer 1
					// counts as checked; for example "0" or "2" uncheck the box. setChecked does
					// not fire the click listeners, so neither the edit guard nor the mutual
					// exclusion runs here.
					if (device.getString("isLBS") != null && device.getString("isLBS").length() > 0) {
						lbsCheckBox.setChecked(Integer.parseInt(device.getString("isLBS")) == 1);
					}

					if (device.getString("isWifi") != null && device.getString("isWifi").length() > 0) {
						wifiCheckBox.setChecked(Integer.parseInt(device.getString("isWifi")) == 1);
					}

				} else {
					Toast.makeText(this, R.string.server_error_msg, 3000).show();
				}
			} else {
				// update device information
				if (status == 2003) {
					// Update reply: status 2003 shows the no-device message. Any status other than
					// 2005 leaves edit mode on, so the user can change the values and save again.
					Toast.makeText(this, R.string.label_no_device, 3000).show();
				} else if (status == 2005) {
					((TextView) findViewById(R.id.carno)).setText(((EditText) findViewById(R.id.editCarno)).getText()
							.toString().trim());
					((TextView) findViewById(R.id.name)).setText(((EditText) findViewById(R.id.editName)).getText()
							.toString().trim());
					((TextView) findViewById(R.id.car_phone)).setText(((EditText) findViewById(R.id.editCarPhone))
							.getText().toString().trim());
					((TextView) findViewById(R.id.car_owner)).setText(((EditText) findViewById(R.id.editOwner))
							.getText().toString().trim());
					((TextView) findViewById(R.id.owner_phone)).setText(((EditText) findViewById(R.id.editOwnerPhone))
							.getText().toString().trim());

					((TextView) findViewById(R.id.carno)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.name)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.car_phone)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.car_owner)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.owner_phone)).setVisibility(View.VISIBLE);

					((EditText) findViewById(R.id.editCarno)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editName)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editCarPhone)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editOwner)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editOwnerPhone)).setVisibility(View.GONE);
					// Only status 2005 counts as success. Once the saved values are in the labels
					// and the views are swapped back, the button and the flag return to view mode,
					// so the next click enters edit mode again.
					Toast.makeText(this, R.string.label_device_update_success, 3000).show();
					findViewById(R.id.edit).setBackgroundResource(R.drawable.reg_edit_btn_selctor);
					editing = false;
				} else {
					Toast.makeText(this, R.string.label_device_update_failed, 3000).show();
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
