package com.fw.abl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * WMain's settings list: each row opens one screen.
 */
public class More extends Activity {
	/**
	 * titles and screens are parallel lists indexed by row position, so rows are added only
	 * through addRow.
	 */
	private List<Integer> titles = new ArrayList<Integer>();
	private List<Class<?>> screens = new ArrayList<Class<?>>();

	private void addRow(int title, Class<?> screen) {
		titles.add(title);
		screens.add(screen);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_list);
		// Only account logins (type 0) get these two rows, so every later row's position shifts
		// with the login type.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			addRow(R.string.DeviceList, DeviceList.class);
			addRow(R.string.more_user_info, UserInfo.class);
		}
		addRow(R.string.Command, Setting.class);
		addRow(R.string.AlarmSetting, AlarmSet.class);
		addRow(R.string.more_instructions, Web.class);
		addRow(R.string.more_sms, SMS.class);
		addRow(R.string.more_pic, Pic.class);
		addRow(R.string.more_data_sheet, DataSheet.class);
		addRow(R.string.more_step, StepNewSetting.class);
		addRow(R.string.love_reward, Love.class);
		addRow(R.string.offlinemap, OfflineMap.class);
		addRow(R.string.more_about, About.class);

		List<String> labels = new ArrayList<String>();
		for (int title : titles) {
			labels.add(getString(title));
		}
		ListView listView = (ListView) findViewById(R.id.moreList);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(More.this, screens.get(position));
				// Only Web gets url and title extras. The other screens start with none.
				if (screens.get(position) == Web.class) {
					// The instructions page WMain keeps from GetDeviceStatus.
					intent.putExtra("url", AppConfig.getInstance(More.this)
							.getInstructionsUrl());
					intent.putExtra("title", getString(titles.get(position)));
				}
				startActivity(intent);
			}
		});
	}
}
