package com.norteren.app.app.resource_configuration;

import com.norteren.app.ChoiceAction;

/**
 * The layout direction qualifier of a resource configuration: "ldltr" or "ldrtl".
 */
public class LayoutDirection extends ChoiceAction {
}
