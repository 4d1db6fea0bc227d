package com.norteren.app.menu;

import com.norteren.app.AppObject;

/**
 * An element of a menu: an item or a group.
 */
public abstract class Element extends AppObject {

	/**
	 * The item definition for an Android menu item id, searched in this element and what it
	 * contains; null when there is none.
	 */
	public abstract Item getItemForId(int id);
}
