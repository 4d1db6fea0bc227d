package com.norteren.ab.easy;

/**
 * Kept in a view's _backButtonHandler_ tag; EasyActivity asks it first when the back key is pressed.
 */
public interface BackButtonHandler {
	/** 0 - handled, 1 - default handling, 2 - default handling scheduled */
	int onBackPressed();
}
