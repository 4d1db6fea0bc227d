/*
 * A RelativeLayout node that ties a WebView child to optional siblings. These are a progress bar
 * driven by page loading, a SwipeRefreshLayout whose pull gesture waits until the page is scrolled
 * to the top, and an error layout. The error layout is inflated over the WebView when the client
 * reports a load error. The WebView child must exist and must be found by its view id after the
 * children are set up.
 */
package com.norteren.app.web_view;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.norteren.ab.easy.BackButtonHandler;
import com.norteren.ab.easy.EasyWebViewClient;
import com.norteren.ab.easy.Scope;
import com.norteren.ab.easy.WebViewErrorListener;
import com.norteren.app.LayoutSource;
import com.norteren.app.ProgressBar;
import com.norteren.app.RelativeLayout;
import com.norteren.app.SwipeRefreshLayout;
import com.norteren.app.WebView;
import com.norteren.easy.R;

public class Decor extends RelativeLayout {

    private ProgressBar progressBar;
    private LayoutSource errorView;
    private WebView webView;
    private SwipeRefreshLayout refresh;

    @Override
    public void setupView(View view, Scope scope) {
        super.setupView(view, scope);
        // The progress bar is linked through its view id on the WebView node. This happens in
        // setupView, before the children exist as views.
        if (progressBar != null) {
            Log.i("Decor", "setting progress bar: "
                    + " nodeId=" + progressBar.getNodeId()
                    + ", viewId=" + progressBar.getViewId());
            webView.setLoadProgressBar(progressBar.getIntViewId());
        } else
            Log.i("Decor", "No progressBar");
    }

    @Override
    public void afterChildrenSetup(ViewGroup parent, Scope scope) {
        super.afterChildrenSetup(parent, scope);
        // The WebView is required here. The lookups below use the ids of child nodes, so they can
        // only succeed after the children have been set up.
        if (webView == null)
            throw new AppError("webView field is null");
        final android.webkit.WebView wv =
                (android.webkit.WebView) parent.findViewById(webView.getIntViewId());
        if (debug()) debug("WebView: " + wv);
        if (wv == null)
            throw new AppError("Cannot find the WebView");
        if (refresh != null) {
            final androidx.swiperefreshlayout.widget.SwipeRefreshLayout theRefresh =
                    (androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                    parent.findViewById(refresh.getIntViewId());
            // The refresh layout is tagged on the WebView for later use. The callback blocks the
            // pull-to-refresh gesture while the page can still scroll up, so refresh starts only
            // from the top of the page.
            wv.setTag(R.id._refresh_, theRefresh);
            theRefresh.setOnChildScrollUpCallback
                    (new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnChildScrollUpCallback() {
                        @Override
                        public boolean canChildScrollUp(
                                androidx.swiperefreshlayout.widget.SwipeRefreshLayout parent, View child) {
                            return wv.canScrollVertically(-1);
                        }
                    });
        }

        if (errorView != null) {
            if (debug()) debug("Setting up the error handler");
            // Only an EasyWebViewClient accepts an error listener. With any other client, the
            // error view is never shown.
            android.webkit.WebViewClient c = WebView.getWebViewClient(wv);
            if (c instanceof EasyWebViewClient) {
                ((EasyWebViewClient)c).setErrorListener(
                        new WebViewErrorListener() {
                    @Override
                    public void onWebViewError(int code, String url,
                                                      String description) {
                        if (debug()) debug("WebView error"
                                + ", code=" + code
                                + ", url=" + url
                                + ", description=" + description);
                        // Clear the page body, waiting until it exists
                        String javascript =
                                        "function _c() { " +
                                        "if (document.body) document.body.innerText = \"\";" +
                                        "else setTimeout(_c, 10);};" +
                                        "_c();";
                        wv.evaluateJavascript(javascript, null);
                        Scope scope = makeNewScope();
                        // A new error view is inflated for each reported error and tagged on the
                        // WebView, so it can later be found and removed.
                        View errView = easy.inflateView(errorView, scope);
                        wv.setTag(R.id._errorView_, errView);
                        // Pressing Back while the error view is shown removes it, and the 1
                        // returned reports the press as handled.
                        errView.setTag(R.id._backButtonHandler_,
                                new BackButtonHandler() {
                            @Override
                            public int onBackPressed() {
                                WebView.removeErrorView(wv);
                                return 1;
                            }
                        });
                        // The error view is added to the WebView's own parent with match-parent
                        // size, so it covers the WebView's area.
                        errView.setLayoutParams(
                                new android.widget.RelativeLayout.LayoutParams(
                                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                        android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                        );
                        ((ViewGroup) wv.getParent()).addView(errView);
                        if (debug()) debug("Error view added");

                        // The failing WebView's id and the error code, URL and description are
                        // stored on the error view, where its layout can read them.
                        com.norteren.app.View
                                .setMapValue(errView, "webView.error.webView",
                                        webView.getViewId());
                        com.norteren.app.View
                                .setMapValue(errView, "webView.error.code",
                                        code);
                        com.norteren.app.View
                                .setMapValue(errView, "webView.error.url",
                                        url);
                        com.norteren.app.View
                                .setMapValue(errView, "webView.error.description",
                                        description);
                    }
                });
                if (debug()) debug("The error handling setup is complete");
            } else {
                if (debug()) debug("WebViewClient type: " + typeOf(c));
                if (debug()) debug("The WebViewClient is" +
                        " not an instance of EasyWebViewClient, so no error handling.");
            }
        }
    }
}
