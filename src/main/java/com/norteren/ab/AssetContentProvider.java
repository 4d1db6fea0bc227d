/*
 * A read-only content provider that serves app assets as files. On first request an asset is
 * copied into an assets folder under the cache directory, and later requests open that cached
 * copy. Inserts, updates, deletes and queries do nothing; only getType and openFile have an
 * effect.
 */
package com.norteren.ab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetContentProvider extends ContentProvider {

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String path = uri.getPath();
		// The type is picked by file suffix alone, so, for example, .jpeg falls through to
		// text/plain.
		if (path.endsWith(".html")) {
			return "text/html";
		} else if (path.endsWith(".js")) {
			return "application/javascript";
		} else if (path.endsWith(".css")) {
			return "text/css";
		} else if (path.endsWith(".png")) {
			return "image/png";
		} else if (path.endsWith(".jpg")) {
			return "image/jpeg";
		} else if (path.endsWith(".svg")) {
			return "image/svg+xml";
		} else {
			return "text/plain";
		}
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		return null;
	}

	@Override
	public boolean onCreate() {
		Log.d(TAG, "created.");
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		String path = uri.getPath();
		Log.d(TAG, "fetching: " + path);
		ParcelFileDescriptor fd = null;
		try {
			Context ctx = getContext();
			File rootDir, file;
			String filePath;
			// An empty path or a bare slash maps to index.html; any other path has its leading
			// slash dropped so that it is relative to the assets root.
			if (path.length() == 0 || path.equals("/"))
				filePath = "index.html";
			else
				filePath = path.substring(1);
			rootDir = ctx.getCacheDir();
			rootDir = new File(rootDir, "assets");
			file = new File(rootDir, filePath);
			// Canonical paths are compared so that segments such as .. cannot resolve to a file
			// outside the cached assets folder.
			if (!isInside(rootDir, file))
				throw new IOException("Path outside of assets: " + filePath);
			// A file already in the cache is reused without reading the asset again, so a changed
			// asset is not seen until the cache is cleared.
			if (!file.isFile()) {
				Log.d(TAG, "copying: " + filePath);
				file.getParentFile().mkdirs();
				InputStream input = ctx.getAssets().open(filePath);
				FileOutputStream output = new FileOutputStream(file);
				IOUtils.copyStream(input, output);
			}
			fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			
		} catch (IOException e) {
			// On any I/O failure, including a rejected path or a missing asset, the error is
			// logged and null is returned.
			Log.e(TAG, "uri " + uri.toString(), e);
		}
		return fd;
		
	}

	private static boolean isInside(File dir, File file) throws IOException {
		// The trailing separator keeps a sibling folder such as assets2 from counting as inside
		// assets.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3, String arg4) {
		return null;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
		return 0;
	}

	private final static String TAG = "AssetContentProvider";
}
