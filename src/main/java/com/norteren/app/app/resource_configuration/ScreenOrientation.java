package com.norteren.app.app.resource_configuration;

import com.norteren.app.ChoiceAction;

/**
 * The screen orientation qualifier of a resource configuration: "port" or "land".
 */
public class ScreenOrientation extends ChoiceAction {
}
