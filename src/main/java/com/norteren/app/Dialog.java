/*
 * Builds an AlertDialog from script-evaluated settings and hosts it in an EasyDialogFragment.
 * setup creates the fragment only when easy has an activity, and passes this dialog's name in the
 * fragment's arguments. show registers this object as easy.dialog and shows the fragment under
 * that name. createDialog evaluates theme, cancelable, title, icon, message, view, choice and
 * buttons in one fresh scope that also holds this object and the saved state, and keeps the built
 * dialog and its root view in fields. saveState writes each named state entry into the bundle as a
 * JSON string, and onDismiss runs the script action.
 */
package com.norteren.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.EasyDialogFragment;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;
import com.norteren.app.app.Feature;
import com.norteren.app.dialog.Button;
import com.norteren.app.dialog.Choice;

import org.mozilla.javascript.NativeJSON;

public class Dialog extends Feature {

    private Action title;
    private DrawableAttributeSource icon;
    private Action message;
    private Action view;
    private Choice choice;
    private Action theme;

    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;

    /**
     * Key/value entries whose values saveState stores as JSON strings.
     */
    private List state;
    private Action onDismiss;

    /**
     * Null until setup runs with an activity present; while it is null, getArguments returns null.
     */
    public EasyDialogFragment fragment;
    private Action cancelable;

    /**
     * Cleared at each createDialog and set through setItems, so getItems reflects only the latest
     * build.
     */
    public String[] items;
    public AlertDialog dialog;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        // Without an activity no fragment is made, and show later only logs instead of showing.
        if (easy.activity!= null) {
            fragment = new EasyDialogFragment();
            Bundle args = new Bundle();
            // The same name is used as the fragment tag when show is called.
            args.putCharSequence("name", getName());
            fragment.setArguments(args);
        }
    }

    public View rootView;

    public android.app.Dialog createDialog(Bundle savedState) {
        // One scope serves every evaluation below, so the theme, the title, the buttons and the
        // rest all see easyDialog and savedState.
        Scope scope = makeNewScope();
        scope.put("easyDialog", this);
        scope.put("savedState", savedState);
        Object r;
        // Zero means no theme, and the builder then uses the context's default.
        int themeId = 0;
        if (theme != null) {
            r = executeIfAction(theme, scope);
            if (debug())
                debug("theme evaluated to " + typeOf(r));
            // An Integer is used as a style id as it is, while a resource reference is looked up
            // as a style and a miss throws. Any other result leaves themeId at 0, which only gets
            // a debug note below.
            if (r instanceof Integer) {
                themeId = ((Integer) r).intValue();
            } else if (r instanceof ResourceReferenceProvider) {
                String ref = ((ResourceReferenceProvider) r).getReference();
                themeId = easy.getIntRef(ref, "style");
                if (themeId == 0)
                    throw new AppError("Theme not found: " + ref, "theme");
            }
        }
        if (theme != null && themeId == 0) if (debug())
            debug("The specified theme could not be resolved");
        AlertDialog.Builder builder;
        if (themeId != 0) {
            builder = new AlertDialog.Builder(easy.context, themeId);
        } else
            builder = new AlertDialog.Builder(easy.context);

        if (cancelable != null) {
            // The default is true, and a non-null result is applied to both the builder and the
            // fragment so that the two agree.
            Boolean b = evalToBoolean(cancelable, true, scope);
            if (b != null) { builder.setCancelable(b); fragment.setCancelable(b); }
        }
        if (title != null) {
            String s = evalToString(title, null, scope);
            if (s != null) builder.setTitle(s);
        }
        if (icon != null) {
            // A reference that resolves to drawable id 0 throws instead of showing no icon.
            String ref = evalToResourceReference(icon, null, scope);
            if (ref != null) {
                int id = easy.getIntRef(ref, "drawable");
                if (id == 0)
                    throw new AppError("Drawable resource not found: " + ref, "icon");
                builder.setIcon(id);
            }
        }
        if (message != null) {
            String s = evalToString(message, null, scope);
            if (s != null) builder.setMessage(s);
        }
        if (view != null) {
            // The view action's result must be a View, and it is kept in rootView.
            rootView = (View) view.execute(scope);
            builder.setView(rootView);
        }
        // Reset before the choice is evaluated so that items from an earlier build do not linger.
        items = null;
        if (choice != null) {
            r = executeIfAction(choice, scope);
            // The choice adds its list to the builder only when its evaluated result is a Choice.
            if (r instanceof Choice) choice.create(this, builder);
        }
        // Each button's text and click listener are computed in the shared scope, and the listener
        // is given this dialog.
        if (positiveButton != null)
            builder.setPositiveButton(positiveButton.getText(scope),
                    positiveButton.getListener(scope, this));
        if (negativeButton != null)
            builder.setNegativeButton(negativeButton.getText(scope),
                    negativeButton.getListener(scope, this));
        if (neutralButton != null)
            builder.setNeutralButton(neutralButton.getText(scope),
                    neutralButton.getListener(scope, this));
        // Kept so that getDialog can return the built dialog.
        dialog = builder.create();
        if (debug()) debug(getName() + " created");
        return dialog;
    }

    public void show() {
        if (easy.activity != null) {
            // Set before showing so that easy can reach the dialog being shown.
            easy.dialog = this;
            try {
                fragment.show(easy.activity.getSupportFragmentManager(), getName());
                if (debug()) debug(getName() + " shown");
            } catch (IllegalStateException e) {
                Log.e("Dialog.Show", "error", e);
                easy.sendExceptionToConsole(e);
            }
        } else
            if (debug()) debug(getName() + " cannot be shown because the context is not an activity");
    }

    public void saveState(Bundle outState) {
        if (state != null) {
            // A fresh scope is used to evaluate the state keys and values, separate from the one
            // createDialog used.
            Scope scope = makeNewScope();
            state.visitItems(new List.ListItemVisitor() {
                @Override
                public boolean visit(Object item, int index, List list) {
                    KeyValue kv = (KeyValue) item;
                    // Entries whose key evaluates to null are skipped.
                    String name = kv.getKey(scope);
                    if (name != null) {
                        Object value = kv.getValue(scope);
                        Object json = NativeJSON.stringify(easy.cx(),
                                scope.toScriptable(), value, null, null);
                        // A null result cannot be stored, so it raises an error naming the key.
                        if (json == null)
                            throw new AppError("Cannot stringify value for " + name + ": " + value);
                        // Example: the key count with the value 3 is stored as the string 3 under
                        // count.
                        outState.putString(name, json.toString());
                        if (debug()) debug("Save " + name + ": " + json);
                    }
                    return false;
                }
            });
        }
        if (debug()) debug(getName() + " saved");
    }

    public void restoreState(Bundle savedInstanceState) {
        if (debug()) debug(getName() + " restored");
    }

    public void onDismiss(DialogInterface dialog) {
        // Runs the action through executeBoxed under the name onDismiss.
        if (onDismiss != null) executeBoxed("onDismiss", onDismiss, makeNewScope());
        if (debug()) debug(getName() + " dismissed");
    }

    public Bundle getArguments() {
        return fragment == null ? null: fragment.getArguments();
    }

    public String[] getItems() {
        return items;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

}
