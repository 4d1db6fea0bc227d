/*
 * Lets each child of an intent filter add its own part to the IntentFilter being built.
 */
package com.norteren.app.intent.filter;

import android.content.IntentFilter;

/**
 * One child of an intent filter (action, category, data). Filter builds a runtime IntentFilter
 * by letting each element add itself, in list order.
 */
public interface Element {
	void addSelf(IntentFilter filter);
}
