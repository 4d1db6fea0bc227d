/*
 * Gives page JavaScript read and write access to the clipboard text, and raises a clipboardChanged
 * event in the page whenever the primary clip changes. Errors never reach the caller: getText
 * gives null, including when there is no text, hasText gives false, and setText does nothing.
 */
package com.norteren.ab;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JSClipboard {

	private WebView webView;
	private ClipboardManager oldCm;
	private android.content.ClipboardManager cm;

	public JSClipboard(WebView webView) {
		this.webView = webView;
		// Both fields hold the same clipboard service; the older text interface serves the
		// JavaScript methods and the newer one serves the change listener.
		this.oldCm = ((ClipboardManager) webView.getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE));
		
		this.cm = ((android.content.ClipboardManager) webView.getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE));
		
		final android.content.ClipboardManager.OnPrimaryClipChangedListener listener = new android.content.ClipboardManager.OnPrimaryClipChangedListener() {

			@Override
			public void onPrimaryClipChanged() {
		         WebViewHelper.fireEvent("clipboardChanged", "{}", webView);				
			}
		};
		// The system clipboard holds the listener only while the web view is in a window.
		webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) { cm.addPrimaryClipChangedListener(listener); }
			public void onViewDetachedFromWindow(View v) { cm.removePrimaryClipChangedListener(listener); }
		});
		// The attach callback fires only on later attaches, so a view that is already in a window
		// registers here.
		if (webView.isAttachedToWindow()) cm.addPrimaryClipChangedListener(listener);
	}

	@JavascriptInterface
	public String getText() {
		try {
			return oldCm.getText().toString();
		} catch (Throwable t) {
			return null;
		}
	}
	
	@JavascriptInterface
	public boolean hasText() {
		try {
			return oldCm.hasText();
		} catch (Throwable t) {
			return false;
		}
	}	

	@JavascriptInterface
	public void setText(String text) {
		try {
			oldCm.setText(text);
		} catch (Throwable t) {
		}
	}

}
