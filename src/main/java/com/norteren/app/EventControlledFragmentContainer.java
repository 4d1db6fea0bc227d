/*
 * Swaps the fragment inside a container view in response to a named app event. setupView registers
 * a handler under eventName while the view is attached, and if startName is set it shows that
 * fragment at once. The event's first argument is the target name. switchTo turns that name into a
 * fragment, either through the nameToFragment script or, when there is none, by looking up a
 * layout of that name. It then replaces the container's content with the fragment, and any failure
 * while switching is rethrown as AppError.
 */
package com.norteren.app;

import android.content.res.Resources;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norteren.ab.easy.EasyFragment;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class EventControlledFragmentContainer extends FragmentContainerView {

    private StringValue eventName;
    private Action nameToFragment;
    private StringValue startName;

    @Override
    public void setupView(final View view, Scope scope) {
        super.setupView(view, scope);

        final Events.Handler handler = new Events.Handler() {
            @Override
            public Object onEvent(String name, Object... data) {
                if (debug()) debug("Event received");
                // The target name must be the first data element and a String; anything else
                // raises an error.
                if (data.length == 0)
                    throw new AppError("Event does not have a parameter");
                Object param = data[0];
                if (param instanceof String) {
                    switchTo((String) param, view.getId());
                } else
                    throw new AppError("Wrong type of event parameter: " + typeOf(param));
                return null;
            }
        };

        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Registering on attach and removing on detach keeps a detached container from
                // reacting to the event.
                easy.events.addHandler(eventName.getString(), handler);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                easy.events.removeHandler(eventName.getString(), handler);
            }
        });

        if (startName != null) {
            switchTo(startName.getString(), view.getId());
        }
    }

    private void switchTo(String name, int viewId) {
        try {
            if (debug()) debug(("name: " + name));
            Fragment fragment;
            if (nameToFragment != null)
                fragment = useNameToFragment(name);
            else
                fragment = matchLayoutName(name);
            if (fragment != null) {
                if (debug()) debug("About to replace the fragment");
                // The transaction targets the container's own view id, so the new fragment
                // replaces whatever that container holds now.
                easy.activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(viewId, fragment)
                        .commit();
                if (debug()) debug("Fragment replaced");
            }
            else if (debug()) debug("Fragment is null, no transaction");
        } catch(Throwable e) {
            throw new AppError(e);
        }
    }

    private Fragment matchLayoutName(String name) {
        // The name must match a layout resource in the app's package.
        int layoutId = easy.resources.getIdentifier(name, "layout",
                easy.context.getPackageName());
        return new EasyFragment(layoutId);
    }

    private Fragment useNameToFragment(String name) {
        Scope scope = makeNewScope();
        // The script sees the requested name as name and leaves its answer in the scope result.
        scope.put("name", name);
        nameToFragment.execute(scope);
        Object r = scope.result();
        // A null answer means no switch takes place.
        if (r == null) return null;
        // A script object is read as a map from names to values, and the entry for this name is
        // used. Example: { home: 42 } with the name home gives 42.
        if (r instanceof Scriptable) {
            Scriptable host = (Scriptable) r;
            r = host.get(name, host);
        }

        // Wrapped Java objects are unwrapped, so that a Fragment or an Integer coming from Java is
        // recognized.
        if (r instanceof NativeJavaObject)
            r = ((NativeJavaObject) r).unwrap();

        // An Integer is a layout id, and it is loaded once to check that it exists before the
        // fragment is made.
        if (r instanceof Integer) {
            try {
                easy.resources.getLayout(((Integer)r).intValue());
            } catch (Resources.NotFoundException nfe) {
                throw new AppError("Invalid layout id: " + r);
            }
            return new EasyFragment(((Integer) r).intValue());
        } else {
            if (!(r instanceof Fragment))
                throw new AppError(
                        "Invalid type. Expected " + Fragment.class.getName() +
                                ", got " + r.getClass().getName()
                );
            return (Fragment) r;
        }
    }
}
