/*
 * Selects a snackbar duration, with all behavior inherited from ChoiceAction.
 */
package com.norteren.app.material.snackbar;

import com.norteren.app.ChoiceAction;

public class Duration extends ChoiceAction {
}
