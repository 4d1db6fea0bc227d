/*
 * Attribute-based source that can stand in for several source kinds. Only getAttributeValue
 * returns a value, taken from attr's string value. getValue, execute and getIntRef each throw
 * AppError.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class AttributeReference extends AppObject
		implements AttributeSource, ColorAttributeSource,
		           DrawableAttributeSource, DimensionSource, StyleSource {
	private LazyField<StringValue> attr;

	@Override
	public String getAttributeValue() {
		return attr.get().getAttributeValue();
	}

	@Override
	public float getValue() {
		throw new AppError("Not implemented");
	}

	@Override
	public Object execute(Scope scope) {
		throw new AppError("Not implemented");
	}

	@Override
	public int getIntRef() {
		throw new AppError("Not implemented");
	}
}
