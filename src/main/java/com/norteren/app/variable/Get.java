/*
 * Reads a global variable by name into the scope result. Its observable children are the
 * variable's hidden self entry, included only when that entry is Observable.
 */
package com.norteren.app.variable;

import com.norteren.ab.easy.Observable;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.StringValue;
import com.norteren.app.Variable;

import java.util.ArrayList;
import java.util.Iterator;

public class Get extends AppObject implements Action
{
	private StringValue name;
	
	@Override
	public Object execute(Scope scope)
	{
		Object value = easy.getGlobal().get(name.getString());
		scope.putResult(value);
		if (debug()) debug(name+":"+value);
		return scope.result();
	}
	
	@Override
	public Iterator<Observable> getObservableChildren()
	{
		ArrayList<Observable> list = new ArrayList<Observable>();
		// The observable lives under a separate hidden name derived by Variable.hiddenSelfName,
		// not under the plain variable name.
		Object o = easy.getGlobal().get(Variable.hiddenSelfName(name.getString()));
		if (o instanceof Observable)
		{
			list.add((Observable)o);
			if (debug())
				debug("Variable "+name+" is being observed");
		}
		else
		{
			if (debug())
				debug("Cannot observe variable "+name);
		}	
		// An empty iterator is returned when the hidden entry is absent or not Observable.
		return list.iterator();
	}
}
