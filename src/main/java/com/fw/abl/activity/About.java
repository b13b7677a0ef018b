/*
 * Shows the running app's version name and offers two buttons: one closes the screen, the other
 * opens an app-store page for this package in a viewer. The store page is picked from the default
 * locale. The version text is filled once in onCreate from the package manager.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.devicesettings.R;

import java.util.Locale;

public class About extends Activity implements View.OnClickListener {
	private Activity activity = null;
	TextView versionView;

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.btnBack) {
			finish();

		} else if (id == R.id.btnEvalue) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Locale l = Locale.getDefault();
			String name = l.toString();
			// Locale.toString gives forms such as "zh_CN" or "zh_TW", so any locale whose string
			// contains "zh" anywhere takes this branch and every other locale takes the else
			// branch.
			if (name.contains("zh")) {
				Uri content_url = Uri
						.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.fw.abl");

				intent.setData(content_url);
				startActivity(intent);
			} else {

				Uri content_url = Uri
						.parse("https://play.google.com/store/apps/details?id=com.fw.abl");

				intent.setData(content_url);
				startActivity(intent);
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView; the platform rejects it once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.about);
		activity = this;

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnEvalue).setOnClickListener(this);

		versionView = (TextView) findViewById(R.id.version);

		PackageManager manager;

		try {
			manager = getPackageManager();
			// Looks up this app's own package. If the lookup throws NameNotFoundException, the
			// version view keeps whatever text the layout gave it.
			String thisVersion = manager.getPackageInfo(getPackageName(), 0).versionName; // 得到当前版本的版本名字
			versionView.setText(getString(R.string.currentVersion) + " "
					+ thisVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
