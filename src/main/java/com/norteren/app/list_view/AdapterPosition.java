/*
 * Script action that returns the current list row's position, which TheListAdapter.getView stores
 * in the row scope under POSITION; an undefined value becomes null. observe and unobserve forward
 * only to an Observable value, so for the Integer positions getView stores they do nothing.
 */
package com.norteren.app.list_view;

import com.norteren.ab.easy.Observable;
import com.norteren.ab.easy.Observer;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class AdapterPosition extends AppObject implements Action {
	
	/**
	 * Key shared with TheListAdapter.getView, which writes the row index here.
	 */
	public static String POSITION = "_adapterPosition_";

	@Override
	public Object execute(Scope scope) {
		Object item = scope.get(POSITION);
		if(debug()) debug("type: " + typeOf(item) + ", value: " + item);
		if(!isDefined(item)) {
			if(debug()) debug("setting result to null");
			item = null;
		}
		scope.putResult(item);
		return scope.result();
	}
	
	public void observe(Observer observer, Scope scope) {
		Object obj = scope.get(POSITION); 
		if(obj instanceof Observable) ((Observable) obj).observe(observer, scope);
	}

	public void unobserve(Observer observer, Scope scope) {
		Object obj = scope.get(POSITION); 
		if(obj instanceof Observable) ((Observable) obj).unobserve(observer, scope);
	}

}
