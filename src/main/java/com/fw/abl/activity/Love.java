/*
 * Lets the user pick a count of one to five on a row of check boxes and send it to the selected
 * device as a FLOWER command, then polls the server until the device answers or time runs out.
 * onCreate wires the boxes and asks for the device's current setting. Every server reply comes
 * back through onResponse, which branches on the number each WebServiceClient was built with: 0
 * for the settings read, 1 for the command send and 2 for each poll. A send that yields a command
 * id opens the shared loadingDialog, starts a 50-second timeout and begins a poll loop through
 * requestHandler, and each way of ending the wait toasts a message and closes the dialog through
 * the handlers.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.ToastLooper;
import com.fw.gps.util.WebServiceClient;
import com.fw.gps.util.WebServiceClient.ResponseListener;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Love extends Activity implements OnClickListener,
		ResponseListener {
	/**
	 * The five boxes act as one rating bar: refreshFlowerBoxes checks the first flowerCount of
	 * them, and each box's tag, set in onCreate, is its 1-based position.
	 */
	CheckBox flowerBox1;
	CheckBox flowerBox2;
	CheckBox flowerBox3;
	CheckBox flowerBox4;
	CheckBox flowerBox5;
	/**
	 * The chosen count, 0 to 5 in normal use; it is both what the boxes show and the Paramter
	 * value the present button sends, and a settings reply overwrites it.
	 */
	int flowerCount;
	/**
	 * Command id returned by the send, reused by every GetResponse poll for that command.
	 */
	private int commandId;
	/**
	 * Polls sent so far for the current command; set to 1 when the send succeeds and checked
	 * against 3 in the poll branch of onResponse.
	 */
	private int retryCount;
	/**
	 * Non-null only while the waiting dialog is up: showLoadingHandler sets it,
	 * dismissLoadingHandler clears it, and the timeout task reads null as the dialog having
	 * already been closed.
	 */
	private Dialog loadingDialog; 
	/**
	 * 得到自定义的progressDialog
	 * 
	 * @param context
	 * @param msg
	 * @return
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		// Builds the dialog without showing it; showLoadingHandler is the caller that shows it and
		// keeps it in loadingDialog.
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_loading, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		// 显示动画的ImageView
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}

	/**
	 * Runs once from onCreate; the reply arrives in onResponse with code 0, where only the flower
	 * value is used.
	 */
	private void requestDeviceInfo() {
		WebServiceClient client = new WebServiceClient(Love.this, 0, false,
				"GetDeviceSetInfo");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("DeviceID",
				AppConfig.getInstance(Love.this).getSelectedDevice());
		client.addListener(Love.this);
		client.requestAsync(properties);
	}

	/**
	 * Shows flowerCount as a filled prefix: box n is checked exactly when flowerCount >= n, so a
	 * count of 3 checks boxes 1 to 3 and clears 4 and 5, 0 or less clears all five, and 6 or more
	 * checks all five.
	 */
	private void refreshFlowerBoxes() {
		if (flowerCount >= 1) {
			flowerBox1.setChecked(true);
		} else {
			flowerBox1.setChecked(false);
		}
		if (flowerCount >= 2) {
			flowerBox2.setChecked(true);
		} else {
			flowerBox2.setChecked(false);
		}
		if (flowerCount >= 3) {
			flowerBox3.setChecked(true);
		} else {
			flowerBox3.setChecked(false);
		}
		if (flowerCount >= 4) {
			flowerBox4.setChecked(true);
		} else {
			flowerBox4.setChecked(false);
		}
		if (flowerCount >= 5) {
			flowerBox5.setChecked(true);
		} else {
			flowerBox5.setChecked(false);
		}
	}

	/**
	 * Each message posts one GetResponse poll for the current commandId, built with code 2 so its
	 * reply takes the poll branch of onResponse; the first poll goes out right after the command
	 * id arrives and each later one after a 5-second pause.
	 */
	private Handler requestHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				WebServiceClient client = new WebServiceClient(Love.this, 2,
						false, "GetResponse");
				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("CommandID", commandId);
				properties.put("TimeZones",
						AppConfig.getInstance(Love.this).getTimeZone());
				client.addListener(Love.this);
				client.requestAndNotify(properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Timeout for the current command; replaced on each new send and cancelled when polling ends
	 * or the screen is destroyed.
	 */
	Timer timer;

	@Override
	public void onResponse(String method, int responseCode, String result) {

		// Code 0 is the settings reply. An empty flower string leaves flowerCount as it was, but
		// the boxes are redrawn either way.
		if (responseCode == 0) {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					String flower = json.getString("flower");
					if (flower.length() > 0) {
						flowerCount = Integer.parseInt(json.getString("flower"));
					}
					refreshFlowerBoxes();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (responseCode == 1) {
			// Code 1 is the reply to the send. The strings -1 to -5 each give their own error
			// toast and end the flow; any other result is treated as the new command id.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.server_error_1, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.server_error_2, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.server_error_3, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.server_error_4, 3000).show();
			} else if (result.equals("-5")) {
				Toast.makeText(this, R.string.server_error_5, 3000).show();
			} else {
				// The dialog goes up and any earlier timeout is cancelled before a new 50-second
				// one is scheduled, so only one timeout is pending at a time.
				showLoadingHandler.sendEmptyMessage(0);
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				timer = new Timer();
				// 超时后提示并关闭加载框
				timer.schedule(new TimerTask() {
					public void run() {
						// TimerTask runs on a timer thread with no Looper, and Toast needs one, so
						// the thread is prepared and loops here until it quits, once the toast has
						// had its time.
						Looper.prepare();
						if (loadingDialog != null) {
							Toast.makeText(Love.this, R.string.server_error_13,
									3000).show();
							dismissLoadingHandler.sendEmptyMessage(0);
						}
						timer = null;
						ToastLooper.loopWhileToastShows();
					}
				}, 50000);

				// Counts this first poll as number 1, so at most three polls go out: replies with
				// no answer raise the count 1 to 2 to 3, and the third such reply gives up.
				retryCount = 1;
				commandId = Integer.parseInt(result);
				requestHandler.sendEmptyMessage(0);
			}
		} else if (responseCode == 2) {
			// Code 2 is a poll reply. State 0 with isResponse 0 means the device has not answered
			// yet; state 0 with any other isResponse, state 2002 and any other state each end the
			// wait with their own toast, cancel the timer and close the dialog.
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					int isResponse = json.getInt("isResponse");
					if (isResponse == 0) {
						if (retryCount >= 3) {
							toastHandler.sendEmptyMessage(R.string.server_error_13);
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							dismissLoadingHandler.sendEmptyMessage(0);
						} else {
							// Retries are spaced 5 seconds apart by sleeping in this callback
							// before the next poll message is sent.
							retryCount++;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							requestHandler.sendEmptyMessage(0);
						}
					} else {
						toastHandler.sendEmptyMessage(R.string.server_error_16);
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						dismissLoadingHandler.sendEmptyMessage(0);
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissLoadingHandler.sendEmptyMessage(0);
					toastHandler.sendEmptyMessage(R.string.upgrade_tip);
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissLoadingHandler.sendEmptyMessage(0);
					toastHandler.sendEmptyMessage(R.string.server_error_500);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a new loading dialog each time and stores it in loadingDialog, where the dismiss
	 * handler and the timeout task look for it.
	 */
	private Handler showLoadingHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				loadingDialog = createLoadingDialog(Love.this, getResources()
						.getString(R.string.loading_hint));
				loadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Shows the poll replies' messages (msg.what is the string id) on the UI thread.
	 */
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Love.this, msg.what, 3000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * A dismiss that finds no dialog does nothing, so both the poll branch and the timeout can
	 * send here.
	 */
	private Handler dismissLoadingHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Maps a tap to a new count. Checking box n sets the count to n. Unchecking a box below the
	 * count cuts the count to that box (count 4, untick box 2 gives 2), and unchecking the top box
	 * lowers it by one (count 4, untick box 4 gives 3). refreshFlowerBoxes then redraws all five,
	 * overriding the tapped box's own toggle.
	 */
	public void onClick(View v) {
		CheckBox box = (CheckBox) v;
		if (box.isChecked()) {
			flowerCount = Integer.parseInt(box.getTag().toString());
		} else {

			if (Integer.parseInt(box.getTag().toString()) < flowerCount) {
				flowerCount = Integer.parseInt(box.getTag().toString());
			} else {
				flowerCount = flowerCount - 1;
			}
		}
		refreshFlowerBoxes();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android rejects it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.love_activity);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		flowerBox1 = (CheckBox) findViewById(R.id.flowerBox1);
		flowerBox2 = (CheckBox) findViewById(R.id.flowerBox2);
		flowerBox3 = (CheckBox) findViewById(R.id.flowerBox3);
		flowerBox4 = (CheckBox) findViewById(R.id.flowerBox4);
		flowerBox5 = (CheckBox) findViewById(R.id.flowerBox5);
		// The tags 1 to 5 are the positions onClick reads back with parseInt.
		flowerBox1.setTag(1);
		flowerBox1.setOnClickListener(this);
		flowerBox2.setTag(2);
		flowerBox2.setOnClickListener(this);
		flowerBox3.setTag(3);
		flowerBox3.setOnClickListener(this);
		flowerBox4.setTag(4);
		flowerBox4.setOnClickListener(this);
		flowerBox5.setTag(5);
		flowerBox5.setOnClickListener(this);
		// Sends the current count as a FLOWER command with code 1; its reply starts the dialog,
		// timeout and poll loop in onResponse.
		findViewById(R.id.presentButton).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						WebServiceClient client = new WebServiceClient(
								Love.this, 1, true, "SendCommandByAPP");
						HashMap<String, Object> properties = new HashMap<String, Object>();
						properties.put("SN", "");
						properties.put("DeviceID", AppConfig.getInstance(
								Love.this).getSelectedDevice());
						properties.put("CommandType", "FLOWER");
						properties.put("Model", 0);
						properties.put("Paramter", String.valueOf(flowerCount));
						client.addListener(Love.this);
						client.requestAsync(properties);
					}
				});
		requestDeviceInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending timeout so its task does not run after the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

}
