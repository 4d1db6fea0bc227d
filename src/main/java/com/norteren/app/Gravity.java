/*
 * Turns a gravity attribute of "|"-separated names, such as center_vertical|start, into the
 * combined android.view.Gravity bit flags once during setup. That integer is then returned both by
 * execute, through the scope's result, and by getIntValue.
 */
package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;

import java.util.HashMap;

public class Gravity extends ChoiceAction {

    private static final HashMap<java.lang.String, Integer> textToInt
            = new HashMap<java.lang.String, Integer>() {
        {
            put("bottom", android.view.Gravity.BOTTOM);
            put("center", android.view.Gravity.CENTER);
            put("center_horizontal", android.view.Gravity.CENTER_HORIZONTAL);
            put("center_vertical", android.view.Gravity.CENTER_VERTICAL);
            put("fill", android.view.Gravity.FILL);
            put("fill_horizontal", android.view.Gravity.FILL_HORIZONTAL);
            put("fill_vertical", android.view.Gravity.FILL_VERTICAL);
            put("left", android.view.Gravity.LEFT);
            put("right", android.view.Gravity.RIGHT);
            put("top", android.view.Gravity.TOP);
            put("start", android.view.Gravity.START);
            put("end", android.view.Gravity.END);
        }
    };

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        // split takes a regular expression, so the pipe is escaped. For example, "top|left" gives
        // TOP | LEFT, which is 48 | 3 = 51.
        final String[] values = getAttributeValue().split("\\|");
        int all = 0;
        for (java.lang.String value : values) {
            Integer i = textToInt.get(value);
            // Names must match exactly, with no trimming or case folding, so " top" or "Top"
            // raises an AppError. An empty attribute splits to a single empty string and fails the
            // same way.
            if (i == null)
                throw new CommonNode.AppError("Unknown value: " + value);
            all |= i;
        }
        this.calculatedValue = all;
    }

    /**
     * This stays 0 until setup has run.
     */
    private int calculatedValue;

    @Override
    public Object execute(Scope scope) {
        scope.putResult(calculatedValue);
        return scope.result();
    }

    public int getIntValue() {
        return calculatedValue;
    }
}
