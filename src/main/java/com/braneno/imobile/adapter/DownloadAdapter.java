/*
 * A single shared instance keeps a queue that caller threads and one worker thread both use,
 * guarded by the instance lock. The worker takes the head of the queue without removing it,
 * downloads it, and removes it only afterwards, so isFile still reports the item as queued while
 * it downloads. When the queue is empty, next() clears the worker under the same lock, and the
 * next addData2Download starts a fresh thread.
 */
package com.braneno.imobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.braneno.imobile.notify.DownloadNotification;
import com.braneno.imobile.report.Report;
import com.braneno.imobile.util.Global;
import com.braneno.imobile.util.LoginHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads the queued free-app APKs (items made by Global.getDownloadItem) one after another on a
 * background thread into the app's download folder, each with its own progress notification. A
 * finished file goes to the package installer, is reported as downloaded, and its package is
 * remembered as a free app (key "freeapp_" + package name, value app_id) for the removal report.
 */
public class DownloadAdapter {

	/**
	 * Created on first use; every getInstance call replaces the context with the application
	 * context, so no activity is held.
	 */
	private static DownloadAdapter instance;
	private Context context;
	/**
	 * Items that are waiting, plus the one currently downloading at index 0.
	 */
	private final List<HashMap<String, Object>> queue = new ArrayList<HashMap<String, Object>>();
	private Thread worker;
	/**
	 * Incremented for each download, so each download gets its own notification id (1, 2, 3, ...).
	 */
	private int notify_id = 0;

	public static synchronized DownloadAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadAdapter();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	private File getFile(HashMap<String, Object> item) {
		return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), String.valueOf(item.get("app_file_name")));
	}

	/** True when this APK is already queued, or already in the download folder. */
	public synchronized boolean isFile(HashMap<String, Object> item) {
		for (HashMap<String, Object> queued : queue) {
			if (String.valueOf(queued.get("app_file_name")).equals(String.valueOf(item.get("app_file_name")))) {
				return true;
			}
		}
		return getFile(item).exists();
	}

	public synchronized void addData2Download(HashMap<String, Object> item) {
		queue.add(item);
		// A worker is started only when none is running; items added while one runs are picked up
		// by its loop.
		if (worker == null) {
			worker = new Thread(new Runnable() {
				public void run() {
					HashMap<String, Object> item;
					while ((item = next()) != null) {
						download(item);
						synchronized (DownloadAdapter.this) {
							queue.remove(item);
						}
					}
				}
			});
			worker.start();
		}
	}

	private synchronized HashMap<String, Object> next() {
		if (queue.isEmpty()) {
			// Clearing the worker under the same lock as the emptiness check means an item cannot
			// be added after the check and left with no thread to download it.
			worker = null;
			return null;
		}
		return queue.get(0);
	}

	private void download(HashMap<String, Object> item) {
		DownloadNotification notification = new DownloadNotification(context, ++notify_id, item);
		File file = getFile(item);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(String.valueOf(item.get("download_url"))).openConnection();
			// A non-200 reply is turned into an exception, so it takes the same failure path as a
			// network error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			// This is -1 when the server sends no length; then progress is not updated. With total
			// 2,000,000 and done 500,000, the notification shows 25.
			long total = connection.getContentLength();
			long done = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (total > 0) notification.update((int) (done * 100 / total));
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			// Deletes the partial file, so isFile does not later treat a broken download as
			// already present.
			file.delete();
			notification.failed();
			return;
		}
		notification.finished();

		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(install);

		// app_id is stored only when the item has one; the report reads the stored value back, so
		// it sends an id saved by an earlier download of the package, or "" if none was saved.
		String package_key = "freeapp_" + item.get("package_name");
		if (item.get("app_id") != null) {
			Global.setStrData(context, package_key, String.valueOf(item.get("app_id")));
		}
		HashMap<String, String> login = LoginHelper.getInstance(context).getRememberLogin();
		Report.AppDownload(login.get("uid"), Global.getData(context, package_key, ""), login.get("provider"), Build.BRAND,
				Global.getDeviceName(), Global.getVersionName(context), (String) item.get("app_download_version"),
				Global.getAndroidversionName());
	}
}
