package com.norteren.app.bitmap;

import com.norteren.app.ChoiceAction;

/**
 * How a BitmapDrawable repeats its bitmap: "disabled", "clamp", "repeat" or "mirror".
 */
public class TileMode extends ChoiceAction {
}
