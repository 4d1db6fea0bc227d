/*
 * Assigns the evaluated value to a global variable, stores it as the scope result and returns it.
 */
package com.norteren.app.variable;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

public class Set extends AppObject implements Action
{
	private LazyField<StringValue> name;
	private LazyField<Action> value;

	@Override
	public Object execute(final Scope scope)
	{
		// A missing name and an empty name each throw an error that names the field 'name'.
		if (name==null)
			throw new AppError("The name is null", "name");
		String n = name.get().getString();
		if (n.isEmpty())
			throw new AppError("The name is empty", "name");
		// A null value is stored as well.
		Object v = executeIfAction(value, scope);
		if (debug()) debug("Assigning global variable '"+n+"', value type="+typeOf(v)+", value="+v);
		easy.getGlobal().put(n, v);
		scope.putResult(v);
		if (debug()) debug(n+" = "+v);
		return v;
	}	
}
