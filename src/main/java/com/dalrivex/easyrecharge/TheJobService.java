package com.dalrivex.easyrecharge;

import com.norteren.ab.easy.EasyJobService;

/**
 * Hosts the app's node of the same name; all behavior is inherited from EasyJobService.
 */
public class TheJobService extends EasyJobService {}
