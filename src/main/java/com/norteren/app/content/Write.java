/*
 * Writes a string or a byte array to a URI through the ContentResolver. Any Throwable, including a
 * null URI or an unsupported data type, goes to onError with "error" in the scope. onDone runs
 * after either outcome, and it still runs if onError itself throws.
 */
package com.norteren.app.content;

import android.content.ContentResolver;
import android.net.Uri;

import com.norteren.ab.IOUtils;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.io.OutputStream;

public class Write extends AppObject implements Action {
	private Action uri;
	private Action data;
	private Action onSuccess;
	private Action onError;
	private Action onDone;

	public Object execute(Scope s) {
		String u = evalToString(uri, null, s);
		try {
			if (u == null)
				throw new CommonNode.AppError("The URI is null", "uri");
			ContentResolver cr = easy.context.getContentResolver();
			OutputStream os = cr.openOutputStream(Uri.parse(u));
			// data is evaluated only after the output stream has opened, so a URI that fails to
			// open never evaluates it.
			Object value = executeIfAction(data, s, true);
			// Strings and byte arrays are the only accepted types; anything else, null included,
			// raises an AppError on "data" that is passed to onError.
			if (value instanceof String) {
				String text = (String) value;
				IOUtils.writeStringToStream(os, text, true);
			} else if (value instanceof byte[]) {
				byte[] bytes = (byte[]) value;
				IOUtils.writeBytesToStream(os, bytes, true);
			} else {
				throw new CommonNode.AppError("Wrong data type: " + typeOf(value), "data");
			}
			// An exception thrown by onSuccess is caught below and handled like a failed write.
			if (onSuccess != null)
				executeBoxed("onSuccess", onSuccess, s);
		} catch (Throwable e) {
			try {
				if (onError != null) {
					s.put("error", e);
					executeBoxed("onError", onError, s);
				}
			} finally {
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
