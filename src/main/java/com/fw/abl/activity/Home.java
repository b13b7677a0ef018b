/*
 * Shows a grid of feature buttons for the currently selected device, spread over one or two pages
 * in a ViewFlipper, and keeps the title and an alarm banner up to date by polling the device's
 * status. onResume works out the device model, then initView rebuilds the button list for that
 * model and lays it out three per row and nine per page. onResume also starts a thread that posts
 * to gethandler every 10 seconds. The handler sends an asynchronous GetDeviceStatus request, and
 * the reply comes back through onResponse. onPause interrupts the polling thread, horizontal
 * flings switch pages, and both Back and the logout item ask for confirmation before stopping the
 * Alert and NewVoiceService services.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.abl.R;
import com.fw.abl.service.Alert;
import com.fw.abl.service.NewVoiceService;
import com.fw.gps.model.HomeItem;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for both WebServiceClient replies and the GestureDetector that pages the
 * grid.
 */
public class Home extends Activity implements WebServiceClient.ResponseListener,
		GestureDetector.OnGestureListener {

	// Activity,加入 implements OnGestureListener 
	private int model;
	TextView textView_Title;
	LinearLayout linearlayout_alarm;
	TextView textView_alarm;
	LinearLayout left;
	LinearLayout right;
	/**
	 * Cells of the grid in display order, each holding an icon, a title and a click listener;
	 * initView rebuilds it on every resume.
	 */
	private List<HomeItem> listHome;

	/**
	 * Holds the left page, and the right page when there are more than nine cells.
	 */
	private ViewFlipper flipper;
	private GestureDetector detector;
	/**
	 * Current polling thread; onResume creates a new one and onPause interrupts it.
	 */
	private Thread getThread = null;

	/**
	 * Minimum horizontal travel in pixels, from the down event to the final move, for a fling to
	 * change page; the fling's speed is never checked.
	 */
	private final static int FLING_MIN_DISTANCE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);

		// This activity is the gesture listener; onTouchEvent hands every touch to this detector,
		// which reports swipes back to onFling.
		detector = new GestureDetector(this);

		textView_Title = (TextView) findViewById(R.id.textView_Title);
		linearlayout_alarm = (LinearLayout) findViewById(R.id.linearlayout_alarm);
		// The banner stays hidden until onResponse receives a non-empty warnTxt.
		linearlayout_alarm.setVisibility(View.GONE);
		textView_alarm = (TextView) findViewById(R.id.textView_alarm);

		findViewById(R.id.linearlayout_alarm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceMessage.class);
						Home.this.startActivity(_intent);

					}
				});

		flipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);

		// Both pages are inflated once, with no parent; initView empties their tables and refills
		// them instead of inflating them again.
		left = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.home_left, null);
		right = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.home_right, null);

		listHome = new LinkedList<HomeItem>();

		// start alert service
		Intent sIntent = new Intent(Home.this, Alert.class);
		// Limits the intent to this app's package; the logout and exit confirmations stop this
		// service again.
		sIntent.setPackage(getPackageName());
		startService(sIntent);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		// Rounds to the nearest pixel for positive values, e.g. 70 dp at density 1.5 gives 105 +
		// 0.5, which truncates to 105.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Appends one cell; the order of calls decides where each button lands in the grid.
	 */
	private void AddList(int icon, int title, View.OnClickListener listener) {
		HomeItem item = new HomeItem();
		item.icon = icon;
		item.title = title;
		item.listener = listener;
		listHome.add(item);
	}

	protected void onResume() {
		super.onResume();

		// Shows the device name alone for now; onResponse later appends the status text to it.
		textView_Title.setText(AppConfig.getInstance(this)
				.getSelectedDeviceName());

		Application app = (Application) getApplication();

		// For login type 0, the model is found by scanning the application's device array for the
		// entry whose id matches the selected device. If no entry matches, model keeps whatever
		// value it held before. An entry that fails to parse is printed and skipped, and the scan
		// goes on.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < app.getArrayData().length(); i++) {
				try {
					JSONObject item = app.getArrayData()
							.getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == item
							.getInt("id")) {
						model = item.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppConfig.getInstance(this).getSelectedDeviceModel();
		}

		// Must run after model is set, because the items initView chooses depend on it.
		initView();

		// A new thread is made on each resume. The first check runs at once, then one every 10
		// seconds, and a request is posted only while a device id above 0 is selected. An
		// interrupt during sleep throws InterruptedException, which ends the loop.
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						if (AppConfig.getInstance(Home.this).getSelectedDevice() > 0) {
							// The network request is started from the handler, so it runs on the
							// handler's thread rather than this one.
							gethandler.sendEmptyMessage(0);
						}

						Thread.sleep(10000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();

	}

	private void initView() {
		// Cleared so that repeated resumes do not stack duplicate items.
		listHome.clear();

		// 实时跟踪
		AddList(R.drawable.tracking, R.string.Tracking,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						// Map type 1 opens the G variant of the tracking screen; any other type
						// opens DeviceTracking.
						if (AppConfig.getInstance(Home.this).getMapType() == 1) {
							_intent.setClass(Home.this,
									DeviceTrackingG.class);
						} else {
							_intent.setClass(Home.this, DeviceTracking.class);
						}
						Home.this.startActivity(_intent);

					}
				});

		// 语音对讲
		if (model == 155 || model == 156) {
			AddList(R.drawable.voice, R.string.voice_intercom,
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent _intent = new Intent();
							_intent.setClass(Home.this, VoiceComm.class);
							Home.this.startActivity(_intent);
						}
					});
		}

		// 历史轨迹
		AddList(R.drawable.history, R.string.History,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceHistory.class);
						Home.this.startActivity(_intent);
					}
				});

		// 电子围栏
		AddList(R.drawable.electronic, R.string.Electronic,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceZone.class);
						Home.this.startActivity(_intent);
					}
				});

		// 命令下发
		AddList(R.drawable.command, R.string.Command,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, Setting.class);
						Home.this.startActivity(_intent);
					}
				});

		if (model == 155 || model == 156) {
			// 爱心有奖问答
			AddList(R.drawable.love, R.string.love_reward,
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent _intent = new Intent();
							_intent.setClass(Home.this, Love.class);
							Home.this.startActivity(_intent);
						}
					});

		} else {
			// Offline map and navigation are left out when map type is 1. Other models with these
			// two items come to 9 cells; without them they come to 7, which is padded to 9.
			if (AppConfig.getInstance(this).getMapType() != 1) {
				// 离线地图
				AddList(R.drawable.offlinemap, R.string.offlinemap,
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent _intent = new Intent();
								_intent.setClass(Home.this, OfflineMap.class);
								Home.this.startActivity(_intent);
							}
						});

				// 地图导航
				AddList(R.drawable.navi, R.string.Navigation,
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent _intent = new Intent();
								_intent.setClass(Home.this, Navigation.class);
								Home.this.startActivity(_intent);
							}
						});
			}

		}

		// 设备消息
		AddList(R.drawable.message, R.string.DeviceMessage,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceMessage.class);
						Home.this.startActivity(_intent);

					}
				});

		// 闹钟设置
		AddList(R.drawable.alarm, R.string.AlarmSetting,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, AlarmSet.class);
						Home.this.startActivity(_intent);
					}
				});

		// 注销
		AddList(R.drawable.logout, R.string.logout,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Home.this);
						builder.setMessage(R.string.sure_to_logout);
						builder.setTitle(R.string.notice);
						builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// stop alert service
										Intent sIntent = new Intent(Home.this,
												Alert.class);
										stopService(sIntent);
										Intent intent = new Intent(Home.this,
												NewVoiceService.class);
										stopService(intent);

										Intent _intent = new Intent();
										_intent.setClass(Home.this, Login.class);
										Home.this.startActivity(_intent);
										Home.this.finish();
									}
								});

						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				});
		
		// Models 155 and 156 have nine items up to logout, so these two land at positions 10 and
		// 11. That makes them the only case that fills a second page.
		if (AppConfig.getInstance(this).getMapType() != 1 && (model == 155 || model == 156)) {
			// 离线地图
			AddList(R.drawable.offlinemap, R.string.offlinemap,
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent _intent = new Intent();
							_intent.setClass(Home.this, OfflineMap.class);
							Home.this.startActivity(_intent);
						}
					});

			// 地图导航
			AddList(R.drawable.navi, R.string.Navigation,
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent _intent = new Intent();
							_intent.setClass(Home.this,
									Navigation.class);
							Home.this.startActivity(_intent);
						}
					});
		}

		// 补全最后一行的按钮
		while (listHome.size() % 3 != 0) {
			listHome.add(new HomeItem());
		}

		TableLayout tablelayout = null;
		TableRow tr = null;

		// Filling starts on the left page's table, which is emptied first because its view is
		// reused across resumes.
		tablelayout = (TableLayout) left.findViewById(R.id.home_tableLayout_left);
		tablelayout.removeAllViews();

		flipper.removeAllViews();
		flipper.addView(left);
		// The right page is attached only when there are more than nine cells, so a single page
		// can't be flipped to an empty one.
		if (listHome.size() > 9) {
			flipper.addView(right);
		}

		for (int i = 0; i < listHome.size(); i++) {

			// Cell 9 starts the second page: later rows go into the right table, which is emptied
			// here.
			if (i == 9) {
				tablelayout = (TableLayout) right
						.findViewById(R.id.home_tableLayout_right);
				tablelayout.removeAllViews();
			}

			// 每行的第1个按钮创建一个Row
			if (i % 3 == 0) {
				// A new row starts at every third cell, and cells are added to the latest row
				// until the next one starts.
				tr = new TableRow(this);
				TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				trParams.weight = 1.0f;
				// Adds a 10 dp gap above each row except the first row of each page (cells 0 and
				// 9).
				if (i / 3 > 0 && i != 9) {
					trParams.setMargins(0, dip2px(this, 10), 0, 0);
				}
				tr.setLayoutParams(trParams);
				// add row to screen.(空列表的外框)
				tablelayout.addView(tr);
			}

			// 排组的基本单元，竖着放置，第一个是图标，第二个为图标的说明
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			TableRow.LayoutParams llParams = new TableRow.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			llParams.weight = 1.0f;
			ll.setLayoutParams(llParams);

			// A title of 0 marks a padding cell: an empty 70 dp text view with no listener that
			// keeps the three columns even.
			if (listHome.get(i).title == 0) {
				TextView title = new TextView(this);
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
						dip2px(this, 70), dip2px(this, 20));
				titleParams.gravity = Gravity.CENTER_HORIZONTAL;
				titleParams.setMargins(0, dip2px(this, 5), 0, 0);
				title.setLayoutParams(titleParams);
				title.setGravity(Gravity.CENTER_HORIZONTAL);
				ll.addView(title);
			} else {

				// button，真正的按钮的背景图片。
				Button icon = new Button(this);
				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
						dip2px(this, 80), dip2px(this, 81));
				iconParams.gravity = Gravity.CENTER_HORIZONTAL;
				icon.setLayoutParams(iconParams);
				icon.setBackgroundResource(listHome.get(i).icon);
				icon.setOnClickListener(listHome.get(i).listener);
				ll.addView(icon);
				
				TextView title = new TextView(this);
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
						dip2px(this, 80), dip2px(this, 20));
				titleParams.gravity = Gravity.CENTER_HORIZONTAL;
				// The negative margin pulls the label 5 dp up toward the icon.
				titleParams.setMargins(0, dip2px(this, -5), 0, 0);
				title.setLayoutParams(titleParams);
				title.setGravity(Gravity.CENTER_HORIZONTAL);
				title.setTextColor(Color.BLACK);
				title.setTextSize(12);
				title.setText(listHome.get(i).title);
				// The label gets the same listener as the icon, so tapping the text also opens the
				// screen.
				title.setOnClickListener(listHome.get(i).listener);

				// add title to ll.
				ll.addView(title);
			}
			tr.addView(ll);
		}
		
		// start NewVoiceService
		Intent sIntent = new Intent(Home.this, NewVoiceService.class);
		sIntent.setPackage(getPackageName());
		startService(sIntent);
	}

	protected void onPause() {
		super.onPause();

		// Interrupting ends the loop at its next sleep; the next onResume replaces the thread.
		if (getThread != null) {
			getThread.interrupt();
		}
	}

	/**
	 * Each message sends one GetDeviceStatus request for the selected device, with its time zone,
	 * alarm filter and the UI language. Any exception is printed, so one failed poll doesn't stop
	 * later ones.
	 */
	private Handler gethandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// Id 0 and the method name are not checked in onResponse, which handles every
				// reply as a status reply.
				WebServiceClient ws = new WebServiceClient(Home.this, 0, null,
						"GetDeviceStatus");

				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("DeviceID",
						AppConfig.getInstance(Home.this).getSelectedDevice());
				property.put("TimeZones", AppConfig.getInstance(Home.this)
						.getTimeZone());
				property.put("FilterWarn", AppConfig.getInstance(Home.this)
						.getAlarmSet());
				property.put("Language", Home.this.getResources()
						.getConfiguration().locale.getLanguage());

				ws.addListener(Home.this);
				ws.requestAsync(property);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onResponse(String method, int id, String result) {

		try {
			JSONObject jsonObject = new JSONObject(result);
			// Only state 0 updates the screen; any other state leaves the title and banner as they
			// are.
			int state = jsonObject.getInt("state");
			if (state == 0) {
				String strStatus = "";
				int intStatus;
				// Status is either "n" or "n-text". For "1-5min", split gives ["1", "5min"], so
				// the movement label is followed by "5min". For "1-", split drops the trailing
				// empty part, which the length check guards against.
				if (jsonObject.getString("status").indexOf("-") >= 0) {
					String[] sl = jsonObject.getString("status").split("-");
					intStatus = Integer.parseInt(sl[0]);
					if (sl.length > 1) {
						strStatus = sl[1];
					}
				} else {
					intStatus = jsonObject.getInt("status");
				}

				String status = "";
				// Codes outside 0 to 4 leave status empty, so the title becomes the name plus a
				// trailing space.
				switch (intStatus) {
				case 0:
					status = getResources().getString(R.string.notenabled) + " "
							+ strStatus;
					break;
				case 1:
					status = getResources().getString(R.string.movement) + " "
							+ strStatus;
					break;
				case 2:
					status = getResources().getString(R.string.stationary)
							+ " " + strStatus;
					break;
				case 3:
					status = getResources().getString(R.string.offline) + " "
							+ strStatus;
					break;
				case 4:
					status = getResources().getString(R.string.arrears) + " "
							+ strStatus;
					break;
				}
				textView_Title.setText(AppConfig.getInstance(this)
						.getSelectedDeviceName() + " " + status);

				// The banner shows warnTime and warnTxt when warnTxt is non-empty, and is hidden
				// otherwise, so a cleared alarm removes it on the next poll.
				if (jsonObject.getString("warnTxt") == null
						|| jsonObject.getString("warnTxt").length() <= 0) {
					linearlayout_alarm.setVisibility(View.GONE);
				} else {
					linearlayout_alarm.setVisibility(View.VISIBLE);
					textView_alarm.setText(jsonObject.getString("warnTime")
							+ " " + jsonObject.getString("warnTxt"));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 重写按钮监听器
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking the repeat count means holding Back opens only one dialog.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			dialog();
		}
		// Back is consumed here, so it never finishes the activity directly; it only opens the exit
		// prompt. Other keys go on as usual.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming stops both services and then kills the whole process instead of finishing the
	 * activity; cancelling only dismisses the dialog.
	 */
	protected void dialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						// stop alert service
						Intent sIntent = new Intent(Home.this, Alert.class);
						stopService(sIntent);
						Intent intent = new Intent(Home.this,
								NewVoiceService.class);
						stopService(intent);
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

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches not used by child views go to the detector, which calls onFling when a swipe
		// ends.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true reports the down event as handled, so the detector keeps following the
		// gesture until it can report a fling.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// 参数解释：
		// e1：第1个ACTION_DOWN MotionEvent
		// e2：最后一个ACTION_MOVE MotionEvent
		// velocityX：X轴上的移动速度，像素/秒
		// velocityY：Y轴上的移动速度，像素/秒

		// 触发条件 ：
		// X轴的坐标位移大于FLING_MIN_DISTANCE

		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			flipper.showNext();
			return true;
		} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			flipper.showPrevious();
			return true;
		}
		// Shorter swipes are not consumed and change nothing.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
