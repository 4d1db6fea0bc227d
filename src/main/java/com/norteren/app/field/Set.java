/*
 * Writes a value into a named property of an object's JavaScript (Rhino) form, then returns that
 * value. The object and name are evaluated, and the name must not be null. The value is evaluated
 * before the object is converted with javaToJS. Anything not Scriptable is an error.
 */
package com.norteren.app.field;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import org.mozilla.javascript.Scriptable;

public class Set extends AppObject implements Action {
	
	private LazyField<Action> object;
	private LazyField<Action> name;
	private LazyField<Action> value;

	@Override
	public Object execute(Scope scope) {
		if (object==null) throw new CommonNode.AppError("The object is null");
		
		Object object=easy.execute(this.object, scope);

		String name=evalToString(this.name, null, scope);
		if (name==null) throw new CommonNode.AppError("The name is null", "name");
		
		Object value;
		// The value is evaluated before the type check, so its action runs even when the object
		// turns out to be wrong.
		value=executeIfAction(this.value, scope);
		
		Object objectJS=easy.javaToJS(object);
		
		if (objectJS instanceof Scriptable) {
			Scriptable objectS=(Scriptable) objectJS;
			objectS.put(name, objectS, value);
		} else throw new CommonNode.AppError("Expected an object, got "+objectJS);

		// The written value is the result, so later actions can reuse it.
		scope.putResult(value);
		
		return scope.result();
	}

}
