/*
 * Lets JavaScript read and write strings in the app's private SharedPreferences files, with the
 * file named on every call.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JSSharedPreferences {

    private Context context;
    private WebView webView;

    public JSSharedPreferences(WebView webView) {
        this.webView = webView;
        this.context = webView.getContext();
    }

    @JavascriptInterface
    public String getString(String preferenceName, String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    @JavascriptInterface
    public void putString(String preferenceName, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit().putString(key, value);
        // commit writes synchronously, so the value is stored by the time putString returns.
        editor.commit();
    }

}
