package com.norteren.app.activity;

/**
 * Marks the node kinds an Activity's features list may hold.
 */
public interface ActivityFeature {
}
