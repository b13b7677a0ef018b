/*
 * Hosts four tabs, each running its own activity: home, device list, monitoring and messages. A
 * broadcast with action "com.fw.gps.device" switches back to the home tab. The receiver is
 * registered in onResume and unregistered in onPause, so those broadcasts are handled only while
 * this screen is in the foreground. Back opens an exit confirmation that kills the process.
 */
package com.fw.abl.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.abl.R;
import com.fw.gps.util.AppConfig;

public class Main extends TabActivity {

	private TabHost tabhost;

	/**
	 * Switches to tab index 0, which is the home tab because it is added first.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fw.gps.device"))
				tabhost.setCurrentTab(0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		// Tab indexes follow the order of the addTab calls below: 0 home, 1 device list, 2
		// monitoring, 3 messages.
		tabhost = getTabHost();

		// 添加首页标签
		View _view_home = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_home = (TextView) _view_home
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_home = (ImageView) _view_home
				.findViewById(R.id.tab_item_view_imageview);
		_textView_home.setText(R.string.Home);
		_imageview_home.setImageResource(R.drawable.main_tab_home);
		// The home tab runs the Home activity, which builds the feature grid and polls device
		// status.
		Intent _intent_home = new Intent()
				.setClass(this, Home.class);
		tabhost.addTab(tabhost.newTabSpec("tab_home")
				.setIndicator(_view_home).setContent(_intent_home));

		// 添加列表标签
		View _view_list = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_list = (TextView) _view_list
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_list = (ImageView) _view_list
				.findViewById(R.id.tab_item_view_imageview);
		_textView_list.setText(R.string.DeviceList);
		_imageview_list.setImageResource(R.drawable.main_tab_list);
		Intent _intent_list = new Intent()
				.setClass(this, DeviceList.class);
		tabhost.addTab(tabhost.newTabSpec("tab_list")
				.setIndicator(_view_list)
				.setContent(_intent_list));

		// 添加监控标签
		View _view_monitoring = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_monitoring = (TextView) _view_monitoring
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_monitoring = (ImageView) _view_monitoring
				.findViewById(R.id.tab_item_view_imageview);
		_textView_monitoring.setText(R.string.Monitoring);
		_imageview_monitoring.setImageResource(R.drawable.main_tab_tracking);
		Intent _intent_monitoring = new Intent();
		// Map type 1 selects MonitoringG for the monitoring tab and any other type selects
		// Monitoring; the choice is made once, when the tabs are created.
		if (AppConfig.getInstance(this).getMapType() == 1) {
			_intent_monitoring.setClass(this, MonitoringG.class);
		} else {
			_intent_monitoring.setClass(this, Monitoring.class);
		}
		tabhost.addTab(tabhost.newTabSpec("tab_monitoring")
				.setIndicator(_view_monitoring)
				.setContent(_intent_monitoring));

		// 添加消息标签
		View _view_message = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_message = (TextView) _view_message
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_message = (ImageView) _view_message
				.findViewById(R.id.tab_item_view_imageview);
		_textView_message.setText(R.string.Message);
		_imageview_message.setImageResource(R.drawable.main_tab_message);
		Intent _intent_message = new Intent()
				.setClass(this, Message.class);
		tabhost.addTab(tabhost
				.newTabSpec("tab_message").setIndicator(_view_message)
				.setContent(_intent_message));

		// The listener does nothing, so switching tabs has no side effects here.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ignoring repeats keeps a held Back key from stacking several exit dialogs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

			dialog();

		}
		// Back is consumed here, so it only opens the exit prompt and never closes the tab host
		// directly; other keys go on as usual.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; the two must stay balanced, since unregistering
		// a receiver that isn't registered throws IllegalArgumentException.
		unregisterReceiver(deviceReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter_device = new IntentFilter();
		filter_device.addAction("com.fw.gps.device");
		// Registered again on every resume, so broadcasts are caught only while the tab host is in
		// the foreground.
		this.registerReceiver(deviceReceiver, filter_device);

	}

	/**
	 * Confirming kills the process without stopping any service first, unlike the exit prompt in
	 * Home, which stops its two services before doing the same.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						// 退出应用程序
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
