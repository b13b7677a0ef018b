/*
 * Posts form-encoded calls to a web service method and hands the text of the reply's string
 * element to registered listeners. A caller constructs a client, adds listeners, then calls
 * requestAsync or requestAndNotify, which builds requestBody and runs requestTask on a new thread;
 * that task shows an optional progress dialog through a Handler, calls sendRequest, notifies
 * listeners and dismisses the dialog. The Handlers bind to the constructing thread's Looper, so
 * clients must be built on a thread that has one. The static gzipEnabled flag is shared by all
 * instances.
 */
package com.fw.gps.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.abl.activity.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebServiceClient {

	/**
	 * Can be overridden through the gps.service.url system property; sendRequest appends the
	 * method name as a path segment.
	 */
	private String serviceUrl = System.getProperty("gps.service.url", "https://www.gps-service.example:8028/openapiv3.asmx");

	private String methodName;
	private Context context;
	private Dialog progressDialog;
	private int requestId;
	/**
	 * Sent as the Key parameter for the login and init-password methods, or when no stored key
	 * exists.
	 */
	private String defaultKey = "DEFAULT_KEY_PLACEHOLDER";
	private boolean useGzip;
	/**
	 * Cleared for the whole process the first time a gzip reply fails to decompress; only the
	 * five-argument progress-message constructor consults it.
	 */
	private static boolean gzipEnabled = true;
	/**
	 * Accumulates name=value pairs; buildRequestBody appends to whatever is already here, so a
	 * second request on the same instance resends the earlier pairs, and each instance should make
	 * one request.
	 */
	String requestBody;
	private String response = null;
	private String progressMessage;
	private Thread workerThread = null;
	private boolean notifyOnWorkerThread;
	/**
	 * addListener takes listenersLock for additions, while notifyListeners walks the Vector's
	 * enumeration without it. Listeners must be added before the request starts, as each request
	 * notifies once.
	 */
	private Vector<ResponseListener> listeners = new Vector<ResponseListener>();
	private Lock listenersLock = new ReentrantLock();

	public interface ResponseListener extends EventListener {
		public void onResponse(String method, int requestId, String response);
	}

	private Runnable requestTask = new Runnable() {

		@Override
		public void run() {
			// The dialog is created and shown on the Handler's thread, because the worker thread
			// cannot touch views.
			if (progressMessage != null)
				showDialogHandler.sendEmptyMessage(0);
			// sendRequest returns null on any network or setup failure, so listeners must accept a
			// null response.
			response = sendRequest();
			// requestAsync has the listeners called on the handler's thread; requestAndNotify calls
			// them directly on the worker thread.
			if(!notifyOnWorkerThread)
				notifyHandler.sendEmptyMessage(0);
			else
				notifyListeners(methodName, requestId, response);
			// Posted after the notify message, so with requestAsync both run in that order on the
			// same Looper and the dialog stays up while listeners run.
			if (progressMessage != null)
				dismissDialogHandler.sendEmptyMessage(0);
		}
	};

	private Handler notifyHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				notifyListeners(methodName, requestId, response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler showDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// A new dialog is built for each request and kept in progressDialog so the dismiss
				// handler can close it.
				progressDialog = createProgressDialog(context, progressMessage);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler dismissDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler toastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressMessage != null)
					Toast.makeText(context, R.string.network_error, 3000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public WebServiceClient(Context context, int requestId,
			boolean showProgressDlg, String method) {
		methodName = method;
		this.context = context;
		this.requestId = requestId;
		// Without a progress dialog progressMessage stays null, and requestTask then skips the
		// show and dismiss messages.
		if (showProgressDlg) {
			progressMessage = (String) context.getResources().getText(
					R.string.waiting_data);
		}
		useGzip = false;
	}

	public WebServiceClient(Context context, int requestId,
			boolean showProgressDlg, String method, boolean useGzip) {
		methodName = method;
		this.context = context;
		this.requestId = requestId;
		if (showProgressDlg) {
			progressMessage = (String) context.getResources().getText(
					R.string.waiting_data);
		}
		this.useGzip = useGzip;
	}

	public WebServiceClient(Context context, int requestId,
			String progressMessage, String method) {
		methodName = method;
		this.context = context;
		this.requestId = requestId;
		this.progressMessage = progressMessage;
		useGzip = false;
	}

	public WebServiceClient(Context context, int requestId,
			String progressMessage, String method, boolean useGzip) {
		methodName = method;
		this.context = context;
		this.requestId = requestId;
		this.progressMessage = progressMessage;
		// Once a gzip reply has failed to decompress, later clients made here no longer ask for
		// gzip.
		if (WebServiceClient.gzipEnabled)
			this.useGzip = useGzip;
		else
			this.useGzip = false;
	}

	private String sendRequest() {
		try {

			URL url = new URL(serviceUrl + "/" + methodName);
			// Uses the platform default charset; buildRequestBody has already percent-encoded the
			// values, but not the keys.
			byte[] requestBin = requestBody.getBytes();

			if (Application.debuggable)
				Log.i("WebService", "Request[" + methodName + "]:" + requestBin.length);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only the connect phase is limited to five seconds; no read timeout is set, so a
			// stalled reply blocks the worker thread.
			conn.setConnectTimeout(5 * 1000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept",
					"text/html,application/xhtml+xml,application/xml");
			if (useGzip)
				conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("Content-Length",
					String.valueOf(requestBin.length));

			conn.getOutputStream().write(requestBin);
			conn.getOutputStream().flush();
			conn.getOutputStream().close();

			// read the response
			InputStream responseInputStream = conn.getInputStream();
			// getInputStream throws for an HTTP error status, which the outer catch turns into a
			// null result; otherwise the whole body is buffered in memory here.
			ByteArrayOutputStream responseByteArrayOutputStream = new ByteArrayOutputStream();
			byte[] temp = new byte[1024];
			int i = 0;
			while ((i = responseInputStream.read(temp)) != -1) {
				responseByteArrayOutputStream.write(temp, 0, i);
			}

			byte[] responseBin = responseByteArrayOutputStream.toByteArray();

			if (useGzip) {
				byte[] decompressedBin = gunzip(responseBin);
				if (decompressedBin != null) {
					if (Application.debuggable)
						Log.i("WebService", "Reponse[" + methodName + "]:"
								+ decompressedBin.length + "," + "GZIP:"
								+ responseBin.length + ","
								+ new String(decompressedBin, "UTF-8"));
					responseBin = decompressedBin;
				} else {
					// A reply that is not valid gzip is used as raw bytes, and the static flag
					// stops later gzip-aware clients from requesting compression.
					WebServiceClient.gzipEnabled = false;
					if (Application.debuggable)
						Log.i("WebService", "Reponse[" + methodName + "]:"
								+ responseBin.length + ","
								+ new String(responseBin, "UTF-8"));
				}
			} else {
				if (Application.debuggable)
					Log.i("WebService", "Reponse[" + methodName + "]:"
							+ responseBin.length + ","
							+ new String(responseBin, "UTF-8"));
			}

			responseByteArrayOutputStream.close();
			responseInputStream.close();

			// The reply is read as XML; the text of each string element overwrites result, so for
			// <string>42</string> the call returns 42, and with no such element it returns null.
			XmlPullParser xmlPullParser = Xml.newPullParser();
			// keeps the last parsed value, also when parsing fails midway
			String result = null;
			try {
				xmlPullParser.setInput(new ByteArrayInputStream(responseBin),
						"UTF-8");
				int eventType = xmlPullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("string".equals(xmlPullParser.getName()))
							result = xmlPullParser.nextText();
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
					}
					eventType = xmlPullParser.next();
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Joins entries as key=value with &, percent-encoding only the values in UTF-8, so {name: "a
	 * b"} gives name=a+b; HashMap iteration decides the pair order. A null value throws
	 * NullPointerException from toString, which is not caught here and reaches the caller of
	 * requestAsync or requestAndNotify.
	 */
	private void buildRequestBody(HashMap<String, Object> postData) {
		Iterator<Entry<String, Object>> iterator = postData.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Entry<String, Object> entry = iterator.next();
			try {
				if (requestBody == null || requestBody.length() == 0)
					requestBody = entry.getKey()
							+ "="
							+ URLEncoder.encode(entry.getValue().toString(),
									"utf-8");
				else
					requestBody += "&"
							+ entry.getKey()
							+ "="
							+ URLEncoder.encode(entry.getValue().toString(),
									"utf-8");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		
		// The three named methods always use defaultKey; other methods use the key stored in
		// AppConfig, encoded, falling back to defaultKey when it is null or empty.
		if(methodName.equals("Login3")||methodName.equals("InitDevicePass")||methodName.equals("InitUserPass")||AppConfig.getInstance(context).getKey2018()==null||AppConfig.getInstance(context).getKey2018().length()<=0){
			requestBody+="&Key="+defaultKey;
		}else{
			try {
				requestBody+="&Key="+URLEncoder.encode(AppConfig.getInstance(context).getKey2018(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds, but does not show, a spinner dialog with msg as its text; it is not cancelable, so
	 * it stays until dismiss is called.
	 */
	public static Dialog createProgressDialog(Context context, String msg) {

		LinearLayout root;
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progress_dialog, null);
		root = (LinearLayout) v.findViewById(R.id.progressDlg_root);
		ImageView spinner = (ImageView) v.findViewById(R.id.spinnerImage);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.loading_spinner_rotate);

		spinner.startAnimation(anim);
		tipTextView.setText(msg);

		Dialog progressDialog = new Dialog(context, R.style.CustomDialog);
		progressDialog.setCancelable(false);
		progressDialog.setContentView(root, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		return progressDialog;
	}

	/**
	 * Returns the decompressed bytes, or null when the input is empty or not valid gzip, which
	 * lets sendRequest fall back to the raw reply.
	 */
	public static byte[] gunzip(byte[] bytesToGunzip) {
		byte[] result = null;
		try {
			ByteArrayInputStream inByteArrayInputStream = new ByteArrayInputStream(
					bytesToGunzip);
			GZIPInputStream gunzipStream = new GZIPInputStream(
					inByteArrayInputStream);
			ByteArrayOutputStream outByteArrayOutputStream = new ByteArrayOutputStream();
			byte[] temp = new byte[1024];
			int i = 0;
			while ((i = gunzipStream.read(temp)) != -1) {
				outByteArrayOutputStream.write(temp, 0, i);
			}
			result = outByteArrayOutputStream.toByteArray();
			outByteArrayOutputStream.close();
			gunzipStream.close();
			inByteArrayInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * Listeners run on the Looper of the thread that constructed this client.
	 */
	public void requestAsync(HashMap<String, Object> postData) {
		notifyOnWorkerThread = false;
		buildRequestBody(postData);
		workerThread = new Thread(requestTask);
		workerThread.start();
	}

	/**
	 * Listeners run on the worker thread, so they must not touch views directly.
	 */
	public void requestAndNotify(HashMap<String, Object> postData) {
		notifyOnWorkerThread = true;
		buildRequestBody(postData);
		workerThread = new Thread(requestTask);
		workerThread.start();
	}

	public void addListener(ResponseListener listener) {
		listenersLock.lock();
		try {
			listeners.addElement(listener);
		} finally {
			listenersLock.unlock();
		}
	}

	/**
	 * An exception from one listener is printed and skips the listeners after it.
	 */
	public void notifyListeners(String method, int requestId, String response) {
		try {
			Enumeration<ResponseListener> enumer = listeners.elements();
			while (enumer.hasMoreElements()) {
				ResponseListener listener = enumer.nextElement();
				listener.onResponse(method, requestId, response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
