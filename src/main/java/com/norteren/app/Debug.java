/*
 * Logs a node's message to logcat under the tag Easy.Debug and, when an Easy instance can be
 * found, also to the console, prefixed with the node's type and id.
 */
package com.norteren.app;

import android.util.Log;

import com.norteren.ab.easy.Easy;

/**
 * Attached to a node's debug field, it turns on debug output for that node. Messages go to logcat
 * and to the builder console, tagged with the node type and id.
 */
public class Debug extends AppObject {

	public void out(AppObject src, String msg) {
		// The source node's own Easy is preferred, and this node's Easy is the fallback.
		Easy e = src != null && src.easy != null ? src.easy : easy;
		String type = e != null && src != null ? e.getRealClassName(src) : typeOf(src);
		// A null source is logged with id 0.
		int nodeId = src != null ? src.getNodeId() : 0;
		Log.d("Easy.Debug", type + "#" + nodeId + ": " + msg);
		if (e != null)
			e.sendDebugToConsole(type, nodeId, "debug", msg);
	}

	/**
	 * The arguments are appended to the message, separated by commas.
	 */
	public void outArray(AppObject src, String msg, Object[] args) {
		if (args == null || args.length == 0) {
			out(src, msg);
			return;
		}
		StringBuilder sb = new StringBuilder(String.valueOf(msg));
		for (int i = 0; i < args.length; i++) {
			// For msg "saved" and args {1, 2}, this builds "saved: 1, 2".
			sb.append(i == 0 ? ": " : ", ");
			sb.append(args[i]);
		}
		out(src, sb.toString());
	}
}
