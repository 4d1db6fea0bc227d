/*
 * Collects the device log by running logcat and returns it as text to JavaScript, optionally
 * keeping only lines that contain this process's id.
 */
package com.norteren.ab;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class JSLog {
    /**
     * The process id is captured once as a string when the class loads; filtering is a plain
     * substring test against each line.
     */
    private static final String processId = Integer.toString(android.os.Process.myPid());
    private WebView webView;

    public JSLog(WebView w) {
        webView = w;
    }

    @JavascriptInterface
    public String read(boolean app) {
        return getLog(app).toString();
    }

    public static StringBuilder getLog(boolean app) {
        Process process = null;
        BufferedReader reader = null;
        StringBuilder messages = new StringBuilder();
        try {
            // The -d option dumps the current buffer and exits, so the read loop reaches end of
            // stream. The threadtime format puts the pid on each line, which the app filter relies
            // on.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!app || line.contains(processId)) {
                    messages.append(line).append("\n");
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.e("JSLog", "getLog failed", e);
        }
        return messages;
    }

}
