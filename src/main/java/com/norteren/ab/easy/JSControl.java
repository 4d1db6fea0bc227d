/*
 * Exposes methods that let page JavaScript run strings, fire events and send feedback through an
 * Easy instance. Easy is either given through setup or found lazily from the WebView's context
 * when that resolves to an EasyActivity, and it is then kept in the field for later calls.
 */
package com.norteren.ab.easy;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norteren.app.Feedback;

// Provides support for JS running in a web page
public class JSControl {
    private Easy easy;
    private WebView webView;

    public JSControl(WebView webView) {
        this.webView = webView;
    }


    public void setup(Easy easy) {
        this.easy = easy;
    }

    /**
     * Does nothing once easy is set. Leaves easy null, logging the context class, when the context
     * does not resolve to an EasyActivity.
     */
    private void obtainEasy() {
        if (easy == null) {
            Activity activity = com.norteren.ab.Utils.toActivity(webView.getContext());

            if (activity instanceof EasyActivity) {
                easy = ((EasyActivity) activity).getEasy();
                Log.i("JSControl", "easy set to " + easy);
            } else {
                Log.i("JSControl", "activity=" + activity +
                        ", context class=" + webView.getContext().getClass());
            }
        }
    }

    // Executes the given string on the main thread.
    @JavascriptInterface
    public void execute(String str) {
        try {
            if (easy == null) {
                obtainEasy();
            }
            // Any failure is logged and then rethrown from this bridge call.
            easy.executeOnMainThread(str);
        } catch (Throwable e) {
            Log.e("JSControl", "execute", e);
            throw e;
        }
    }

    // fires an event.
    @JavascriptInterface
    public void dispatchEvent(final String name, final String detail) {
        // JavascriptInterface calls arrive on a WebView background thread, so the event is posted
        // to the view's UI thread before Easy is touched.
        webView.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (easy == null) {
                        obtainEasy();
                    }
                    // Outside an EasyActivity there is no easy to hear the event.
                    if (easy != null)
                        easy.dispatchEvent(name, detail);
                } catch (Throwable e) {
                    Log.e("JSControl", "execute", e);
                    throw e;
                }
            }
        });
    }

    @JavascriptInterface
    public void feedback(String str) {
        try {
            if (easy == null) {
                obtainEasy();
            }
            // easy can still be null here if no EasyActivity was found.
            Feedback.sendHome(str, easy, false);
        } catch (Throwable e) {
            Log.e("JSControl", "feedback", e);
            throw e;
        }
    }
}
