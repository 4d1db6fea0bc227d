/*
 * Shows short or long Android toasts with text from JavaScript, using the WebView's context.
 */
package com.norteren.ab;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class JSToast {

    private final WebView webView;
    
    public JSToast(WebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void show(String text) {
        Toast.makeText(webView.getContext(), text, Toast.LENGTH_SHORT).show();
    }
        
    @JavascriptInterface
    public void showLong(String text) {
        Toast.makeText(webView.getContext(), text, Toast.LENGTH_LONG).show();
    }
}
