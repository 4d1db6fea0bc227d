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

  public Object execute(Scope pc) {

      Object thisObj = thisObject;

      // An id reference is swapped for its view when the view is found; otherwise it is evaluated
      // as an action.
      if(thisObj instanceof IdReference && easy.views!=null) {
          // resolves the id reference to its view

          String ref = ((IdReference)thisObject).getReference();
          android.view.View view = easy.views.getView(ref);
          if(view!=null) thisObj = easy.javaToJS(view);
          Log.i("Call","after change, thisObj type="+typeOf(thisObj));
      }

      Object thisObj0 = executeIfAction(thisObj, pc,false);

      // A null 'this' becomes the global object.
      if(thisObj0==null) thisObj0 = easy.getGlobal().toScriptable();

    Object name0 = executeIfAction(name, pc);

    String methodName = null;
    Object method = null;

    // When the name evaluates to a function, that function is called directly with no property
    // lookup, and methodName stays null.
    if(name0 instanceof org.mozilla.javascript.Function) method = (org.mozilla.javascript.Function) name0;
    else {
        methodName = evalToString(name0,null,pc);
        if(methodName==null || methodName.length()==0)
            throw new CommonNode.AppError("The name is null or empty","name");
    }

    Object[] args=null;

    // Arguments are evaluated in order. With no argument list the call gets an empty array.
    if(arguments!=null) {
        int n = arguments.size();
        args = new Object[n];

        for(int i=0;i<n;i++) {
            args[i] = executeIfAction(arguments.get(i),pc);
        }
    } else args = new Object[0];

    if(!(thisObj0 instanceof Scriptable)) {
        thisObj0 = easy.javaToJS(thisObj0);
    }

    if(thisObj0 instanceof Undefined)
        throw new CommonNode.AppError("The 'this' object evaluated to undefined value");

    if(!(thisObj0 instanceof Scriptable))
        throw new CommonNode.AppError("The 'this' object evaluated to unexpected type: "+thisObj0.getClass().
            getName());

    Scriptable s = (Scriptable) thisObj0;

    if(method==null) method = s.get(methodName,s);

    if(!(method instanceof org.mozilla.javascript.Function))
        throw new CommonNode.AppError("The method is not a function: "+methodName+", it is "+
            method);

    // The call runs with pc as its scope, and the result also becomes pc's result.
    Object rv = ((org.mozilla.javascript.Function)method).call(easy.cx(), pc.toScriptable(),s,args);

    pc.putResult(rv);

    return rv;
  }

    /**
     * When the name is a constant string naming a Function feature, that function is added, so
     * observers also follow the called function. The set removes duplicates and does not keep
     * order.
     */
    public Iterator<Observable> getObservableChildren() {

        Iterator<Observable> rv = super.getObservableChildren();

        if(name instanceof StringValue) {
            String n = ((StringValue)name).getString();
            Object obj = easy.findFeature(n, Function.class);
            if(obj!=null) {
                HashSet<Observable> opd = new HashSet<Observable>();
                Observable fun = (Observable) obj;
                opd.add(fun);
                while(rv.hasNext()) opd.add(rv.next());
                rv = opd.iterator();
            }
        }

        return rv;
    }
}
