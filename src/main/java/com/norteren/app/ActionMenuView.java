/*
 * Subclass of LinearLayout with no members or behavior of its own.
 */
package com.norteren.app;

public class ActionMenuView extends LinearLayout {
}
