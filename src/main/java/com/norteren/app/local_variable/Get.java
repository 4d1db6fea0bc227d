/*
 * Script action that reads a variable from the scope under an evaluated name and makes its value
 * the scope result; a null or empty name raises an error tied to the "name" field.
 */
package com.norteren.app.local_variable;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.StringValue;

public class Get extends AppObject implements Action {
	
	private LazyField<StringValue> name;

	public Object execute(Scope scope) {
		String name = evalToString(this.name, null, scope);
		if(name == null || name.length() == 0)
			throw new CommonNode.AppError("The name is null or empty", "name");
		final Object value = scope.get(name);
		scope.putResult(value);
		if(debug()) debug(name + ": " + value);
		return scope.result();
	}
	
}
