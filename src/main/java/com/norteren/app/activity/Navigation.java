package com.norteren.app.activity;

/**
 * Marks a node that can serve as an activity's navigation (drawer, navigation bar).
 */
public interface Navigation {
}
