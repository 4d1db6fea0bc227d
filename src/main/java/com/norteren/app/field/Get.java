/*
 * Reads a named property from an object through its JavaScript (Rhino) form. The object and name
 * are evaluated, and the object is converted with javaToJS. If the result is a Scriptable that has
 * the property, its value is read. If the property is absent, the optional default is used.
 * Anything not Scriptable is an error.
 */
package com.norteren.app.field;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import org.mozilla.javascript.Scriptable;

public class Get extends AppObject implements Action {
	
	private LazyField<Action> object;
	private LazyField<Action> name;
	
	/**
	 * Evaluated only when the property is absent; with no default, an absent property yields null.
	 */
	private LazyField<Action> defaultValue;

	@Override
	public Object execute(Scope scope) {

		// This checks that the object field is configured, not what it evaluates to.
		if (object==null) throw new CommonNode.AppError("The object is null");
		
		Object object=easy.execute(this.object, scope);
		
		String name=evalToString(this.name, null, scope);
		if (name==null) throw new CommonNode.AppError("The name is null", "name");
		
		Object result = null;
		boolean defaultUsed = false;
		Object objectJS = easy.javaToJS(object);
		if (objectJS instanceof Scriptable) {
			Scriptable objectS = (Scriptable) objectJS;
			// The Scriptable is passed as its own start object for lookups.
			if (objectS.has(name, objectS))
				result = objectS.get(name, objectS);
			else if (defaultValue != null) {
				result = executeIfAction(defaultValue, scope);
				defaultUsed = true;
			}
		}
		else {
			debug("Unexpected object type: "+typeOf(object));
			throw new CommonNode.AppError("Expected an object, got "+typeOf(object), "object");
		}
		
		// The value, null included, becomes the scope's result and is returned.
		scope.putResult(result);
		
		if (debug()) debug("name="+name+", object="+object+", value="+result+(defaultUsed ? ", used default value" : ""));
		
		return scope.result();
	}

}
