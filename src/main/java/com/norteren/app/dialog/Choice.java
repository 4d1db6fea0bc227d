/*
 * Base class for dialog item lists. It turns the items field into a String array and runs the
 * onItemClick action; subclasses implement create to attach the list to an AlertDialog.Builder.
 */
package com.norteren.app.dialog;

import androidx.appcompat.app.AlertDialog;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.Dialog;

import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.NativeArray;

public abstract class Choice extends AppObject {
	private LazyField<Action> items;
	private LazyField<Action> onItemClick;

	protected String[] getItems(Scope scope) {
		Object value = executeIfAction(items.get(), scope);
		// A null value or an unrecognised type yields an empty array, which is logged only in
		// debug mode.
		String[] result = new String[0];
		// String[] is tested before Object[] because a String[] is also an Object[]; the array is
		// returned as it is, without per-element conversion.
		if (value instanceof String[]) {
			result = (String[]) value;
		} else if (value instanceof Object[]) {
			Object[] a = (Object[]) value;
			result = new String[a.length];
			for (int i = 0; i < a.length; i++)
				result[i] = "" + a[i];
		} else if (value instanceof Collection<?>) {
			Collection<?> c = (Collection<?>) value;
			int size = c.size();
			result = new String[size];
			Iterator<?> it = c.iterator();
			for (int i = 0; i < size; i++)
				result[i] = "" + it.next();
		} else if (value instanceof NativeArray) {
			NativeArray a = (NativeArray) value;
			int size = a.size();
			result = new String[size];
			for (int i = 0; i < size; i++) {
				// Elements of a script array that are themselves actions are executed before they
				// are turned into text.
				result[i] = "" + executeIfAction(a.get(i), scope);
			}
		} else if (debug()) {
			debug("Unexpected items type: " + typeOf(value) + " items");
		}
		if (debug()) {
			debug(result.length + " items");
		}
		return result;
	}

	public abstract void create(Dialog dialog, AlertDialog.Builder builder);

	public void runOnItemClick(final String name, Scope s) {
		// When onItemClick is unset, nothing runs; name labels the boxed execution.
		if (onItemClick != null)
			executeBoxed(name, onItemClick.get(), s);
	}

}
