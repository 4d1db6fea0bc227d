/*
 * Gives a menu both an attribute role and an action role. Callers can read its resource reference,
 * run it to get its id, create the menu's event listener with an invalidator, and map a selected
 * item's id back to its item node.
 */
package com.norteren.app;

import com.norteren.ab.easy.MenuEventListener;
import com.norteren.ab.easy.MenuInvalidator;
import com.norteren.ab.easy.Scope;
import com.norteren.app.menu.Item;

/**
 * A menu: either defined inline in the app tree or referenced by its resource. getAttributeValue
 * gives the menu resource reference, getIntRef and execute its resource id.
 */
public interface MenuSource extends AttributeSource, Action {
	/**
	 * Creates the listener that inflates, prepares and handles the menu. The invalidator is called
	 * when the menu must be prepared again.
	 */
	MenuEventListener setupMenu(Scope scope, MenuInvalidator invalidator);

	/**
	 * The item definition for an Android menu item id, or null.
	 */
	Item getItemForId(int id);

	int getIntRef();
}
