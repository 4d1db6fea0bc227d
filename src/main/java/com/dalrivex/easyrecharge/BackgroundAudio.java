package com.dalrivex.easyrecharge;

import com.norteren.ab.easy.EasyService;

/**
 * Hosts the AudioService node named BackgroundAudio.
 */
public class BackgroundAudio extends EasyService {
}
