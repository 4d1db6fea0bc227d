/*
 * A single hook that lets a layout part configure RemoteViews, given the scope to run in and a
 * state for registering clean-up.
 */
package com.norteren.ab.easy;

import android.widget.RemoteViews;

/**
 * A layout part that can be set up inside RemoteViews (notifications, app widgets), for example
 * by installing click PendingIntents. The state collects the clean-up of what it registers.
 */
public interface RemoteRevivable {
	void setupRemoteView(RemoteViews remoteViews, Scope scope, State state);
}
