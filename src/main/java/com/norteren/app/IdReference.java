/*
 * A resource reference whose getType always answers "id".
 */
package com.norteren.app;

/**
 * Reference to an "id" resource, e.g. "@id/save". getIntRef gives the Android id.
 */
public class IdReference extends ResourceReference {

	@Override
	public String getType() {
		return "id";
	}
}
