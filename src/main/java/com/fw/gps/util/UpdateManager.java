/*
 * Downloads an APK from a given URL into app-private storage while a progress dialog is shown,
 * then opens the package installer through a FileProvider URI. showNoticeDialog stores the URL and
 * opens the dialog, which starts a worker thread. The worker reports progress through the handler,
 * which updates the bar and, at end of stream, dismisses the dialog and installs. Cancel sets
 * interceptFlag, which the worker checks after each chunk.
 */
package com.fw.gps.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.fw.abl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager {

	private Context mContext;

	private Dialog noticeDialog;

	private Dialog downloadDialog;

	private String apkUrl;

	private int versionNumService;

	private Resources res;

	/* 下载保存路径 */
	private final String savePath;

	/* 保存apk的文件名 */
	private final String saveFileName;

	/* 进度条与通知UI刷新的handler和msg常量 */
	private ProgressBar mProgressBar;

	private final String TAG = "版本更新";

	private int progress = 0;

	private final int DOWNLOAD_ING = 1;

	private final int DOWNLOAD_OVER = 2;

	private Thread downloadApkThread = null;
	private Boolean interceptFlag = false;

	public UpdateManager(Context context) {
		this.mContext = context;
		res = mContext.getResources();
		// Under getFilesDir, so the file is private and installApk has to share it through the
		// FileProvider.
		savePath = context.getFilesDir() + "/com.fw.gps.by/";
		saveFileName = savePath + "Android.apk";
	}

	/**
	 * Stores the URL before the download dialog starts the worker thread that reads it.
	 */
	public void showNoticeDialog(String str_url) {
		this.apkUrl = str_url;
		try {
			showDownloadDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDownloadDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.soft_update);

			final LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.progress, null);
			mProgressBar = (ProgressBar) v.findViewById(R.id.updateProgress);

			builder.setView(v);

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Cancelling stops the loop after the current chunk; DOWNLOAD_OVER is
							// then never sent, so nothing is installed.
							downloadDialog.dismiss();
							interceptFlag = true;
						}
					});
			downloadDialog = builder.create();
			downloadDialog.show();

			downloadLatestVersionApk();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on the thread that built this object, so the constructor must be called on a thread
	 * with a Looper; the worker cannot touch views directly.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				switch (msg.what) {
				case DOWNLOAD_ING:
					mProgressBar.setProgress(progress);
					break;
				case DOWNLOAD_OVER:
					downloadDialog.dismiss();
					installApk();
					break;

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		};
	};

	private void downloadLatestVersionApk() {
		downloadApkThread = new Thread(downloadApkRunnable);

		downloadApkThread.start();

	}

	private Runnable downloadApkRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				Log.e(TAG, "总字节数:" + length);

				InputStream is = conn.getInputStream();

				File file = new File(savePath);
				// mkdir creates only the last directory level, which is enough because getFilesDir
				// already exists.
				if (!file.exists()) {
					file.mkdir();
				}
				File apkFile = new File(saveFileName);
				FileOutputStream out = new FileOutputStream(apkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					// read returns -1 at end of stream, which sends DOWNLOAD_OVER below and ends
					// the loop.
					int readnum = is.read(buf);

					count += readnum;
					// The float cast avoids integer division: 512 bytes of 2048 gives 0.25 * 100 =
					// 25.
					progress = (int) (((float) count / length) * 100);
					Log.e(TAG, "下载进度" + progress);
					mhandler.sendEmptyMessage(DOWNLOAD_ING);
					if (readnum <= 0) {
						mhandler.sendEmptyMessage(DOWNLOAD_OVER);
						break;
					}
					out.write(buf, 0, readnum);

				} while (!interceptFlag);
				is.close();
				out.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Installs only if the downloaded file exists; the read-permission flag lets the installer
	 * open the content URI.
	 */
	private void installApk() {
		try {
			File file = new File(saveFileName);
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// getUriForFile throws if the provider's path configuration does not cover
				// savePath; the catch logs it and nothing is installed.
				intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file),
						"application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mContext.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
