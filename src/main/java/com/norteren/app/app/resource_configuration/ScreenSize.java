package com.norteren.app.app.resource_configuration;

import com.norteren.app.ChoiceAction;

/**
 * The screen size qualifier of a resource configuration: "small", "normal", "large" or "xlarge".
 */
public class ScreenSize extends ChoiceAction {
}
