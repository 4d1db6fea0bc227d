package com.dalrivex.easyrecharge;

import com.norteren.ab.easy.EasyReceiver;

/**
 * Hosts the app's node of the same name; all behavior is inherited from EasyReceiver.
 */
public class TheReceiver extends EasyReceiver {}
