package com.norteren.app.activity;

import com.norteren.app.List;

/**
 * The features list of an Activity.
 */
public class Features extends List {
}
