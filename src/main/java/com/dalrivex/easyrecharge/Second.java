package com.dalrivex.easyrecharge;

import com.norteren.ab.easy.EasyActivity;

/**
 * Hosts the app's node of the same name; all behavior is inherited from EasyActivity.
 */
public class Second extends EasyActivity {}
