/*
 * Builds a script object from a list of KeyValue fields. Each key and value is taken in the given
 * scope, and the value is converted with javaToJS without being executed. createObject lets
 * subclasses supply the target object, and with no fields the object stays empty.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import org.mozilla.javascript.Scriptable;

public class AnObject extends AppObject implements Action {
	private LazyField<List> fields;

	protected Scriptable createObject(Scope scope) {
		return scope.newObject();
	}

	@Override
	public Object execute(Scope scope) {
		Scriptable object = createObject(scope);
		if (fields != null) {
			List fieldList = fields.get();
			int count = fieldList.size();
			for (int i = 0; i < count; i++) {
				// Each entry must be a KeyValue, or the cast fails. Repeated keys overwrite
				// earlier ones.
				KeyValue keyValue = (KeyValue)fieldList.get(i);
				String key = keyValue.getKey(scope);
				Object value = keyValue.getValue(scope);
				// don't executeIfAction
				object.put(key, object, easy.javaToJS(value));
			}
		}
		scope.putResult(object);
		return scope.result();
	}
}
