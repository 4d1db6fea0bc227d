package com.norteren.app.material;

/**
 * Node of a com.google.android.material.bottomnavigation.BottomNavigationView.
 */
public class BottomNavigationView extends NavigationBarView {
}
