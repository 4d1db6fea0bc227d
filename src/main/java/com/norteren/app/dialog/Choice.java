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

	/**
	 * String[] is used as is; other arrays, collections and Rhino arrays have each element turned
	 * into text, so a null element becomes "null". Any other value, including null, gives an empty
	 * array.
	 */
	protected String[] getItems(Scope scope) {
		Object items1 = executeIfAction(items.get(), scope);
		String[] items2 = new String[0];
		if (items1 instanceof String[]) {
			items2 = (String[]) items1;
		} else if (items1 instanceof Object[]) {
			Object[] a = (Object[]) items1;
			items2 = new String[a.length];
			for (int i = 0; i < a.length; i++)
				items2[i] = "" + a[i];
		} else if (items1 instanceof Collection<?>) {
			Collection<?> c = (Collection<?>) items1;
			int size = c.size();
			items2 = new String[size];
			Iterator<?> it = c.iterator();
			for (int i = 0; i < size; i++)
				items2[i] = "" + it.next();
		} else if (items1 instanceof NativeArray) {
			NativeArray a = (NativeArray) items1;
			int size = a.size();
			items2 = new String[size];
			for (int i = 0; i < size; i++) {
				// Rhino array elements that are actions are executed before conversion.
				items2[i] = "" + executeIfAction(a.get(i), scope);
			}
		} else if (debug()) {
			debug("Unexpected items type: " + typeOf(items1) + " items");
		}
		if (debug()) {
			debug(items2.length + " items");
		}
		return items2;
	}

	public abstract void create(Dialog dialog, AlertDialog.Builder builder);

	public void runOnItemClick(final String name, Scope s) {
		// onItemClick is optional; without it a click does nothing here.
		if (onItemClick != null)
			executeBoxed(name, onItemClick.get(), s);
	}

}
