/*
 * A swipe-to-refresh container that, when pulled, reloads every AdvancedWebView among its direct
 * children and hides the spinner once a reload finishes.
 */
package com.norteren.support4;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.norteren.ab.AdvancedWebView;
import com.norteren.ab.WVClient;

public class SwipeRefreshReload extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public SwipeRefreshReload(Context context) {
        super(context);
        init();
    }

    public SwipeRefreshReload(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                int i = 0;
                for(int n=getChildCount(); i<n; ++i) {
                    View child = getChildAt(i);
                    if(child instanceof AdvancedWebView) {
                        AdvancedWebView wv = (AdvancedWebView) child;
                        // Each listener removes itself on its first finished load, so later
                        // navigations in the same view no longer touch the spinner. With several
                        // web views, the first one to finish hides the spinner.
                        wv.addPageListener( new WVClient.OnPageChangeListener() {

                            @Override
                            public void onPageLoadFinished(WebView webView, String url) {
                                wv.removePageListener(this);
                                setRefreshing(false);
                            }

                            @Override
                            public void onPageLoadStarted(WebView webView, String url) {
                            }
                        });
                        // The listener is added before reload so that a very fast finish is not
                        // missed.
                        wv.reload();
                    }
                }
            }
        });
    }

}
