/*
 * Shows a page in a WebView, with the title and start URL taken from the intent extras "title" and
 * "url". Every link loads in the same WebView, with JavaScript, DOM storage, databases and
 * geolocation enabled. Location is granted only to origins that match the start URL. The back key
 * steps back through page history before it leaves the screen.
 */
package com.fw.abl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.devicesettings.R;

public class Web extends Activity {

	WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.product_introduce_dialog);
		findViewById(R.id.button_right).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.text_view)).setText(getIntent()
				.getStringExtra("title"));
		webView = ((WebView) findViewById(R.id.web_view));
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);// 设置启用javascript
		settings.setDomStorageEnabled(true);// 开启DOM storage API 功能
		settings.setDatabaseEnabled(true); // 开启 database storage API
		// 设置定位的数据库路径
		String dir = getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webView.getSettings().setGeolocationEnabled(true); // 开启定位
		webView.getSettings().setGeolocationDatabasePath(dir);
		webView.requestFocus(); // 设置获取焦点
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				webView.loadUrl(url);
				return true;
			}
		});
		final String startUrl = getIntent().getStringExtra("url");
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Grants location only when the origin matches the start URL. The false argument
				// does not retain the grant, so each prompt is checked again.
				callback.invoke(origin, isSameOrigin(origin, startUrl), false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});
		webView.loadUrl(startUrl);
	}

	/**
	 * Scheme and host must match ignoring case, and ports must be equal. An absent port reads as
	 * -1, so an origin without a port does not match a URL naming 443 (-1 against 443).
	 */
	private static boolean isSameOrigin(String origin, String url) {
		if (origin == null || url == null) {
			return false;
		}
		Uri originUri = Uri.parse(origin);
		Uri urlUri = Uri.parse(url);
		return originUri.getScheme() != null && originUri.getHost() != null
				&& originUri.getScheme().equalsIgnoreCase(urlUri.getScheme())
				&& originUri.getHost().equalsIgnoreCase(urlUri.getHost())
				&& originUri.getPort() == urlUri.getPort();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed only while the page has history. Otherwise the activity handles back
		// and closes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
