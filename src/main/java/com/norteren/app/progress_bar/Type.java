package com.norteren.app.progress_bar;

import com.norteren.app.ChoiceAction;

/**
 * The kind of a ProgressBar, e.g. "horizontal", "small", "large" or an indeterminate spinner.
 */
public class Type extends ChoiceAction {
}
