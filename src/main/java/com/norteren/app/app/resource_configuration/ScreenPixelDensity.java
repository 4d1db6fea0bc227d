package com.norteren.app.app.resource_configuration;

import com.norteren.app.ChoiceAction;

/**
 * The screen pixel density qualifier of a resource configuration, e.g. "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi", "nodpi" or "anydpi".
 */
public class ScreenPixelDensity extends ChoiceAction {
}
