/*
 * Shows the selected device's settings menu as a list and routes each tap to a screen, to an
 * editor whose result becomes a device command, or to a dialog. One DeviceSettingsManager, fetched
 * in onCreate for the device that AppConfig reports as selected, supplies the menu ids that
 * MenuAdapter draws and the current values handed to each editor. Editors are started for a result
 * under one of three request codes. onActivityResult maps each code to a command name and sends
 * the returned text through the same manager. The header buttons close the screen or open
 * SettingRecord.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.devicesettings.DeviceSettingsManager;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;

public class Setting extends Activity {
	
	/**
	 * Null until onCreate assigns it, so every listener and adapter method below depends on
	 * onCreate having run first.
	 */
	private DeviceSettingsManager settings;
	
	/**
	 * Request codes for startActivityForResult that onActivityResult switches on; they must stay
	 * distinct, and being final constants is what lets them serve as case labels.
	 */
	private final int requestPhb=0;
	private final int requestRemind=1;
	private final int requestClock=2;
	
	private ListView listView;
	private MenuAdapter adapter;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		case requestPhb:
			if(resultCode==RESULT_OK){
				// Caching the new list in dhb lets the next PhoneBook launch start from it. The
				// model 166 editor and the model 174 three-number editor also return under
				// requestPhb, so each must put its result in the "dhbs" extra.
				settings.dhb=data.getStringExtra("dhbs");
				
				settings.sendCommandOnActivity(this, "PHB", data.getStringExtra("dhbs"), 1);
			}
			break;
		case requestRemind:
			if(resultCode==RESULT_OK){
				settings.sendCommandOnActivity(this, "REMIND", data.getStringExtra("data"), 1);
			}
			break;
		case requestClock:
			if(resultCode==RESULT_OK){
				// Medicine reminder results are sent as DRINKREMIND on every model, including the
				// pill-time models that received three joined times.
				settings.sendCommandOnActivity(this, "DRINKREMIND", data.getStringExtra("data"), 1);
			}else{
				// Cancelled: reload the settings on devices that keep pill reminders
				if(settings.deviceModel==166 || settings.deviceModel==174){
					settings.reloadSettings(this,false);
				}
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.setting);
		
		 settings=DeviceSettingsManager.getInstance(this, AppConfig.getInstance(this).getSelectedDevice());
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.settingActivity_buttonHome).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(Setting.this,SettingRecord.class);
				startActivity(i);
			}
		});
		
		findViewById(R.id.button_switch).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(Setting.this,SettingRecord.class);
				startActivity(i);
			}
		});
		
		listView=(ListView)findViewById(R.id.listView);
		
		adapter=new MenuAdapter(this);
		
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The tapped position indexes getMenuItemIds() directly, the same list MenuAdapter
				// counts and draws, so rows and ids only line up while that list stays unchanged.
				if(settings.getMenuItemIds().get(position).equals(R.string.deviceinfo)){
					Intent i=new Intent();
					i.setClass(Setting.this, DeviceInfo.class);
					startActivity(i);
				}else if(settings.getMenuItemIds().get(position).equals(R.string.change_password)){
					Intent i=new Intent();
					i.setClass(Setting.this, Password.class);
					startActivity(i);
				}else if(settings.getMenuItemIds().get(position)==R.string.phonebook){
					
					Intent i;
					// Model 166 gets its own phone book screen, fed the full phbxAll string plus
					// an image URL; every other model gets the plain dhb string.
					if(settings.deviceModel==166){
						i=new Intent(Setting.this,PhoneBook2.class);
						i.putExtra("dhb",settings.phbxAll);
						i.putExtra("imgUrl", settings.phbxUrl);
					}else{
						i=new Intent(Setting.this,PhoneBook.class);
						i.putExtra("dhb",settings.dhb);
					}
					startActivityForResult(i, requestPhb);
				}else if(settings.getMenuItemIds().get(position)==R.string.clock_remind){
					Intent i=new Intent(Setting.this,Clock.class);
					i.putExtra("clock", settings.remind);
					// Clock is reused for two editors: type 1 here for alarms, type 2 below for
					// medicine; both hand back their text in the "data" extra.
					i.putExtra("type", 1);
					startActivityForResult(i, requestRemind);
				}else if(settings.getMenuItemIds().get(position).equals(R.string.medicine_remind)){
					Intent i=new Intent(Setting.this,Clock.class);
					i.putExtra("type", 2);
					// Models 166 and 174 keep three pill times, joined as "p1,p2,p3"; other models
					// pass the single drinkRemind string.
					if(settings.deviceModel==166 || settings.deviceModel==174)
					i.putExtra("clock", settings.takePills1+","+settings.takePills2+","+settings.takePills3);
					else
					i.putExtra("clock", settings.drinkRemind);

					startActivityForResult(i, requestClock);
				}else if(settings.deviceModel==174 && settings.getMenuItemIds().get(position).equals(R.string.GPS_FreeCountry)){
					Intent i;
						i=new Intent(Setting.this,PhoneBook3.class);
						i.putExtra("phb1",settings.dhb);
						i.putExtra("phb2", settings.phb2);
						i.putExtra("phb3", settings.phb3);
					startActivityForResult(i, requestPhb);
				}else{
					// Any id not matched above is edited through the manager's own dialog, keyed
					// by the string resource id.
					settings.showSettingDialog(Setting.this, settings.getMenuItemIds().get(position));
				}
			}
		});
	}
	
	/**
	 * One row per entry of getMenuItemIds(); getItem and getItemId both return just the position.
	 */
	private class MenuAdapter extends BaseAdapter{
		
		private Context context;
		
		public MenuAdapter(Context context) {
			this.context=context;
		}

		@Override
		public int getCount() {
			return settings.getMenuItemIds().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;
			
			if(convertView==null){
				// A recycled convertView is reused; otherwise the row is inflated with
				// attachToRoot false so the ListView can attach it itself.
				layout=(RelativeLayout)LayoutInflater.from(context).inflate(R.layout.setting_item, parent,false);
			}else{
				layout=(RelativeLayout)convertView;
			}
			
			((ImageView)layout.findViewById(R.id.settingItem_imageViewIcon)).setImageResource(settings.getIconResId(settings.getMenuItemIds().get(position)));
			((TextView)layout.findViewById(R.id.settingItem_textViewName)).setText(settings.getMenuItemIds().get(position));
			
			
			
			return layout;
		}
		
		
	}
}
