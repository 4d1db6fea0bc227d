/*
 * Defines a feature type that adds no members to Feature.
 */
package com.norteren.app;

import com.norteren.app.app.Feature;

public class StaticVariable extends Feature {
}
