package com.norteren.app.material;

/**
 * Node of a com.google.android.material.navigationrail.NavigationRailView.
 */
public class NavigationRailView extends NavigationBarView {
}
