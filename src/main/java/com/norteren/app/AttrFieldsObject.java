/*
 * Routes field initialization by name. A name containing ":", such as "android:text", or one with
 * no matching declared field is stored as a lazy node reference keyed by that name. Any other name
 * uses the normal field setup.
 */
package com.norteren.app;

import com.norteren.ab.easy.AppRuntime;
import com.norteren.ab.easy.LazyField;

import java.util.HashMap;
import java.util.Map;

public abstract class AttrFieldsObject extends AppObject {
	private final Map<String, LazyField<CommonNode>> attrValues = new HashMap<>();

	@Override
	public void initField(String name, Object value) {
		if (name.contains(":") || getField(getClass(), name) == null) {
			LazyField<CommonNode> field = new LazyField<>(getNodeManager(),
					(AppRuntime.ObjectRef)value);
			attrValues.put(name, field);
		} else {
			super.initField(name, value);
		}
	}
}
