/*
 * Builds a multi-choice item list. The items are stored on the Dialog and given to the builder
 * together with an initial checked array built from the "checked" field. Each toggle runs
 * onItemClick in a fresh scope holding which, item, items, checked and the dialog interface.
 */
package com.norteren.app.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.CommonNode;
import com.norteren.app.Dialog;

import org.mozilla.javascript.NativeArray;

public class MultipleChoice extends Choice {

	private Action checked;

	public MultipleChoice() {
	}

	@Override
	public void create(final Dialog dialog, AlertDialog.Builder builder) {
		Scope s = makeNewScope();
		final String[] theItems = getItems(s);
		
		dialog.setItems(theItems);
		int count = theItems.length;
		// All items start unchecked.
		final boolean[] theChecked = new boolean[count];
		Object check = executeIfAction(checked, s);
		Object[] a = null;
		if (check instanceof NativeArray)
			a = ((NativeArray) check).toArray();
		else if (check instanceof Object[])
			a = (Object[]) check;
		// A Boolean element sets the state at its own index, while a Number or a String checks the
		// position it names; with items [Red,Green,Blue], checked [true,"Blue"] gives
		// [true,false,true].
		if (a != null) {
			// count is reused here as the length of the checked array, not the number of items.
			count = a.length;
			for (int i = 0; i < count; i++) {
				Object x = a[i];
				if (x instanceof Boolean)
					if (i < theItems.length)
						theChecked[i] = (Boolean) x;
					else
						throw new CommonNode.AppError(
								"The index is greater than the number of items",
								"checked");
				else {
					int pos = -1;
					if (x instanceof Number) {
						pos = ((Number) x).intValue();
						if (pos < 0 || pos >= theItems.length)
							throw new CommonNode.AppError("Invalid item position: " + pos
									+ " at index " + i, "checked");
					} else if (x instanceof String) {
						String s1 = x.toString();
						for (int j = 0; j < theItems.length; j++) {
							// Names must match exactly, and with duplicate item names the first
							// match is checked.
							if (x.equals(theItems[j])) {
								pos = j;
								break;
							}
						}
						if (pos < 0)
							throw new CommonNode.AppError("Cannot find item '" + s1
									+ "', index=" + i, "checked");
					} else
						throw new CommonNode.AppError(
								"Expected a boolean value for checked item, got type: "
										+ typeOf(x) + " at index " + i,
								"checked");
					// Number and String entries can only check an item, never uncheck it.
					theChecked[pos] = true;
				}
			}
		} else if (check instanceof boolean[]) {
			// A boolean[] is copied up to the shorter of the two lengths; extra values are
			// ignored, missing ones stay false, and no error is raised.
			boolean[] c = (boolean[]) check;
			for (int i = 0; i < count && i < c.length; i++)
				theChecked[i] = c[i];
		} else if (check != null)
			throw new CommonNode.AppError("The checked field must be an array, got "
					+ typeOf(check), "checked");
		// A null checked field reaches this point with every item unchecked.
		builder.setMultiChoiceItems(theItems, theChecked,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface,
							final int which, final boolean isChecked) {
						Scope s = makeNewScope();
						s.put("which", which);
						s.put("item", theItems[which]);
						s.put("items", theItems);
						s.put("checked", isChecked);
						// Here "dialog" holds the DialogInterface, whereas SingleChoice puts the
						// Dialog object.
						s.put("dialog", dialogInterface);
						runOnItemClick("onItemClick", s);
					}
				});
	}

}
