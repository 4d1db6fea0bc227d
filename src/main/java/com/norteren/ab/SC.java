package com.norteren.ab;

import android.content.Context;

/**
 * Receives the abc_tail_color value in ExtraUtils.checkOne_old, the old check that nothing calls
 * any more. Nothing is done with the value.
 */
public class SC {
    private SC() {
    }

    public static void tx(Context context, int color) {
    }
}
