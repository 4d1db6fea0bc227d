package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;

import java.util.HashMap;

public class Gravity extends ChoiceAction {

    /**
     * The values match the android.view.Gravity constants of the same names.
     */
    private static final HashMap<java.lang.String, Integer> textToInt
            = new HashMap<java.lang.String, Integer>() {
        {
            put("bottom", 80);
            put("center", 17);
            put("center_horizontal", 1);
            put("center_vertical", 16);
            put("fill", 119);
            put("fill_horizontal", 7);
            put("fill_vertical", 112);
            put("left", 3);
            put("right", 5);
            put("top", 48);
            put("start", 8388611);
            put("end", 8388613);
        }
    };

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        // The attribute is a "|"-separated list, for example "center_vertical|left" = 16 | 3 = 19.
        // Parts are not trimmed, so spaces around "|" cause an unknown-value error.
        final String[] values = getAttributeValue().split("\\|");
        int all = 0;
        for (java.lang.String value : values) {
            Integer i = textToInt.get(value);
            if (i == null)
                throw new CommonNode.AppError("Unknown value: " + value);
            all |= i;
        }
        // The value is computed once at setup; execute and getIntValue return the cached value.
        this.calculatedValue = all;
    }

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
