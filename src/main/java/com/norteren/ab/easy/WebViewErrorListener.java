/*
 * A callback that receives the error code, failing URL and description of a main-frame load error.
 */
package com.norteren.ab.easy;

/**
 * Told by EasyWebViewClient when the main frame of its WebView fails to load.
 */
public interface WebViewErrorListener {
	void onWebViewError(int code, String url, String description);
}
