/*
 * Attribute source whose getAttributeValue always throws an Error, so it never yields a value.
 */
package com.norteren.app.activity;

import com.norteren.app.AppObject;
import com.norteren.app.AttributeSource;

public class ConfigChanges extends AppObject implements AttributeSource {

    @Override
    public String getAttributeValue() {
        throw new Error("Not supported");
    }
}
