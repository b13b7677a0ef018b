/*
 * Application subclass holding process-wide state: a static instance set in onCreate, a lazily
 * loaded device list cache and the Baidu map manager. getInstance and getContext return null until
 * onCreate has run. The map listener reports network and key errors as toasts and records a key
 * failure in m_bKeyRight.
 */
package com.fw.gps.util;

import android.content.Context;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {
	private static Application mInstance = null;
	private static JSONArray _deviceListArray = null;
	public boolean m_bKeyRight = true;
	public BMapManager mBMapManager = null;
	
	private static Context context;

	/**
	 * Parses the "arr" array from the stored JSON string on first use; if parsing fails it returns
	 * null and tries again on the next call.
	 */
	public static JSONArray GetDeviceListArray() {
		if (_deviceListArray == null) {
			try {
				_deviceListArray = new JSONObject(AppData.GetInstance(
						mInstance).getDeviceListArray()).getJSONArray("arr");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return _deviceListArray;
	}

	/**
	 * Updates the in-memory cache and the stored string together, so the two must describe the
	 * same list for a later reload to match.
	 */
	public void SetDeviceListArray(JSONArray deviceListArray,
			String _deviceListStringJsonArray) {
		_deviceListArray = deviceListArray;
		AppData.GetInstance(mInstance).setDeviceListArray(
				_deviceListStringJsonArray);
	}

	public void onCreate() {
		super.onCreate();
		
		mInstance = this;

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		
		initEngineManager(this);
		
		context = getApplicationContext();
	}

	public static Context getContext() {

		return context;
	}
	
	public void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		// A false result from init shows a toast; later errors arrive through MyGeneralListener.
		if (!mBMapManager.init(
				new MyGeneralListener())) {

			Toast.makeText(
					Application.getInstance().getApplicationContext(),
					"BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
			
		}
	}

	// 常用事件监听，用来处理通常的网络错误，授权验证错误等 
	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// Code 2 shows a network-error toast, code 3 a search-condition toast; any other code
			// is ignored.
			if (iError == 2) {
				Toast.makeText(
						Application.getInstance().getApplicationContext(),
						"您的网络出错啦！", Toast.LENGTH_LONG).show();
			} else if(iError == 3){
				Toast.makeText(
						Application.getInstance()
								.getApplicationContext(), "输入正确的检索条件！",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				// 授权Key错误：
				Toast.makeText(
						Application.getInstance()
								.getApplicationContext(), 
								"可能因为某些原因导致地图key错误，请联系开发人员修正！",
						Toast.LENGTH_LONG).show();
				// Once cleared, m_bKeyRight stays false for the process, since nothing here sets
				// it back.
				Application.getInstance().m_bKeyRight = false;
			}
		}
	}
	
	public static Application getInstance() {

		return mInstance;
	}
}
