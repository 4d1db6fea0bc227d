package com.norteren.ab;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Lets the owner of an AdvancedWebView supply its own InputConnection for the soft keyboard.
 */
public interface InputConnectionCreator {
	InputConnection createInputConnection(EditorInfo outAttrs);
}
