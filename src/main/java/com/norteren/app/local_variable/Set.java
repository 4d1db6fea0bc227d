/*
 * Script action that evaluates a name and a value, stores the value in the scope under that name,
 * and also makes it the scope result; a null or empty name raises an error.
 */
package com.norteren.app.local_variable;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.StringValue;

public class Set extends AppObject implements Action {

	private LazyField<StringValue> name;
	private LazyField<Action> value;

	public Object execute(Scope scope) {
		String name = evalToString(this.name, null, scope);
		if(name == null || name.length() == 0)
			throw new CommonNode.AppError("The name is null or empty", "name");
		// An action value is executed first, so the stored value is its result.
		final Object value = executeIfAction(this.value, scope);
		scope.put(name, value);
		scope.putResult(value);
		if(debug()) debug(name + " = " + value);
		// Returns the value itself rather than scope.result().
		return value;
	}

}
