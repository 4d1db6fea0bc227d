package com.dalrivex.easyrecharge;

import com.norteren.ab.easy.EasyActivity;

/**
 * Hosts the app's node of the same name, in a theme without a window action bar, so that its own
 * content view can hold a toolbar, a drawer and lists; all behavior is inherited from EasyActivity.
 */
public class Screen extends EasyActivity {}
