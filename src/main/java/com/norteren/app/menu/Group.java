/*
 * Menu element whose lookup of an item by its integer ID always returns null.
 */
package com.norteren.app.menu;

public class Group extends Element {
	
	public Item getItemForId(int id) {
		return null;
	}
	
}
