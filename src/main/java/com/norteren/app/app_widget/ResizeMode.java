package com.norteren.app.app_widget;

import com.norteren.app.Choice;

/**
 * How a widget may be resized: the value of the resizeMode attribute of the appwidget-provider
 * XML ("none", "horizontal", "vertical", "horizontal|vertical"). Build-time data; nothing reads it
 * at run time.
 */
public class ResizeMode extends Choice {
}
