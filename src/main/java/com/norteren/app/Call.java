/*
 * Calls a JavaScript function on a computed this object and returns its result, which also becomes
 * the scope result. The target is evaluated first: an id reference becomes its view when views
 * exist, and a null target falls back to the global object. Next comes the name, which may already
 * be a function, then each argument in order. A target that is not scriptable is wrapped for
 * JavaScript, and when needed the function is looked up on the target by name.
 */
package com.norteren.app;

import android.util.Log;

import com.norteren.ab.easy.Observable;
import com.norteren.ab.easy.Scope;

import java.util.HashSet;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * function call
 *
 */

public class Call extends AppObject implements Action {

  private Action thisObject;

  private Action name;

  private List arguments;

  public Object execute(Scope scope) {

      Object thisObj = thisObject;

      if(thisObj instanceof IdReference && easy.views!=null) {
          // resolves the id reference to its view

          String ref = ((IdReference)thisObject).getReference();
          android.view.View view = easy.views.getView(ref);
          if(view!=null) thisObj = easy.javaToJS(view);
          Log.i("Call","after change, thisObj type="+typeOf(thisObj));
      }

      Object thisValue = executeIfAction(thisObj, scope,false);

      // A null this sends the call to the global object, as for a plain global function.
      if(thisValue==null) thisValue = easy.getGlobal().toScriptable();

    Object nameValue = executeIfAction(name, scope);

    String methodName = null;
    Object method = null;

    // A function value is called directly; any other value must give a non-empty method name.
    if(nameValue instanceof org.mozilla.javascript.Function) method = nameValue;
    else {
        methodName = evalToString(nameValue,null,scope);
        if(methodName==null || methodName.length()==0)
            throw new CommonNode.AppError("The name is null or empty","name");
    }

    Object[] args=null;

    // With no argument list, the function is called with zero arguments.
    if(arguments!=null) {
        int n = arguments.size();
        args = new Object[n];

        for(int i=0;i<n;i++) {
            args[i] = executeIfAction(arguments.get(i),scope);
        }
    } else args = new Object[0];

    if(!(thisValue instanceof Scriptable)) {
        thisValue = easy.javaToJS(thisValue);
    }

    if(thisValue instanceof Undefined)
        throw new CommonNode.AppError("The 'this' object evaluated to undefined value");

    if(!(thisValue instanceof Scriptable))
        throw new CommonNode.AppError("The 'this' object evaluated to unexpected type: "+thisValue.getClass().
            getName());

    Scriptable s = (Scriptable) thisValue;

    // The name is looked up only now, on the final scriptable this.
    if(method==null) method = s.get(methodName,s);

    if(!(method instanceof org.mozilla.javascript.Function))
        throw new CommonNode.AppError("The method is not a function: "+methodName+", it is "+
            method);

    // The call runs in this scope, and the result also becomes the scope's result.
    Object rv = ((org.mozilla.javascript.Function)method).call(easy.cx(), scope.toScriptable(),s,args);

    scope.putResult(rv);

    return rv;
  }

    /**
     * When the name is a fixed string naming a known Function feature, that function joins the
     * observable children, so whatever observes this call also watches it; the set drops
     * duplicates.
     */
    public Iterator<Observable> getObservableChildren() {

        Iterator<Observable> rv = super.getObservableChildren();

        if(name instanceof StringValue) {
            String n = ((StringValue)name).getString();
            Object obj = easy.findFeature(n, Function.class);
            if(obj!=null) {
                HashSet<Observable> observables = new HashSet<Observable>();
                Observable fun = (Observable) obj;
                observables.add(fun);
                while(rv.hasNext()) observables.add(rv.next());
                rv = observables.iterator();
            }
        }

        return rv;
    }
}
