/*
 * Converts an Intent or a Bundle into a JSONObject that can be handed to JavaScript. Bundle values
 * are copied as they are, except Bitmaps, which become PNG data URIs. A JSONException is rethrown
 * as an Error, so callers never receive a partial result.
 */
package com.norteren.ab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to convert intents and bundles to JSON data
 */

public class JSIntent {

	public static JSONObject intentToJSONObject(Intent data) {
		try {
			JSONObject result = new JSONObject();

			result.put("action", data.getAction());
			// A null data URI or null extras is stored as JSONObject.NULL, so the key stays
			// present in the output.
			result.put("data", data.getData() == null ? JSONObject.NULL : data.getData().toString());
			result.put("flags", data.getFlags());
			result.put("package", data.getPackage());
			result.put("type", data.getType());
			Bundle b = data.getExtras();
			result.put("extras", b == null ? JSONObject.NULL : bundleToJSONObject(b));

			return result;
		} catch (JSONException e) {
			throw new Error(e);
		}
	}

	public static JSONObject bundleToJSONObject(Bundle b) {
		if (b == null) {
			return null;
		}
		try {
			JSONObject result = new JSONObject();
			for (String key : b.keySet()) {
				result.put(key, translateObject(b.get(key)));
			}
			return result;
		} catch (JSONException e) {
			throw new Error(e);
		}
	}

	/**
	 * Any value that is not a Bitmap is returned unchanged, and JSONObject.put decides how it is
	 * serialized.
	 */
	public static Object translateObject(Object o) {
		if (o instanceof Bitmap) {
			o = translateBitmap((Bitmap) o);
		}
		return o;
	}

	public static Object translateBitmap(Bitmap o) {
		ByteArrayOutputStream bios = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output; the encoded
		// bytes are then Base64-encoded into a data URI.
		o.compress(Bitmap.CompressFormat.PNG, 100, bios);
        String base64 = Base64.encodeToString(bios.toByteArray(), Base64.DEFAULT);
        return "data:image/png;base64," + base64;
    }



}
