/*
 * A ViewPager with a built-in adapter whose page count is set from code. Its pages are empty
 * containers, either inflated from a layout named in the XML configuration or plain
 * RelativeLayouts, and they are filled on demand. Each created page is recorded by position and
 * handed off to be populated. That goes through a Java Listener when one is set, or otherwise as a
 * "ViewPager.populate" event to the hosting JSActivity. The configuration is a JSON object placed
 * in the android:text attribute of the pager's XML element.
 */
package com.norteren.support4;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norteren.ab.JSActivity;
import com.norteren.ab.JSActivityProvider;
import com.norteren.ab.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPagerWithAdapter extends ViewPager {
    /**
     * The layout resource id for pages. It is 0 when no layout was configured or the name was not
     * found, and pages then fall back to RelativeLayout.
     */
    int pageLayoutId;
    int offScreenLimit = 1;
    JSActivity jsa;
    Listener listener;

    private int count;

    public ViewPagerWithAdapter(Context context) {
        super(context);
        init(context, null);
    }

    public ViewPagerWithAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        Activity activity = Utils.toActivity(getContext());
        if(activity instanceof JSActivityProvider) {
            jsa = (JSActivity)((JSActivityProvider)activity).getJSActivity();
        }
        setAdapter(new Adapter());
        if(getChildCount()!=0) {
            View child = getChildAt(0);
            if(child instanceof  TabLayout) {
                ((TabLayout) child).setupWithViewPager(this, true);
            }
        }
        // For example, android:text='{"pageLayout":"page","offScreenLimit":2}' inflates
        // R.layout.page for each page and keeps two pages alive on each side. Text not starting
        // with '{' is ignored, while malformed JSON aborts construction with an Error.
        String value = attrs != null ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text") : null;
        if(value!=null && value.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(value);
                String layout = json.optString("pageLayout", null);
                if(layout!=null) {
                    pageLayoutId = getResources().getIdentifier(layout, "layout", getContext().getPackageName());
                }
                offScreenLimit = json.optInt("offScreenLimit", 1);
                setOffscreenPageLimit(offScreenLimit);
            } catch(JSONException e) {
                throw new Error(e);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The page count starts at 0, so nothing is shown until this is called. Setting an unchanged
     * value skips the refresh.
     */
    public void setCount(int count) {
        if(this.count!=count) {
            this.count = count;
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Maps each live page to its position. instantiateItem fills it and destroyItem empties it, so
     * getPageAt returns null for a page not currently created.
     */
    private HashMap<Integer, View> pages = new HashMap<>();

    public View getPageAt(int position) {
        return pages.get(position);
    }

    private void requestPopulate(View page, int position) {
        // A Java listener takes precedence over the JavaScript event. With neither one set, pages
        // stay empty.
        if(listener!=null) {
            listener.populate(page, position);
        } else
        if(jsa!=null) {
            try {
                JSONObject obj = new JSONObject();
                int id = getId();
                // Ids at or above 0x7f000000 are reported by their resource name, such as
                // "pkg:id/pager". Other ids are reported as the decimal number, such as "-1" for a
                // view without an id.
                String name = id>=0x7f000000 ? getResources().getResourceName(id) : null;
                obj.put("pager", name==null? (""+id) : name );
                obj.put("pos", position);
                jsa.fireEvent("ViewPager.populate", obj.toString());
            } catch(JSONException e) {
            }
        }
    }

    private class Adapter extends PagerAdapter {

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view==o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page;
            if(pageLayoutId>0) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                page = inflater.inflate(pageLayoutId, null);
            } else {
                page = new RelativeLayout(getContext());
            }
            page.setTag(Integer.valueOf(position));
            container.addView(page);
            pages.put(position, page);
            requestPopulate(page, position);
            return page;//returned object will be used in other callbacks
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            int n=container.getChildCount();
            // The map entry is removed only if it still holds this page, so a newer page already
            // stored at the same position is kept.
            if(pages.get(position)==object) {
                pages.remove(position);
            }
            for(int i=0; i<n; ++i) {
                View child = container.getChildAt(i);
                if(child==object) {
                    container.removeViewAt(i);
                    break;
                }
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return " ";
        }
    }

    public interface Listener {
        void populate(View view, int pos);
    }

}
