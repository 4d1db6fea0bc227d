/*
 * A content provider that exposes packaged assets, optionally under a subfolder named by the
 * manifest meta-data key path. onCreate reads that subfolder and loads com.norteren.ab.Assets by
 * reflection as the AssetAccess used for sizes and streams. getRelativePath joins the subfolder
 * with the URI path. query reports the name and size, and openFile copies the asset once into the
 * cache assets folder and returns a read-only descriptor to that copy.
 */
package com.norteren.ab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetFileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// get path from the manifest
		Context ctx = getContext();
		PackageManager pm = ctx.getPackageManager(); 
		// The provider is looked up with its own fully qualified class name as the authority, so
		// the manifest must declare it that way.
		ProviderInfo info = pm.resolveContentProvider(this.getClass().getName(), PackageManager.GET_META_DATA);
		Bundle meta = info.metaData;
		if (meta != null) {
			String path = meta.getString("path");
			// A missing or empty path leaves thePath null, so URIs map straight to the asset root.
			if (path != null && path.length() != 0) {
				thePath = path;
			}
		}
		try {
			// Any failure to load or cast the access class is rethrown as an Error, which stops
			// the provider from being created.
			assets = ((AssetAccess)Class.forName("com.norteren.ab.Assets").newInstance());
		} catch (ClassNotFoundException e) {
			throw new Error(e);
		} catch (ClassCastException e) {
			throw new Error(e);
		} catch (java.lang.IllegalAccessException e) {
			throw new Error(e);
		} catch (java.lang.InstantiationException e) {
				throw new Error(e);
		}
		return true;
	}

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		return null;
	}
	
	/*
	 * uri: 
	 * [content://][authority?][path (includes some query)]
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		if (projection == null)
			projection = COLUMNS;
		
		String relPath = getRelativePath(uri);
		
		// If the size cannot be read, it is reported as 0 instead of failing the query.
		long length = 0;
		try {
			length = assets.getLength(getContext(), relPath);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't open asset file", e);
		}
		
		String[] cols = new String[projection.length];
		Object[] values = new Object[projection.length];
		int i = 0;
		// Recognized columns are packed from index 0 in the order requested; other names are
		// skipped.
		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				cols[i] = OpenableColumns.DISPLAY_NAME;
				// The display name is the last URI segment, without the meta-data subfolder.
				values[i++] = uri.getLastPathSegment();
			} else if (OpenableColumns.SIZE.equals(col)) {
				cols[i] = OpenableColumns.SIZE;
				values[i++] = length;
			}
		}

		MatrixCursor cursor = new MatrixCursor(cols, 1);
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String path = uri.getLastPathSegment();
		// The MIME type comes from the text after the last dot; for example, report.pdf gives pdf.
		// No dot, or an unknown extension, yields application/octet-stream.
		int i = path.lastIndexOf('.');
		String ext;
		if (i >= 0) {
			ext = path.substring(i + 1);
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (type != null)
				return type;
		}
		return "application/octet-stream";
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		String relPath = getRelativePath(uri);

		ParcelFileDescriptor fd = null;
		try {
			Context ctx = getContext();
			File rootDir, file;
			rootDir = ctx.getCacheDir();
			rootDir = new File(rootDir, "assets");
			file = new File(rootDir, relPath);
			if (!isInside(rootDir, file))
				throw new IOException("Path outside of assets: " + relPath);
			// Only files missing from the cache are filled through AssetAccess; existing copies
			// are opened as they are.
			if (!file.isFile()) {
				Log.d("AssetContentProvider", "copying: " + relPath);
				file.getParentFile().mkdirs();
				InputStream input = assets.open(ctx, relPath);
				FileOutputStream output = new FileOutputStream(file);
				IOUtils.copyStream(input, output);
			}
			fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			
		} catch (IOException e) {
			Log.e("AssetContentProvider", "uri " + uri.toString(), e);
		}
		return fd;
		
	}

	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	private String getRelativePath(Uri uri) {
		String path = uri.getPath();
		// With thePath set to web and the URI path /a/b.png, the result is web/a/b.png.
		if (path.charAt(0) == '/')
			path = path.substring(1);
		return thePath != null ? thePath + "/" + path : path;
	}
	
	private String thePath = null;

	private final static String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

	private AssetAccess assets;
	private final static String LOG_TAG = AssetFileProvider.class.getName();
}
