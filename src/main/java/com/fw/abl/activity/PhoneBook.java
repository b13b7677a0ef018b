/*
 * Edits a phone book of up to 20 name-and-number rows that is passed in and returned as a single
 * string. The selected device's model decides how many rows are used (20, 15 or 10), and the other
 * rows are hidden. The rows are filled from the "dhb" extra. Saving joins them into the "dhbs"
 * extra and finishes with RESULT_OK, while the back button finishes without setting a result.
 */
package com.fw.abl.activity;

import com.fw.devicesettings.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fw.gps.util.AppConfig;
import com.fw.gps.util.SymbolInputFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电话本设置类
 */
public class PhoneBook extends Activity {

	/**
	 * Row i uses numberFieldIds[i] and nameFieldIds[i]; each array holds 20 ids, which bounds
	 * entryCount at 20.
	 */
	private int[] numberFieldIds = new int[]{R.id.dhbnum1, R.id.dhbnum2, R.id.dhbnum3, R.id.dhbnum4, R.id.dhbnum5, R.id.dhbnum6, R.id.dhbnum7, R.id.dhbnum8, R.id.dhbnum9, R.id.dhbnum10, R.id.dhbnum11, R.id.dhbnum12, R.id.dhbnum13, R.id.dhbnum14, R.id.dhbnum15, R.id.dhbnum16, R.id.dhbnum17, R.id.dhbnum18, R.id.dhbnum19, R.id.dhbnum20};
	private int[] nameFieldIds = new int[]{R.id.dhbname1, R.id.dhbname2, R.id.dhbname3, R.id.dhbname4, R.id.dhbname5, R.id.dhbname6, R.id.dhbname7, R.id.dhbname8, R.id.dhbname9, R.id.dhbname10, R.id.dhbname11, R.id.dhbname12, R.id.dhbname13, R.id.dhbname14, R.id.dhbname15, R.id.dhbname16, R.id.dhbname17, R.id.dhbname18, R.id.dhbname19, R.id.dhbname20,};
	private EditText[] numberFields;
	private EditText[] nameFields;
	/**
	 * Number of rows in use; it is set from model in onCreate before the field arrays are sized
	 * from it.
	 */
	int entryCount;
	int model;
	private String savedEntries;
	String[] entries;

	/**
	 * Joins each used row as name,number with a hyphen between rows, so two rows give "A,1-B,2".
	 * Empty rows still add "," so every row keeps its place. Nothing is escaped, so a comma or
	 * hyphen typed into a field changes how the string splits back into rows.
	 */
	private void saveEntries() {
		String joined = "";
		for (int i = 0; i < entryCount; i++) {
			joined += nameFields[i].getText().toString() + "," + numberFields[i].getText().toString();
			if (i < (entryCount - 1)) {
				joined += "-";
			}
		}
		Intent result = new Intent();
		result.putExtra("dhbs", joined);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_phone_book);
		// Login type 0 looks the model up in the device list, and any other type takes the model
		// that AppConfig holds for the selected device.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			// The model is taken from the device record whose id matches the selected device; a
			// JSON error skips only that record. If there is no list or none matches, model stays 0
			// and the default of 10 entries applies.
			for (int i = 0; i < Application.getArrayData().length(); i++) {
				try {
					JSONObject device = Application.getArrayData().getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id")) {
						model = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppConfig.getInstance(this).getSelectedDeviceModel();
		}

		// Models 164 and 169 use all 20 rows; 163, 165, 166 and 174 hide rows 16 to 20 and use 15;
		// any other model, including 0, hides rows 11 to 20 and uses 10.
		switch (model) {
			case 164:
			case 169:
				entryCount = 20;
				break;
			case 163:
			case 165:
			case 166:
			case 174:
				findViewById(R.id.layoutname16).setVisibility(View.GONE);
				findViewById(R.id.layoutname17).setVisibility(View.GONE);
				findViewById(R.id.layoutname18).setVisibility(View.GONE);
				findViewById(R.id.layoutname19).setVisibility(View.GONE);
				findViewById(R.id.layoutname20).setVisibility(View.GONE);
				entryCount = 15;
				break;
			default:
				findViewById(R.id.layoutname11).setVisibility(View.GONE);
				findViewById(R.id.layoutname12).setVisibility(View.GONE);
				findViewById(R.id.layoutname13).setVisibility(View.GONE);
				findViewById(R.id.layoutname14).setVisibility(View.GONE);
				findViewById(R.id.layoutname15).setVisibility(View.GONE);
				findViewById(R.id.layoutname16).setVisibility(View.GONE);
				findViewById(R.id.layoutname17).setVisibility(View.GONE);
				findViewById(R.id.layoutname18).setVisibility(View.GONE);
				findViewById(R.id.layoutname19).setVisibility(View.GONE);
				findViewById(R.id.layoutname20).setVisibility(View.GONE);
				entryCount = 10;
				break;
		}
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEntries();
			}
		});
		savedEntries = getIntent().getStringExtra("dhb");
		// An extra of four characters or fewer is ignored, leaving entries null and every row
		// blank; otherwise it is split into rows on hyphens.
		if (savedEntries != null && savedEntries.length() > 4) {
			entries = savedEntries.split("-");
		}
		numberFields = new EditText[entryCount];
		nameFields = new EditText[entryCount];
		for (int i = 0; i < entryCount; i++) {
			numberFields[i] = (EditText) findViewById(numberFieldIds[i]);
			numberFields[i].setHint(getResources().getString(R.string.number_hit_string) + (i + 1));
			nameFields[i] = (EditText) findViewById(nameFieldIds[i]);
			SymbolInputFilter.setFilter(nameFields[i]);
			// Rows beyond the saved list stay empty, and saved rows beyond entryCount are dropped.
			// String.split discards trailing empty parts, so "," yields no parts and leaves both
			// fields empty, while "A," fills only the name.
			if (entries != null && i < entries.length && entries[i] != null) {
				String[] entryParts = entries[i].split(",");
				if (entryParts != null && entryParts.length >= 1) {
					nameFields[i].setText(entryParts[0]);
				}
				if (entryParts != null && entryParts.length >= 2) {
					numberFields[i].setText(entryParts[1]);
				}
			}
		}
	}
}
