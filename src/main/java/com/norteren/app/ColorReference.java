/*
 * A colour resource reference; its only type-specific part is the resource type name it reports.
 */
package com.norteren.app;

/**
 * Reference to a "color" resource, e.g. "@color/primary". getIntRef gives the resource id.
 */
public class ColorReference extends ResourceReference implements ColorAttributeSource {

	@Override
	public String getType() {
		return "color";
	}
}
