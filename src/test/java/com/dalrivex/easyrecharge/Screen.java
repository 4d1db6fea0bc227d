package com.dalrivex.easyrecharge;

import com.norteren.ab.easy.EasyActivity;

/**
 * A second activity of a test app, hosted like Main. Its node is the Activity feature "Screen";
 * with no _gen_activity_screen layout, the node's contentView is the activity layout.
 */
public class Screen extends EasyActivity {}
