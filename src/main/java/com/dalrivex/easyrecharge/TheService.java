package com.dalrivex.easyrecharge;

import com.norteren.ab.easy.EasyService;

/**
 * Hosts the app's node of the same name; all behavior is inherited from EasyService.
 */
public class TheService extends EasyService {}
