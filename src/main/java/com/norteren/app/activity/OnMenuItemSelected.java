/*
 * Runs an action with the item in scope when a selected menu item's resource entry name matches
 * the configured item id reference.
 */
package com.norteren.app.activity;

import android.view.MenuItem;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.IdReference;

public class OnMenuItemSelected extends EventHandler {

    /**
     * Reference to the menu item id this handler reacts to; when unset, no item ever triggers the
     * action.
     */
    private LazyField<IdReference> itemId;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        easy.events.addHandler("onMenuItemSelected", new Events.Handler() {
            @Override
            public Object onEvent(String event, Object... args) {
                MenuItem item = (MenuItem) args[0];
                int id = item.getItemId();
                // Ids of zero or below have no resource entry to look up, so such items are
                // ignored.
                if (id > 0) {
                    String codeItemId = easy.resources.getResourceEntryName(id);
                    if ((codeItemId != null) && (itemId != null)) {
                        String expectedItemId = itemId.get().getReference();
                        // A reference such as "id/save" is cut to the text after the first slash,
                        // "save", to match the bare entry name; one with no slash or a leading
                        // slash is compared whole.
                        int prefixLength = expectedItemId.indexOf('/');
                        if (prefixLength > 0) {
                            expectedItemId = expectedItemId.substring(prefixLength + 1);
                        }
                        if (expectedItemId.equals(codeItemId)) {
                            Scope scope = makeNewScope();
                            scope.put("item", item);
                            runAction("OnMenuItemSelected", scope);
                        };
                    };
                };
                // Returns false whether or not the action ran.
                return false;
            }
        });
    }
}
