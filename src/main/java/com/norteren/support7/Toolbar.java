/*
 * An AppCompat Toolbar that, when attached to an AppCompatActivity, installs itself as the support
 * action bar if none is set yet. It then searches the activity's content view for a DrawerLayout
 * and, if one is found, links it to this toolbar with an ActionBarDrawerToggle so the navigation
 * icon reflects and controls the drawer.
 */
package com.norteren.support7;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norteren.ab.Utils;

public class Toolbar extends androidx.appcompat.widget.Toolbar {
    public Toolbar(Context context) {
        super(context);
        init(context, null);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Activity activity = Utils.toActivity(getContext());
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity a = (AppCompatActivity)activity;
            // An action bar that is already set is left in place. This toolbar still gets drawer
            // wiring below.
            if (a.getSupportActionBar() == null)
                a.setSupportActionBar(this);
            // Searches depth-first from the content root and uses the first DrawerLayout found.
            DrawerLayout dl = (DrawerLayout) findViewByClass(activity.findViewById(android.R.id.content), DrawerLayout.class);
            if (dl != null) {
                // The two zeros are the open and close accessibility description resources, which
                // are left unset here.
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, dl, this, 0, 0);
                // setDrawerListener replaces any listener the drawer already had. syncState then
                // sets the navigation icon to match the drawer's current open or closed state.
                dl.setDrawerListener(toggle);
                toggle.syncState();
            }
        }
    }

    private void init(Context context, AttributeSet attrs) {
    }

    /**
     * Depth-first, pre-order search that checks the view itself before its children. It returns
     * the first view whose class is viewClass or a subclass, or null if none matches.
     */
    private View findViewByClass(View view, Class viewClass) {
        if (viewClass.isAssignableFrom(view.getClass()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, n = vg.getChildCount(); i < n; ++i) {
                View vChild = findViewByClass(vg.getChildAt(i), viewClass);
                if (vChild != null)
                    return vChild;
            }
        }
        return null;
    }
}
