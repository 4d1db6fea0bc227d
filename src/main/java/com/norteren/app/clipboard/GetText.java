/*
 * Reads the system clipboard's text through the Context's ClipboardManager and stores it as the
 * scope result, which is also returned.
 */
package com.norteren.app.clipboard;

import android.content.ClipboardManager;
import android.content.Context;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class GetText extends AppObject implements Action {

	public Object execute(Scope s) {
		ClipboardManager c = (ClipboardManager) easy.context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		s.putResult(c.getText());
		return s.result();
	}

}
