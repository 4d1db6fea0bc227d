/*
 * Bridges JavaScript in a WebView to Android's DownloadManager: a script enqueues a download from
 * a JSON request and gets back its id, then uses that id to poll a JSON status snapshot or to
 * remove the download. Each call looks up the application context again from the WebView. The
 * lastError field is shared between calls: a successful start or status check clears it, a failed
 * status check stores the throwable, and lastError() reports it as text.
 */
package com.norteren.ab;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class JSDownload {

	/**
	 * Holds the throwable from the most recent failed status check, or null after a success;
	 * lastError() reads it.
	 */
	private Throwable lastError;
	private WebView webView;

	public JSDownload(WebView w) {
		webView = w;
	}

	@JavascriptInterface
	public long startDownload(String requestJSON) {
		Throwable e;
		try {
			Context ctx = webView.getContext().getApplicationContext();
			JSONObject request = new JSONObject(requestJSON);

			String url = request.getString("url");

			DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));

			// The download is limited to Wi-Fi only when "wifiOnly" is true; otherwise
			// DownloadManager's default network types apply.
			if (request.optBoolean("wifiOnly", false)) {
				r.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			}
			// Using null as the fallback leaves the title unset when the key is absent;
			// description and mimeType follow the same pattern.
			String title = request.optString("title", null);
			if (title != null) {
				r.setTitle(title);
			}
			String desc = request.optString("description", null);
			if (desc != null) {
				r.setDescription(desc);
			}
			String path = request.getString("path");
			boolean public_ = request.optBoolean("public", false);
			String dirType = request.optString("dirType", null);
			// When "public" is true, the file goes into the shared external directory named by
			// dirType; otherwise it goes into this app's external files directory. In both cases
			// dirType may be null.
			if (public_) {
				r.setDestinationInExternalPublicDir(dirType, path);
			} else {
				r.setDestinationInExternalFilesDir(ctx, dirType, path);
			}
			String mimeType = request.optString("mimeType", null);
			if (mimeType != null) {
				r.setMimeType(mimeType);
			}
			// The default of -1 marks the key as absent, so DownloadManager's own visibility
			// default is kept; any value of 0 or more is passed on unchanged.
			int notifications = request.optInt("notifications", -1);
			if (notifications >= 0) {
				r.setNotificationVisibility(notifications);
			}
			boolean visibleInUI = request.optBoolean("visibleInUI", true);
			r.setVisibleInDownloadsUi(visibleInUI);

			DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
			long id = dm.enqueue(r);
			lastError = null;
			return id;
		} catch (Throwable t) {
			e = t;
		}
		Log.e("JSSystem", "error!!", e);
		return 0;
	}

	@JavascriptInterface
	public String checkDownloadStatus(long id) {
		Throwable e;
		try {
			Context ctx = webView.getContext().getApplicationContext();

			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(id);

			DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor c = dm.query(q);
			try {

			// An unknown or already removed id gives an empty cursor; the method returns null
			// without changing lastError.
			if (c.getCount() == 0) {
				return null;
			}

			c.moveToFirst();

			JSONObject status = new JSONObject();
			status.put("bytesTotal", c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
			status.put("bytesDownloaded", c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
			status.put("lastModified", c.getString(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
			status.put("mediaType", c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
			status.put("status", c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
			status.put("reason", c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
			status.put("uri", c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
			status.put("localUri", c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			lastError = null;

			return status.toString();
			} finally {
				c.close();
			}
		} catch (Throwable t) {
			e = t;
		}
		// Failures from the query or from building the JSON are kept so the script can fetch them
		// through lastError().
		lastError = e;
		return null;
	}

	@JavascriptInterface
	public void remove(long id) {
		Context ctx = webView.getContext().getApplicationContext();

		DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.remove(id);
	}

	@JavascriptInterface
	public String lastError() {
		return lastError != null ? lastError.toString() : null;
	}
}
