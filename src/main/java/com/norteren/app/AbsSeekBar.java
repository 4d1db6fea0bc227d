package com.norteren.app;

/**
 * Node of an android.widget.AbsSeekBar subclass: a progress bar the user can drag, so it keeps progressValue.
 */
public class AbsSeekBar extends ProgressBar {
}
