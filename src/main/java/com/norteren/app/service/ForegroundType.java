package com.norteren.app.service;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;
import com.norteren.app.ChoiceAction;
import com.norteren.app.CommonNode;

import java.util.HashMap;

/**
 * Builds one int from a '|'-separated list of names. Each name maps to a distinct single bit, so
 * OR-ing them gives a value that still shows every chosen type.
 */
public class ForegroundType extends ChoiceAction {
    private final static HashMap<String,Integer> textToInt = new HashMap<String,Integer>() {
        {
            put("camera", 64);
            put("connectedDevice", 16);
            put("dataSync", 1);
            put("health", 256);
            put("location", 8);
            put("mediaPlayback", 2);
            put("mediaProjection", 32);
            put("microphone", 128);
            put("phoneCall", 4);
            put("remoteMessaging", 512);
            put("shortService", 2048);
            put("specialUse", 1073741824);
            put("systemExempted", 1024);
        }
    };

    private int calculatedValue;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);

        String value = getAttributeValue();
        // No trimming is done, so "camera | location" fails on " location". A trailing '|' is
        // dropped by split, but a leading one or an empty value yields "", which throws.
        String attrs[] = value.split("\\|");

        int int_value = 0;

        for (String attr : attrs) {
            Integer n = textToInt.get(attr);
            if (n != null) {
                // Repeated names are harmless: "camera|location|camera" gives 64|8 = 72.
                int_value |= n;
            } else {
                throw new CommonNode.AppError("Unknown value: " + attr);
            }
        }
        calculatedValue = int_value;
    }

    @Override
    public Object execute(Scope scope) {
        scope.putResult(calculatedValue);
        return scope.result();
    }

    public int getIntValue() {
        return calculatedValue;
    }

}
