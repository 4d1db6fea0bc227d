package com.dalrivex.easyrecharge;

/**
 * The app's asset file provider; its authority is this class's name.
 */
public class AssetFileProvider extends com.norteren.ab.AssetFileProvider {}
