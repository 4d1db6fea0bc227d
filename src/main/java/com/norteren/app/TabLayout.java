package com.norteren.app;

/**
 * Node of a com.google.android.material.tabs.TabLayout. A TabLayout that is the first child of a ViewPager is linked to the pager when the pager is set up.
 */
public class TabLayout extends FrameLayout {
}
