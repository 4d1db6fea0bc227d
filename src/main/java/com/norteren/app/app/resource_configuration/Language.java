package com.norteren.app.app.resource_configuration;

import com.norteren.app.ChoiceAction;

/**
 * The language (and optional region) qualifier of a resource configuration, e.g. "en" or "fr-rCA".
 */
public class Language extends ChoiceAction {
}
