/*
 * Image helpers that page JavaScript calls with file paths. They make square thumbnails turned
 * upright from EXIF orientation, probe image sizes, and re-encode images downscaled. The boolean
 * methods report failure by returning false and keeping the Throwable in lastError, while
 * decodeBounds returns JSON instead.
 */
package com.norteren.ab;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class JSBitmaps {

	private WebView webView;
	private Throwable lastError;

	public JSBitmaps(WebView webView) {
		this.webView = webView;
	}

	@JavascriptInterface
	public boolean toThumbnail(String source, String dest, int thumbnailSize) {
		try {

			// extractThumbnail crops the decoded image to its centre and scales it to a
			// thumbnailSize square; rotating it afterwards keeps that size.
			Bitmap bitmap = ThumbnailUtils.extractThumbnail(
					BitmapFactory.decodeStream(new FileInputStream(source)),
					thumbnailSize, thumbnailSize);
			int rotate = 0;
			try {
				ExifInterface exif = new ExifInterface(source);
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				}
			} catch (Throwable t) {
			}
			// rotate stays 0 when EXIF cannot be read or gives any other orientation, and the
			// bitmap is then kept as is.
			if (rotate != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			}
			FileOutputStream output = new FileOutputStream(dest);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.close();
			return true;
		} catch (Throwable t) {
			Log.e("JSBitmaps", "error", t);
			lastError = t;
			return false;
		}
	}

	@JavascriptInterface
	public String decodeBounds(String path) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Only the header is read: no pixels are allocated, and the out fields carry size and
			// MIME type; for an undecodable file the sizes come back as -1.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			JSONObject result = new JSONObject();
			result.put("height", opts.outHeight);
			result.put("width", opts.outWidth);
			result.put("mimeType", opts.outMimeType);
			return result.toString();
		} catch (Throwable t) {
			Log.e("JSBitmaps", "error", t);
			try {
				JSONObject result = new JSONObject();
				result.put("error", t.toString());
				return result.toString();
			} catch (Throwable t1) {
				// will never happen
				throw new Error(t1);
			}
		}
	}

	@JavascriptInterface
	public boolean resize(String source, String dest, int divideBy,
			int maxWidth, int maxHeight, int quality) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(source, options);
			//decode into a bitmap

		    options.inSampleSize = divideBy;
		    options.inJustDecodeBounds = false;
		    // The second pass decodes with inSampleSize = divideBy, which overwrites outWidth and
		    // outHeight with the sampled size, so the limits below are checked against the decoded
		    // bitmap.
		    Bitmap bitmap = BitmapFactory.decodeFile(source, options);

			// Scaling runs only when both limits are non-zero and one is exceeded. Each exceeded
			// side gets the ratio size/limit, the other side 0.1 so it never wins, and the larger
			// ratio sets the fit. For example, 2000x1500 with limits 800x800 gives ratios 2.5 and
			// 1.875, so height becomes 600 and the result is 800x600.
			if (maxWidth != 0 && maxHeight != 0)
			if (options.outHeight > maxHeight || options.outWidth > maxWidth) {
				// needs to be scaled further down
				float scaleHeight = 0.1f, scaleWidth = 0.1f ;
				if (options.outHeight > maxHeight)
				 scaleHeight = (float) options.outHeight/maxHeight;
				if (options.outWidth > maxWidth)
				 scaleWidth = (float) options.outWidth/maxWidth;
				if (scaleWidth > scaleHeight)
					// fit by width
					maxHeight = (int)(options.outHeight/scaleWidth);
				else
					maxWidth = (int)(options.outWidth/scaleHeight);
				Log.i("JSBitmaps", "width="+maxWidth+", height="+maxHeight);
				bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
			}

			FileOutputStream output = new FileOutputStream(dest);
			// The format follows dest's extension: .png in any case gives PNG, anything else JPEG,
			// where quality (0 to 100) applies.
			Bitmap.CompressFormat compressFormat = dest.toLowerCase().endsWith(".png")
				?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG;
			bitmap.compress(compressFormat, quality, output);
			output.close();
			return true;
		} catch (Throwable t) {
			Log.e("JSBitmaps", "error", t);
			lastError = t;
			return false;
		}
	}
}
