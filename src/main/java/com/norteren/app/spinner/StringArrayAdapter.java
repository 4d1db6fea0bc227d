/*
 * Supplies spinner adapters whose items are strings converted from a Rhino NativeArray, a Java
 * object array or a Collection. create evaluates the data once and wraps the converted strings in
 * TheAdapter. SetData later calls update on that adapter to swap in new data and refresh the
 * spinner. Each row inflates the configured layout and writes its string into the first TextView
 * found.
 */
package com.norteren.app.spinner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.LayoutSource;

import java.util.Collection;

import org.mozilla.javascript.NativeArray;

public class StringArrayAdapter extends Adapter {
    private LayoutSource layout;

    /**
     * The scope captured at creation is reused for every later inflation, including after updates.
     */
    private class TheAdapter extends BaseAdapter implements Updatable{
        String data[];
        Scope scope;
        TheAdapter(String data[], Scope scope) {
            this.data = data;
            this.scope = scope;
        }
        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across data updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so a new view is inflated on every call.
            View view = easy.inflateView(layout, scope);

            TextView text_view;

            if (view instanceof TextView)
                text_view = (TextView) view;
            else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int n = group.getChildCount();
                View child_view;
                TextView found_view = null;
                for (int i = 0; i < n; i++) {
                    child_view = group.getChildAt(i);
                    if (child_view instanceof TextView) {
                        found_view = (TextView) child_view;
                        break;
                    }
                }
                text_view = found_view;
            } else
                text_view = null;

            if (text_view != null)
                text_view.setText(data[position]);

            return view;
        }

        @Override
        public void update(Object array) {
            data = dataToStringArray(array);
            // Tells the spinner to requery count and views from the replaced array.
            notifyDataSetChanged();
        }
    }

    @Override
    public SpinnerAdapter create(Scope scope) {
        Object array = executeIfAction(getData(),scope);

        String data[] = dataToStringArray(array);

        return new TheAdapter(data, scope);
    }

    /**
     * Unsupported input, null included, becomes an empty array, so the spinner shows zero items
     * instead of failing.
     */
    private String[] dataToStringArray(Object value) {
        String data[];
        Object elements[];
        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray)value;
            elements = array.toArray();
        } else if (value instanceof Object[])
            elements = (Object[]) value;
        else if (value instanceof Collection)
            elements = ((Collection)value).toArray();
        else
            elements = null;

        if (elements != null) {
            int n = elements.length;
            data = new String[n];
            Object element;
            for (int i = 0; i < n; i++) {
                element = elements[i];
                // A Collection holding 1, null and "x" becomes {"1", null, "x"}. Null elements are
                // kept as null rather than turned into "null".
                data[i] = element == null ? null : element.toString();
            }
        } else
            data = new String[0];
        return data;
    }
}
