package com.dalrivex.easyrecharge;

import com.norteren.ab.easy.AppWidgetReceiver;

/**
 * Hosts the app's node of the same name; all behavior is inherited from AppWidgetReceiver.
 */
public class TheWidget extends AppWidgetReceiver {}
