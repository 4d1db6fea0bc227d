package com.norteren.app.material.navigation_bar_view;

import com.norteren.app.ChoiceAction;

/**
 * When a navigation bar shows its item labels: "auto", "selected", "labeled" or "unlabeled".
 */
public class LabelVisibilityMode extends ChoiceAction {
}
