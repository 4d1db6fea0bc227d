/*
 * Builds the PagerAdapter that a ViewPager node uses. The `data` action supplies the page items,
 * evaluated once and cached. Each page view is built by the `layout` action and then optionally
 * filled in by `populate`. Each page runs its actions in a fresh scope that exposes the item, its
 * position and, if the pager holds a TabLayout as its first child, the matching tab. Titles come
 * from `tabTitle`, or from the position when no title action is set.
 */
package com.norteren.app.view_pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

import java.util.Collection;

public class Adapter extends AppObject {

    /**
     * These are the actions behind the adapter: `data` yields the item list, `layout` must yield a
     * View for one item, `populate` (optional) runs after that view is attached, and `tabTitle`
     * (optional) yields each page title.
     */
    private Action layout, tabTitle, data, populate;

    public PagerAdapter create(ViewPager viewPager, com.norteren.app.ViewPager node) {
        return new TheAdapter(viewPager);
    }

    private class TheAdapter extends PagerAdapter {

        /**
         * This is set only when the pager's first child is a TabLayout. Otherwise it stays null,
         * and every page gets a null `tab`.
         */
        TabLayout tabs;
        // Evaluated lazily from the 'data' field on first use
        Object[] dataArray;

        TheAdapter(ViewPager viewPager) {
            if (viewPager.getChildCount() != 0) {
                View firstChild = viewPager.getChildAt(0);
                if (firstChild instanceof TabLayout)
                    tabs = (TabLayout)firstChild;
            }
        }

        /**
         * Runs `data` on the first call only; later calls return at once, so the item list is
         * fixed for the adapter's lifetime. The label only names the boxed execution. A Collection
         * is converted to an array, null becomes an empty array (count 0), and any other non-array
         * type raises AppError.
         */
        void evalData(String label) {
            if (dataArray != null) return;

            Scope scope = makeNewScope();
            Object dataObject;

            executeBoxed("ViewPagerAdapter." + label, data, scope);
            dataObject = scope.result();

            if (dataObject instanceof Collection) {
                dataObject = ((Collection) dataObject).toArray();
            }

            if (dataObject instanceof Object[]) {
                dataArray = (Object[])dataObject;
            } else if (dataObject == null) {
                dataArray = new Object[0];
            } else
                throw new AppError ("Wrong data type: " + dataObject.getClass().getName());
        }

        @Override
        public int getCount() {
            evalData("getCount");
            return dataArray.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            evalData("instantiateItem");
            // A position beyond the cached items yields null instead of a view. The tab lookup is
            // also bounds-checked, so a pager with fewer tabs than items gets a null `tab` for the
            // extra pages.
            if (position < dataArray.length) {
                TabLayout.Tab tab = null;
                if (tabs != null && position < tabs.getTabCount())
                    tab = tabs.getTabAt(position);
                Object dataItem = dataArray[position];
                Scope scope2 = makeNewScope();
                // The item is stored under both the AdapterData key and "data", so AdapterData
                // actions and scripts using `data` read the same value.
                scope2.put(AdapterData.DATA, dataItem);
                scope2.put("data", dataItem);
                scope2.put("pos", position);
                scope2.put("tab", tab);
                executeBoxed("layout", layout, scope2);
                if (!(scope2.result() instanceof View))
                    throw new AppError("The layout field must evaluate to 'View'," +
                            " got " + typeOf(scope2.result()));
                View view = (View) scope2.result();
                // `view` is added to the scope and to the container before `populate` runs, so
                // populate works on an attached view that it can reach by name.
                scope2.put("view", view);
                container.addView(view);
                if (populate != null)
                    executeBoxed("ViewPagerAdapter.populate pos=" + position,
                            populate, scope2);
                // The view itself is returned as the page key, which is why isViewFromObject
                // compares by equality and destroyItem casts the key back to View.
                return view;
            } else
                return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            evalData("getPageTitle");
            // Without a title action, the position is the title, so position 2 gives "2".
            if (tabTitle == null) {
                return "" + position;
            } else {
                Scope scope2 = makeNewScope();
                Object dataItem = dataArray[position];
                scope2.put(AdapterData.DATA, dataItem);
                scope2.put("data", dataItem);
                scope2.put("pos", position);
                executeBoxed("ViewPagerAdapter.getPageTitle pos="
                                + position, tabTitle, scope2);
                return "" + scope2.result();
            }
        }
    }
}
