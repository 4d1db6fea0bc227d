package com.norteren.app.menu;

import com.norteren.app.ChoiceAction;

/**
 * When a menu item shows in the app bar: "never", "ifRoom", "always", "withText" or "collapseActionView", possibly combined with "|".
 */
public class ShowAsAction extends ChoiceAction {
}
