/*
 * An activity that inherits everything from EasyActivity and adds nothing.
 */
package com.dalrivex.easyrecharge;

import com.norteren.ab.easy.EasyActivity;

public class Main extends EasyActivity {}
