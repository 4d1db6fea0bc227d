package com.norteren.app.menu;

import android.view.MenuItem;

import com.norteren.ab.JSActivity;
import com.norteren.ab.easy.MenuInvalidator;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.BooleanValue;
import com.norteren.app.ColorAttributeSource;
import com.norteren.app.CommonNode;
import com.norteren.app.DrawableAttributeSource;
import com.norteren.app.Menu;
import com.norteren.app.StringAttributeSource;
import com.norteren.app.StringValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu item element.
 */

public class Item extends Element implements ResourceReferenceProvider {
	
	private StringValue id;
	private DrawableAttributeSource icon;
	private StringAttributeSource title;
	private BooleanValue checkable;
	private BooleanValue visible;
	private BooleanValue enabled;
	private ShowAsAction showAsAction;
	private Menu subMenu;
		// container

	private Action checkedValue;
	private Action enabledValue;
	private Action visibleValue;
	private Action titleValue;
	private Action onPrepare;

	private Action action;
		// executed when the menu item is selected
		// the following runtime values can be used:
		//   easyMenuItem - com.norteren.app.menu.Item instance
		//   menuItem - android.view.MenuItem instance

	private ColorAttributeSource iconTintList;
	
	/**
	 * Evaluates 'title' as a string and 'icon' as a resource reference. Any other attribute is
	 * evaluated as a boolean that defaults to true.
	 */
	private void updateMenu(String mid, String attr, Action action, Item item) {
		Scope scope = makeNewScope();
		Object value = attr.equals("title") ? evalToString(action, "", scope)
			: attr.equals("icon") ? evalToResourceReference(action, null, scope)
			: evalToBoolean(action, true, scope);
		try {
			easy.events.dispatchEvent("MenuItemUpdated", item, attr, value);
			JSONObject n = new JSONObject();
			JSONObject v1 = new JSONObject();
			// Builds {mid: {attr: value}}. For example, mid "save", attr "enabled" and value false
			// give {"save":{"enabled":false}}. A null icon leaves the inner object empty, because
			// JSONObject.put with null removes the key.
			v1.put(attr, value);
			n.put(mid, v1);
			((JSActivity) easy.activity.getJSActivity()).updateMenu(n.toString());
		} catch (JSONException e) {
			throw new CommonNode.AppError(e);
		}
	}

	/**
	 * Any change to an observed value invalidates the whole Android menu. The new values are then
	 * read again in onPrepare. A menu set up with no invalidator (Easy.inflateMenu) is left as it is.
	 */
	private void addValueHandler(Action a, android.view.Menu m, Scope scope, MenuInvalidator invalidator) {
		((AppObject) a).observe(v -> {
			if (invalidator != null) invalidator.invalidate(m);
			if (debug()) debug("item value changed: " + getReference());
		}, scope);
	}
	
	public void setupMenuElement(Menu m, android.view.Menu androidMenu, MenuItem androidMenuItem, Scope scope, MenuInvalidator invalidator) {
		if (debug()) {
			debug("Setup");
		}
		// The menu id is the last path segment of the reference. For example, "@id/save" gives
		// "save" and "@id/_gen12" gives "_gen12".
		String[] ns = getReference().split("/");
		String mid = ns[ns.length - 1];
		if (subMenu != null)
			subMenu.setupMenuElement(subMenu, androidMenu, scope, invalidator);
		// Only the dynamic values get observers. Static attributes never trigger invalidation.
		if (checkedValue != null) addValueHandler(checkedValue, androidMenu, scope, invalidator);
		if (enabledValue != null) addValueHandler(enabledValue, androidMenu, scope, invalidator);
		if (visibleValue != null) addValueHandler(visibleValue, androidMenu, scope, invalidator);
		if (titleValue != null) addValueHandler(titleValue, androidMenu, scope, invalidator);
	}
	
	public void update(MenuItem mi, String attr, Object v) {
	}

	/**
	 * Applies values to {@link MenuItem}.
	 *
	 * @param mi the {@link MenuItem} to apply {@code this} values to
	 * @param invalidator the click listener is set only when this is null
	 */
	public void onPrepare(MenuItem mi, MenuInvalidator invalidator) {
		if (debug()) debug("onPrepare " + getReference());
		Scope scope = makeNewScope();
		if (checkedValue != null) {
			// The item's current state is passed as the default for each evaluation.
			mi.setChecked(evalToBoolean(checkedValue, mi.isChecked(), scope));
		}
		if (enabledValue != null) mi.setEnabled(evalToBoolean(enabledValue, mi.isEnabled(), scope));
		if (visibleValue != null) mi.setVisible(evalToBoolean(visibleValue, mi.isVisible(), scope));
		if (titleValue != null)
			mi.setTitle(evalToString(titleValue, mi.getTitle().toString(), scope));
		if (iconTintList != null) {
			// The colour resource is looked up by name in the app package. getIdentifier returns 0
			// when the name is not found, hence the > 0 check.
			String ref = evalToResourceReference(iconTintList, null, makeNewScope());
			if (ref != null) {
				int resourceId = easy.resources.getIdentifier(ref, "color", easy.appContext.getPackageName());
				if (resourceId > 0) {
					mi.setIconTintList(easy.resources.getColorStateList(resourceId));
					if (debug()) debug("iconTintList applied");
				} else {
					if (debug()) debug("iconTintList resource not found, ref=" + ref);
				}
			} else {
				if (debug()) debug("tintList evaluated to null or wrong type");
			}
		}
		if (onPrepare != null) {
			// menuItem and easyMenuItem are set only for onPrepare and onClick. The value
			// evaluations above run without them.
			scope.put("menuItem", mi);
			scope.put("easyMenuItem", this);
			executeBoxed("onPrepare MenuItem title=" + mi.getTitle(), onPrepare, scope);
		}

		// The click listener is installed only when there is no invalidator.
		if (action != null && invalidator == null) {
			mi.setOnMenuItemClickListener(m -> onClickBoolean(m));
		}
	}
	
	/**
	 * Any result that is not a Boolean, including null, counts as handled.
	 */
	public boolean onClickBoolean(MenuItem mi) {
		Object o = onClick(mi);
		return o instanceof Boolean ? (Boolean) o : true;
	}

	/**
	 * Executes the action of the menu item. Returns false if no action exists.
	 *
	 * @param mi Android menu item to be passed to the interpreter as the {@code menuItem} runtime
	 *		   value
	 * @return the result of the scope after executing the action
	 */
	public Object onClick(MenuItem mi) {
		if (debug()) debug("onClick " + getReference());
		if (action != null) {
			Scope scope = makeNewScope();
			scope.put("menuItem", mi);
			scope.put("easyMenuItem", this);
			executeBoxed("MenuItem title=" + mi.getTitle(), action, scope);
			return scope.result();
		} else
			return false;
	}

	/**
	 * Gets the menu reference. If the menu item has an {@code id} attribute, returns it.
	 * Otherwise, derives the reference using the node id.
	 *
	 * @return the symbolic reference in the resources.
	 */
	public String getReference() {
		// An empty id counts as absent. For example, node id 7 gives "@id/_gen7".
		return id == null || id.getString().length() == 0
				? "@id/_gen" + getNodeId() : "@id/" + id.getString();
	}

	public int getIntRef() {
		return easy.getIntRef(getReference(), "id");
	}

	/**
	 * Return the menu item with the specified ID if it equals to this element ID or else looks
	 * in the sub-menu if it exists or else returns null.
	 *
	 * @param id the ID to be looked for
	 * @return the menu item if found or null
	 */
	public Item getItemForId(int id) {
		// Compares resolved integer ids. Only this item and its sub-menu are searched.
		if (getIntRef() == id) {
			return this;
		} else if (subMenu != null) {
			return subMenu.getItemForId(id);
		} else {
			return null;
		}
	}
	
}
