package com.norteren.ab;

import android.content.Context;
import android.os.Vibrator;
import android.os.VibrationEffect;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;

/**
 * Page access to the device vibrator (exposed as _JSVibrator_). Needs the VIBRATE permission;
 * without it, or on a device without a vibrator, the calls only log.
 */
public class JSVibrator {

    private final WebView webView;

    public JSVibrator(WebView webView) {
        this.webView = webView;
    }

    private Vibrator getVibrator() {
        return (Vibrator) webView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @JavascriptInterface
    public boolean hasVibrator() {
        Vibrator vibrator = getVibrator();
        return vibrator != null && vibrator.hasVibrator();
    }

    /** Vibrates for the given number of milliseconds. */
    @JavascriptInterface
    public void vibrate(long milliseconds) {
        Vibrator vibrator = getVibrator();
        if (vibrator == null || milliseconds <= 0) return;
        try {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (RuntimeException e) {
            Log.e("JSVibrator", "vibrate failed", e);
        }
    }

    /**
     * Vibrates with a pattern given as a JSON array of alternating off/on durations in
     * milliseconds (as Vibrator.vibrate(long[], int)); repeat is the index to repeat from, or -1.
     */
    @JavascriptInterface
    public void vibratePattern(String pattern, int repeat) {
        Vibrator vibrator = getVibrator();
        if (vibrator == null) return;
        try {
            JSONArray arr = new JSONArray(pattern);
            long[] timings = new long[arr.length()];
            for (int i = 0; i < timings.length; i++)
                timings[i] = arr.getLong(i);
            if (timings.length == 0) return;
            if (repeat >= timings.length) repeat = -1;
            vibrator.vibrate(VibrationEffect.createWaveform(timings, repeat));
        } catch (Exception e) {
            Log.e("JSVibrator", "vibratePattern failed", e);
        }
    }

    @JavascriptInterface
    public void cancel() {
        Vibrator vibrator = getVibrator();
        if (vibrator == null) return;
        try {
            vibrator.cancel();
        } catch (RuntimeException e) {
            Log.e("JSVibrator", "cancel failed", e);
        }
    }
}
