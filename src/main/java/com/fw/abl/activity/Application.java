/*
 * Process-wide application object that sets up shared services at startup and holds static state
 * other classes reach through getInstance, getArrayData and getAppContext. onCreate stores the
 * instance, builds one HTTP client, initialises the app manager, the map SDK and the image loader,
 * and records whether the build is debuggable. The device list is kept both as a parsed static
 * array and as a JSON string in AppConfig, and getArrayData rebuilds the array from the string
 * when it is missing. Activities register with addActivity and removeActivity, so finishActivities
 * can close every open screen at once.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.MKGeneralListener;
import com.baidu.mapapi.SDKInitializer;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.AppManager;
import com.fw.gps.util.SignalMonitor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends MultiDexApplication {
	private HttpClient httpClient;
	/**
	 * Set in onCreate from the manifest's debuggable flag, not from this default.
	 */
	public static boolean debuggable = false;
	public boolean initialized = true;
	/**
	 * Plain ArrayList with no locking, filled and emptied through addActivity and removeActivity.
	 */
	private List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Static and shared by getArrayData and cacheArray; stays null until one of them sets it.
	 */
	private static JSONArray cachedArray;
	private static Application instance;
	public BMapManager mapManager = null;

	private static Context appContext;

	/**
	 * Lazily parses the stored device list once. With no stored list, or bad JSON, it gives an
	 * empty list and parses again on the next call.
	 */
	public static JSONArray getArrayData() {
		if (cachedArray == null) {
			try {
				// Needs instance, which is set in onCreate, and a stored string shaped like
				// {"arr":[...]}. The stored string's format is whatever cacheArray was given.
				cachedArray = new JSONObject(AppConfig.getInstance(instance)
						.getDeviceListArray()).getJSONArray("arr");
			} catch (JSONException ex) {
				ex.printStackTrace();
				return new JSONArray();
			}
		}
		return cachedArray;
	}

	private HttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Request bodies are encoded as ISO-8859-1 unless a request sets its own charset.
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");

		// Requests with a body first send "Expect: 100-continue" and wait for the server's
		// go-ahead.
		HttpProtocolParams.setUseExpectContinue(params, true);

		// Connection timeout of 20000 ms, which is 20 s.
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		// 设置等待数据超时时间20秒
		HttpConnectionParams.setSoTimeout(params, 20000);

		// 设置 Socket 缓存大小
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// 设置我们的HttpClient支持HTTP和HTTPS两种模式
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
				80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// 使用线程安全的连接管理来创建HttpClient
		ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);
		return new DefaultHttpClient(conMgr, params);
	}

	public static Application getInstance() {
		return instance;
	}

	/**
	 * Tests the FLAG_DEBUGGABLE bit in the app's flags; any exception, for example from a null
	 * context, yields false.
	 */
	public static boolean isDebuggable(Context context) {
		boolean debuggable = false;

		try {
			if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				debuggable = true;
		} catch (Exception e) {
		}

		return debuggable;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
		// during startup.
		MultiDex.install(base);
		// A provisional value; onCreate replaces it with getApplicationContext().
		appContext = this;
	}

	/**
	 * Updates the in-memory array and the persisted string together. The two are not checked
	 * against each other, and a later re-parse in getArrayData reads only jsonStr's "arr" key.
	 */
	public void cacheArray(JSONArray array, String jsonStr) {
		cachedArray = array;
		AppConfig.getInstance(instance).setDeviceListArray(jsonStr);
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Refreshes the current monitor, creating one first if needed, then drops it so the next
	 * getFileCache call builds a fresh one.
	 */
	public void clearCache() {
		getFileCache().refresh();
		fileCache = null;
	}

	public void finishActivities() {
		try {
			// If the list changes while it is being iterated, the ConcurrentModificationException
			// restarts the loop from the start. Activities already finishing are skipped by
			// isFinishing, so a restart does not finish them twice.
			for (Activity activity : activities) {
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		} catch (ConcurrentModificationException ex) {
			finishActivities();
		}
	}

	public SignalMonitor fileCache;

	public SignalMonitor getFileCache() {
		if (fileCache == null) {
			fileCache = new SignalMonitor();
		}
		return fileCache;
	}

	public Context getAppContext() {
		return appContext;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Keeps an existing manager but calls init on every invocation. A failed init only shows a
	 * long toast and is logged the same as success.
	 */
	public void initMap(Context context) {
		if (mapManager == null) {
			mapManager = new BMapManager(context);
		}
		if (!mapManager.init(new MyGeneralListener())) {
			Toast.makeText(getApplicationContext(),
					"BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
		Log.d("mapinit", "initEngineManager");
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance and getArrayData work for everything that runs after it.
		instance = this;
		httpClient = createHttpClient();
		AppManager.getInstance().init(this.getApplicationContext());
		SDKInitializer.initialize(this.getApplicationContext());
		initMap(this);

		Application.appContext = getApplicationContext();
		debuggable = isDebuggable(Application.appContext);
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading)
				.showImageOnFail(R.drawable.loading).cacheInMemory(true)
				.cacheOnDisk(true).build();
		// The disk cache is limited to 50 * 1024 * 1024 = 52,428,800 bytes and 100 files. The
		// memory cache keeps one decoded size per image.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(
				defaultOptions).diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileCount(100)
				.denyCacheImageMultipleSizesInMemory()
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Passed to the map manager's init; permission-state callbacks are ignored.
	 */
	static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetPermissionState(int iError) {
		}
	}
}
