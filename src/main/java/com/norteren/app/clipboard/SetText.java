/*
 * Copies an evaluated string onto the system clipboard and returns the scope result unchanged.
 */
package com.norteren.app.clipboard;

import android.content.ClipboardManager;
import android.content.Context;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class SetText extends AppObject implements Action {
	private Action text;
	public SetText() {}

	/**
	 * The suppression covers ClipboardManager.setText(CharSequence), which Android deprecates in
	 * favour of ClipData.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Object execute(Scope s) {
		String t = evalToString(text, null, s);
		// A null string leaves the clipboard as it was rather than clearing it.
		if (t != null) {
			ClipboardManager c = (ClipboardManager) easy.context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			c.setText(t);
		}
		return s.result();
	}

}
