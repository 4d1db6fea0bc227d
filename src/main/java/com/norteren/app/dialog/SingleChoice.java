/*
 * Builds a plain item list for a dialog; a tap runs onItemClick in a fresh scope holding which,
 * item, items and the owning Dialog.
 */
package com.norteren.app.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Dialog;

public class SingleChoice extends Choice {

	public SingleChoice() {
	}

	@Override
	public void create(final Dialog dialog, AlertDialog.Builder builder) {
		Scope s = makeNewScope();
		final String[] theItems = getItems(s);
		
		// The items are kept on the Dialog so that a Button listener can read them later through
		// getItems.
		dialog.setItems(theItems);
		builder.setItems(theItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Scope s = makeNewScope();
				s.put("which", which);
				s.put("item", theItems[which]);
				s.put("items", theItems);
				s.put("dialog", dialog);
				runOnItemClick("onItemClick", s);
			}
		});
	}

}
