package com.norteren.app.app.resource_configuration;

import com.norteren.app.ChoiceAction;

/**
 * The night mode qualifier of a resource configuration: "night" or "notnight".
 */
public class NightMode extends ChoiceAction {
}
