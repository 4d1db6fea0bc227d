/*
 * Lets page JavaScript drive ViewPagers in the hosting activity's layout, each found by its
 * resource id name. Every call posts its work to the UI thread, because JavaScript bridge calls
 * arrive on another thread. Results go back as WebView events rather than as return values.
 * setData installs an adapter whose pages are AdvancedWebViews, each loading a URL from a JSON
 * list, and wires up page-selection events and an optional TabLayout. Lookup and parse failures
 * are kept in one error string that JavaScript reads with getErrMsg.
 */
package com.norteren.support4;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norteren.ab.AdvancedWebView;
import com.norteren.ab.Utils;
import com.norteren.ab.WebViewHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSViewPager {

    private WebView webView;

    public JSViewPager(WebView v) {
        webView = v;
    }

    /**
     * Holds the last error from a lookup or from a data parse. It is shared by all calls and is
     * only cleared through getErrMsg(true), so it may describe an earlier call.
     */
    private String errmsg;

    @JavascriptInterface
    public String getErrMsg(boolean and_clear) {
        String temp = errmsg;
        if(and_clear) {
            errmsg = null;
        }
        return temp;
    }

    private ViewPager findViewPager(final String vpId) {
        // vpId is an id name from the app's own resources, such as "pager". getIdentifier returns
        // 0 for an unknown name, and that case is recorded as the error. A valid id that is absent
        // from the current layout returns null without any message.
        Activity activity = Utils.toActivity(webView.getContext());
        int id = activity.getResources().getIdentifier(vpId, "id", activity.getPackageName());
        if(id==0) {
            errmsg = "Identifier '"+vpId+"' not found";
            return null;
        }
        return activity.findViewById(id);
    }

    @JavascriptInterface
    public void getCurrentItem(final String vpId) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                ViewPager vp = findViewPager(vpId);
                if(vp!=null) {
                    int item = vp.getCurrentItem();
                    JSONObject json = new JSONObject();
                    try {
                        json.put("id", vpId);
                        json.put("position", item);
                    } catch(JSONException e) {
                    }
                    WebViewHelper.fireEventNow("ViewPager.CurrentItem", json.toString(), webView);
                }
            }
        });
    }

    @JavascriptInterface
    public void setCurrentItem(final String vpId, final int item, final boolean smooth) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                ViewPager vp = findViewPager(vpId);
                if(vp!=null) {
                    vp.setCurrentItem(item, smooth);
                }
            }
        });
    }

    @JavascriptInterface
    public void setOffscreenPageLimit(final String vpId, final int limit) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                ViewPager vp = findViewPager(vpId);
                if(vp!=null) {
                    vp.setOffscreenPageLimit(limit);
                }
            }
        });
    }

    @JavascriptInterface
    public void setPageIcon(final String vpId, final int position, final String iconName) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The TabLayout, if there is one, is expected to be the pager's first child. The
                // icon name is resolved as a drawable in this package.
                ViewPager vp = findViewPager(vpId);
                if(vp==null) return;
                if(vp.getChildCount()==0) return;
                View child = vp.getChildAt(0);
                if(child instanceof  TabLayout) {
                    TabLayout tabLayout = (TabLayout) child;
                    if(position<tabLayout.getTabCount()) {
                        String pkg = vp.getContext().getPackageName();
                        int iconId = vp.getContext().getResources().getIdentifier(iconName, "drawable", pkg);
                        tabLayout.getTabAt(position).setIcon(iconId);
                    }
                }

            }
        });
    }

    @JavascriptInterface
    public void setPageTitle(final String vpId, final int position, final String title) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                ViewPager vp = findViewPager(vpId);
                if(vp==null) return;
                Adapter adapter =(Adapter) vp.getAdapter();
                if(adapter==null) return;
                // The adapter's title is updated as well as the tab's text. A later
                // setupWithViewPager or data refresh rebuilds the tabs from getPageTitle, so this
                // keeps the new title. Out-of-range positions are ignored.
                if(position<0 || position>= adapter.items.size()) return;
                adapter.items.get(position).title = title;
                if(vp.getChildCount()==0) return;
                View child = vp.getChildAt(0);
                if(child instanceof  TabLayout) {
                    TabLayout tabLayout = (TabLayout) child;
                    if(position<tabLayout.getTabCount()) {
                        TabLayout.Tab tab = tabLayout.getTabAt(position);
                        tab.setText(title);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void setData(final String vpId, final String data) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                ViewPager vp = findViewPager(vpId);
                if(vp!=null) {
                    // The limit is fixed at 4, so up to four pages on each side of the current one
                    // stay alive and their web views are not recreated on every swipe.
                    vp.setOffscreenPageLimit(4);
                    // An existing adapter is reused and refilled; a new adapter is made only for a
                    // pager that has none.
                    Adapter adapter = (Adapter) vp.getAdapter();
                    if(adapter==null) {
                        adapter = new Adapter();
                        vp.setAdapter(adapter);
                    }
                    adapter.setData(data);
                    // Clearing first stops repeated setData calls from stacking listeners that
                    // would fire duplicate events. It also removes the TabLayout's own listener,
                    // which setupWithViewPager below adds back.
                    vp.clearOnPageChangeListeners();
                    vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("id", vpId);
                                json.put("position", position);
                            } catch(JSONException e) {
                            }
                            // Fires on each page change, including changes made through
                            // setCurrentItem, with the same JSON shape that getCurrentItem sends.
                            WebViewHelper.fireEventNow("ViewPager.OnPageSelected", json.toString(), webView);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                    if(vp.getChildCount()!=0) {
                        View child = vp.getChildAt(0);
                        if(child instanceof  TabLayout) {
                            ((TabLayout) child).setupWithViewPager(vp, true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds the page list for one pager. Each page is a new AdvancedWebView whose id is 1000 plus
     * its position. That id, boxed as an Integer, is the key object the ViewPager hands back to
     * isViewFromObject and destroyItem.
     */
    private class Adapter extends PagerAdapter {

        /**
         * Describes one page: the URL to load, the argument string passed to its web view, and the
         * tab title.
         */
        private class Info {
            String url;
            String args;
            String title;
        }

        private final ArrayList<Info> items;

        /**
         * Accepts a JSON array whose elements are either URL strings or objects with a url and an
         * optional arg and title. For example, ["a.html",{"url":"b.html","title":"B"}] gives two
         * pages with titles "" and "B". If the array itself does not parse, the old items stay. If
         * an object lacks a url, the loop stops with the items read so far. Other element types
         * are skipped. In every case the pager is notified.
         */
        void setData(String data) {
            try {
                JSONArray json = new JSONArray(data);
                items.clear();
                for(int i=0, n= json.length(); i<n; i++) {
                    Object o = json.get(i);
                    if(o instanceof String) {
                        Info info = new Info();
                        info.url = o.toString();
                        info.args = "";
                        info.title = "";
                        items.add(info);
                    } else
                    if(o instanceof JSONObject) {
                        JSONObject item = (JSONObject)o;
                        Info info = new Info();
                        info.url = item.getString("url");
                        info.args = item.optString("arg", "");
                        info.title = item.optString("title", "");
                        items.add(info);
                    }
                }
            }
            catch(JSONException e) {
                errmsg = e.toString();
            }
            notifyDataSetChanged();
            Log.i("JSViewPager", "setData, size="+ items.size());
        }

        public Adapter(){
            super();
            items = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and recreate all
            // live pages, so a new list reloads every web view.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view instanceof AdvancedWebView && o instanceof Integer
                    && ((Integer)o).intValue()==view.getId();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Info info = items.get(position);
            AdvancedWebView wv = new AdvancedWebView(container.getContext());
            // Position 2 gets id 1002. destroyItem searches the container for this same id, so the
            // 1000 offset must match in both places.
            int id = 1000 + position;
            wv.setId(id);
            wv.setArgument(info.args);
            wv.setConsoleId("Page" + position);
            wv.setStartURL(info.url);
            container.addView(wv);
            Log.i("JSViewPager", "instantiate, pos=" + position);
            return id;//returned object argument in other callbacks
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            int i=0;
            // Scans the container for the web view whose id is 1000 plus the position. If none
            // matches, i ends equal to the child count and nothing is removed.
            for(int n=container.getChildCount(); i<n; ++i) {
                View child = container.getChildAt(i);
                if(child instanceof AdvancedWebView && child.getId()==1000+position) break;
            }
            if(i<container.getChildCount()) {
                container.removeViewAt(i);
            }
        }
    }

}
