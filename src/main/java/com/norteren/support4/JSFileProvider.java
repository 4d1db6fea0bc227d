package com.norteren.support4;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;

public class JSFileProvider {

    private WebView webView;

    public JSFileProvider(WebView v) {
        webView = v;
    }

    @JavascriptInterface
    public String getContentUri(String path) {
        Context context = webView.getContext();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), new File(path));
        return uri.toString();
    }

    /**
     * The authority is the package name plus a dot and the given suffix. For example, the suffix
     * "share" gives "<package>.share", which must match a provider the app declares.
     */
    @JavascriptInterface
    public String getContentUriFromProvider(String path, String authority) {
        Context context = webView.getContext();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + "." + authority, new File(path));
        return uri.toString();
    }

}
