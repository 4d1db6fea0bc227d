/*
 * Reads all the content behind a URI through the ContentResolver and puts the bytes into the scope
 * as "data", and also as "text" when asText is true. On success it runs onSuccess; on any
 * Throwable it puts "error" and runs onError; onDone runs in both cases.
 */
package com.norteren.app.content;

import android.content.ContentResolver;
import android.net.Uri;

import com.norteren.ab.IOUtils;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.io.InputStream;

public class Read extends AppObject implements Action {
	private Action uri;
	private Action asText;
	private Action onSuccess;
	private Action onError;
	private Action onDone;

	public Object execute(Scope s) {
		// asText defaults to false, so by default only the raw bytes are stored.
		boolean at = evalToBoolean(asText, false, s);
		String u = evalToString(uri, null, s);
		try {
			if (u == null)
				throw new CommonNode.AppError("The URI is null", "uri");
			ContentResolver cr = easy.context.getContentResolver();
			InputStream is = cr.openInputStream(Uri.parse(u));
			byte[] data = IOUtils.readStream(is);
			s.put("data", data);
			if (at) 
				s.put("text", new String(data));
			// Because onSuccess runs inside the try, an exception it throws is also routed to
			// onError.
			if (onSuccess != null)
				executeBoxed("onSuccess", onSuccess, s);
		} catch (Throwable e) {
			try {
				if (onError != null) {
					s.put("error", e);
					executeBoxed("onError", onError, s);
				}
			} finally {
				// onDone sits in a finally block so it still runs if onError throws, and the early
				// return below stops it from running a second time.
				if (onDone != null)
					executeBoxed("onDone", onDone, s);
			}
			return s.result();
		}
		if (onDone != null)
			executeBoxed("onDone", onDone, s);
		return s.result();
	}

}
