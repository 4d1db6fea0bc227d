/*
 * Turns a pipe-separated attribute string such as "camera|location" into Android's combined
 * foreground-service type bit mask, once during setup, and hands that mask out on every execute or
 * getIntValue call. setup must run before either of those, or they see 0. Token lookup is
 * case-sensitive, and any token that does not match makes setup throw an AppError.
 */
package com.norteren.app.service;

import android.content.pm.ServiceInfo;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;
import com.norteren.app.ChoiceAction;
import com.norteren.app.CommonNode;

import java.util.HashMap;

public class ForegroundType extends ChoiceAction {
    /**
     * Accepted tokens and the ServiceInfo flag each one contributes to the mask.
     */
    private final static HashMap<String,Integer> textToInt = new HashMap<String,Integer>() {
        {
            put("camera", ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
            put("connectedDevice", ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            put("dataSync", ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            put("health", ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            put("location", ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            put("mediaPlayback", ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            put("mediaProjection", ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            put("microphone", ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            put("phoneCall", ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            put("remoteMessaging", ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            put("shortService", ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            put("specialUse", ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            put("systemExempted", ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        }
    };

    private int calculatedValue;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);

        String value = getAttributeValue();
        // The regex escape is needed because a bare "|" means alternation. "a||b" yields an empty
        // middle token, which is not in the map and so throws, while a trailing "camera|" yields
        // just ["camera"] because split drops trailing empty strings.
        String attrs[] = value.split("\\|");

        int int_value = 0;

        for (String attr : attrs) {
            Integer n = textToInt.get(attr);
            if (n != null) {
                // OR-ing makes order irrelevant and repeated tokens harmless: "camera|camera"
                // gives the same mask as "camera".
                int_value |= n;
            } else {
                throw new CommonNode.AppError("Unknown value: " + attr);
            }
        }
        // Assigned only after every token has matched, so a failing setup leaves the previous
        // value in place.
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
