/*
 * Describes a dialog button: its label, evaluated in a scope, and a listener that runs onClick.
 * Before onClick runs, the listener puts the dialog and the interface into the scope, and also the
 * checked state when the dialog has a checkable item list.
 */
package com.norteren.app.dialog;

import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.Dialog;
import com.norteren.app.StyleSource;

public class Button extends AppObject {
	private Action text;
	private Action onClick;
	private StyleSource style;

	public String getText(Scope s) {
		return evalToString(text, null, s);
	}
	
	public DialogInterface.OnClickListener getListener(final Scope scope,
			final Dialog dialog) {
		// With no onClick there is nothing to run, so no listener is built.
		if (onClick == null)
			return null;
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The listener writes into the scope captured at creation, so every click
				// overwrites the same variables.
				scope.put("dialog", dialog);
				scope.put("dialogInterface", dialogInterface);
				String[] items = dialog.getItems();
				// The checked values are published only when the Dialog holds items and its
				// ListView tracks checked positions.
				if (items != null && dialog.getDialog().getListView().getCheckedItemPositions() != null) {
					ListView lv = dialog.getDialog().getListView();
					SparseBooleanArray cp = lv.getCheckedItemPositions();
					// The sparse array can hold false entries for positions that were unchecked,
					// so this first pass counts only the true values to size the arrays.
					int states = cp.size();
					int checkedCount = 0;
					for (int i = 0; i < states; i++) {
						if (cp.valueAt(i))
							checkedCount++;
					}
					Object[] positions = new Object[checkedCount];
					Object[] names = new Object[checkedCount];
					int j = 0;
					// Keys come back in ascending order; for items [A,B,C] with
					// {0:true,1:true,2:false}, checkedPositions is [0,1] and checkedItems is
					// [A,B].
					for (int i = 0; i < states; i++) {
						int pos = cp.keyAt(i);
						boolean checked = cp.valueAt(i);
						if (checked) {
							positions[j] = pos;
							names[j] = items[pos];
							j++;
						}
					}
					int itemCount = items.length;
					Object[] a = new Object[itemCount];
					// Positions missing from the sparse array default to false, giving
					// checkedState [true,true,false] in that example.
					for (int i = 0; i < itemCount; i++)
						a[i] = false;
					for (int i = 0; i < states; i++) {
						int pos = cp.keyAt(i);
						boolean checked = cp.valueAt(i);
						a[pos] = checked;
					}
					scope.put("checkedState", easy.newArray(a));
					scope.put("checkedPositions", easy.newArray(positions));
					scope.put("checkedItems", easy.newArray(names));
				}
				easy.execute(onClick, scope);
			}
		};
	}
}
