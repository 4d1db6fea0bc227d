/*
 * Action that launches an activity from a configured intent, optionally wrapped in a chooser, and,
 * when onResult is set, waits for its reply. Setup registers an onActivityResult handler that
 * matches results by a request code taken from the node id and passes successful result intents to
 * handleResult. Subclasses override getIntent, handleResult and isForResult to shape the request
 * and the reply.
 */
package com.norteren.app.activity;

import android.app.Activity;
import android.content.Intent;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class Start extends AppObject implements Action {

    private LazyField<Action> intent;
    private LazyField<Action> showChooser;
    private LazyField<Action> onResult;
    private LazyField<Action> onError;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        if (isForResult()) {
            if (debug()) {
                debug("Expecting a result");
            };
            easy.events.addHandler("onActivityResult", new Events.Handler() {
                @Override
                public Object onEvent(String event, Object... args) {
                    // The request code is the low 16 bits of the node id, the same as execute
                    // uses; node id 0x12345 gives 0x2345. Other codes, and result codes other than
                    // RESULT_OK, are ignored.
                    if ((Integer) args[0] == (getNodeId() & 0x0000FFFF)) {
                        int resultCode = (Integer) args[1];
                        if (debug()) {
                            debug("result code = " + resultCode);
                        };
                        if (resultCode == Activity.RESULT_OK) {
                            handleResult((Intent) args[2]);
                        };
                    }
                    return null;
                }
            });
        } else if (debug()) {
            debug("Not expecting a result");
        };
    }

    /**
     * isForResult is read once in setup, so an override decides whether the result handler is
     * registered at all.
     */
    public boolean isForResult() { return onResult != null; };

    public void handleResult(Intent intent) {
        if (debug()) {
            debug("handle result, intent=" + (intent != null ? intent.toURI() : null));
        };
        if (onResult != null) {
            Scope scope = makeNewScope();
            scope.put("intent", intent);
            executeBoxed("onResult", onResult.get(), scope);
        }
    }

    @Override
    public Object execute(Scope scope) {
        // errors are passed to onError when it is set, otherwise rethrown
        try {
            Intent intent = getIntent(scope);
            // The chooser wraps the intent only when showChooser is set and evaluates true.
            if (showChooser != null && evalToBoolean(showChooser, true, scope)) {
                intent = Intent.createChooser(intent, "Choose Activity");
            };
            // Without an activity the context starts the intent with FLAG_ACTIVITY_NEW_TASK and no
            // result can come back; with one, a for-result start uses the 16-bit request code.
            if (easy.activity == null || ! isForResult()) {
                if (easy.activity == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                };
                easy.context.startActivity(intent);
            } else {
                int requestCode = getNodeId() & 0x0000FFFF;
                easy.activity.startActivityForResult(intent, requestCode);
            };
        } catch (Throwable error) {
            if (onError == null) throw error;
            // The caught error is stored in the scope as error so onError can read it.
            scope.put("error", error);
            easy.execute(onError, scope);
        };
        return scope.result();
    }

    public Intent getIntent(Scope scope) {
        if (intent != null) {
            Object intentValue = executeIfAction(intent, scope);
            if (intentValue instanceof Intent) {
                return (Intent) intentValue;
            } else if (intentValue instanceof com.norteren.app.Intent) {
                return ((com.norteren.app.Intent) intentValue).getIntent(scope);
            } else {
                throw new AppError("Invalid intent value: " + intentValue, "intent");
            }
        } else {
            // With no intent configured an empty Intent is returned, which subclasses such as
            // PickImage then fill.
            return new Intent();
        }
    }

    public void runOnResult(String name, Scope scope) {
        if (onResult != null) {
            executeBoxed(name, onResult.get(), scope);
        }
    }
}
