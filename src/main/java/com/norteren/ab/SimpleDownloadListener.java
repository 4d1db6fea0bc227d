/*
 * Handles WebView download requests by queuing them with the system DownloadManager, after getting
 * external-storage write permission on Android versions that still use it. onDownloadStart rejects
 * URLs that are not http(s), then either downloads at once or asks the hosting activity for
 * permission and keeps the URL in the shared url field for onPermissionsResult to pick up.
 * doDownloadRequest registers a one-shot receiver for the completion broadcast, enqueues the
 * request and clears the field. When the matching download ends, the receiver sends a
 * downloadComplete event with url, status and file name to the page through WebViewHelper.
 */
package com.norteren.ab;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

public class SimpleDownloadListener implements DownloadListener, OnPermissionsResultListener {

	private final WebView webView;

	public SimpleDownloadListener(WebView webView) {
		this.webView = webView;
	}

	/**
	 * Reads this app's own package info and reports whether the permission is among its requested
	 * permissions; any lookup failure is logged and counts as not declared.
	 */
	private boolean isPermissionDeclared(String permission) {
		try {
			Context context = webView.getContext();
			String pkgName = context.getPackageName();
			PackageInfo packageInfo = webView.getContext().getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_PERMISSIONS);
			if (packageInfo != null) {
				String[] permissions = packageInfo.requestedPermissions;
				if (permissions != null) {
					for (int i = 0; i < permissions.length; i++) {
						if (permission.equals(permissions[i])) {
							return true;
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.e("SimpleDownloadListener", "error", t);
		}
		return false;
	}

	/**
	 * Asks the package manager whether this app's package, taken from the WebView's context, has
	 * been granted the permission.
	 */
	private boolean havePermission(String permission) {
		return webView.getContext().getPackageManager().checkPermission(permission,
				webView.getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {

		Context context = webView.getContext();

		String urlLC = url.toLowerCase();
		if (!urlLC.startsWith("http:") && !urlLC.startsWith("https:")) {
			Toast.makeText(context.getApplicationContext(), ("Can only download from http: and https: URLs"),
					Toast.LENGTH_LONG).show();
			return;
		}

		String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		
		// From Android 13 the permission can no longer be granted, and the download needs none.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !havePermission(perm)) {
			// A permission missing from the manifest cannot be requested, so the user only sees a
			// toast and nothing is downloaded.
			if (!isPermissionDeclared(perm)) {
				Toast.makeText(context.getApplicationContext(),
						("Need WRITE_EXTERNAL_STORAGE permission to be declared."), Toast.LENGTH_LONG).show();
			} else {
				Activity activity = Utils.toActivity(context);
				// If the context does not unwrap to an activity implementing
				// ActivityEventProvider, no request is made and this download is dropped.
				if (activity instanceof ActivityEventProvider) {
					String[] perms = new String[] { perm };
					ActivityEventProvider eventProvider = (ActivityEventProvider) activity;
					// The listener is registered before requestPermissions so the result reaches
					// onPermissionsResult, and the URL is kept for that callback.
					eventProvider.addActivityEventListener(this);
					activity.requestPermissions(perms, REQ_CODE);
					this.url = url;
				}
			}
		} else {
			this.url = url;
			doDownloadRequest();
		}

	}

	/**
	 * Holds the pending URL between onDownloadStart and doDownloadRequest; a second download
	 * started before the permission result arrives replaces it, so only the latest one is resumed.
	 */
	private String url;
	private final static int REQ_CODE = 1355;

	private void doDownloadRequest() {
		Context context = webView.getContext();
		// the field is cleared once the download is queued, so keep the URL for the completion event
		final String downloadUrl = url;
		Request request = new Request(Uri.parse(url));
		String file = url;
		if (file.startsWith("http://"))
			file = file.substring(7);
		else if (file.startsWith("https://"))
			file = file.substring(8);

		file = file.replace('/', '-');

		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// A one-element array lets the anonymous receiver read an id that is only known after
		// enqueue, and enqueue runs after registration.
		final long[] downloadId = new long[] { -1 };
		BroadcastReceiver onComplete = new BroadcastReceiver() {
			public void onReceive(Context ctxt, Intent intent) {

				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// The completion broadcast fires for every DownloadManager download, so other ids
				// are ignored and the receiver stays registered.
				if (id == -1 || id != downloadId[0])
					return;

				JSONObject e = new JSONObject();

				try {
					e.put("url", downloadUrl);

					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(id);
					Cursor c = dm.query(q);

					String fileName = null;
					int status = -1;
					// status stays -1 when the query returns no row, and that case still produces
					// an event with status -1 and a null file.
					if (c.moveToFirst()) {
						status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
						}
					}
					c.close();

					// Any other status means the download is not finished, so the receiver stays
					// registered and waits for a later broadcast.
					if (status != -1 && status != DownloadManager.STATUS_SUCCESSFUL
							&& status != DownloadManager.STATUS_FAILED) {
						// the download is still in progress
						return;
					}

					e.put("status", status);
					e.put("file", fileName == null ? JSONObject.NULL : fileName);

				} catch (Throwable t) {

				}

				// Unregistering here makes the receiver one-shot. The event carries url plus
				// status and file where they were read, because errors above are swallowed and
				// execution still reaches this step.
				ctxt.unregisterReceiver(this);
				WebViewHelper.fireEvent("downloadComplete", e.toString(), webView);
			}
		};

		// From Android 13 a receiver registered at runtime needs an explicit export flag, and the
		// completion broadcast comes from the system download service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			webView.getContext().registerReceiver(onComplete,
					new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
		} else {
			webView.getContext().registerReceiver(onComplete,
					new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		// The receiver is registered before enqueue so a fast completion is not missed; until this
		// assignment the id is -1, which every broadcast check rejects.
		downloadId[0] = dm.enqueue(request);
		url = null;

		Toast.makeText(webView.getContext().getApplicationContext(), ("Download started"), Toast.LENGTH_LONG).show();
	}

	/**
	 * Resumes the stored download only if the permission is now actually granted; otherwise the
	 * URL stays in the field and a message is logged.
	 */
	@Override
	public void onPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQ_CODE) {
			if (url != null) {
				if (havePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					doDownloadRequest();
				} else {
					Log.i("SimpleDownloadListener", "still don't have permission.");
				}

			} else {
				Log.i("SimpleDownloadListener", "url is null in onActivityResult.");
			}
		}
	}

}
