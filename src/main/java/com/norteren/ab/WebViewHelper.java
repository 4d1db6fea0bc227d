/*
 * Dispatches named DOM CustomEvents into the page by evaluating generated JavaScript, either at
 * once or posted to the view's thread.
 */
package com.norteren.ab;

import android.webkit.WebView;

public class WebViewHelper {

    public static void evaluate(String s, WebView webView) {
        webView.evaluateJavascript(s, null);
    }

    public static void fireEventNow(String name, String parameter, WebView webView) {
        // parameter is inserted as raw JavaScript and must be a valid expression such as JSON
        // text; name sits inside single quotes as given.
        String event = "new CustomEvent('" + name + "', {detail:" + parameter + "})";
        String dispatch = "if(document.dispatchCustomEvent) document.dispatchCustomEvent(" + event
                + "); else document.dispatchEvent(" + event + ");";

        evaluate("(function(){" + dispatch + "})()", webView);
    }

    public static void fireEvent(final String name, final String parameter, final WebView webView) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                fireEventNow(name, parameter, webView);
            }
        });
    }
}
