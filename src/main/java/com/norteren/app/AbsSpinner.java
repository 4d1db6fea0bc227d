package com.norteren.app;

/**
 * Node of an android.widget.AbsSpinner subclass: a group that shows one adapter item at a time.
 */
public class AbsSpinner extends ViewGroup {
}
