/*
 * Runs a startup check against the app's own resources and manifest metadata and ends the process
 * when the check fails. makeMark derives a short mark from a string. checkOne_old compares a
 * marker string resource with the mark of the package name and honours a SignatureCheck metadata
 * switch. It then requires a color resource, and unless the marker matched, it lets the app run
 * only when a stored integer equals the device's build time. _a delegates to checkOne.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;

public class ExtraUtils {
    /**
     * Takes the MD5 of the string's bytes in the platform default charset, Base64-encodes it and
     * keeps the first six characters; it returns null if any step throws, and null never equals
     * the resource string.
     */
    private static String makeMark(final String str) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            final byte[] digest = md.digest();
            final String base64 = Base64.encodeToString(digest, Base64.DEFAULT);
            return base64.substring(0, 6);
        } catch(final Throwable e) {
            Log.d("makeMark", e.toString());
        }

        return null;
    }

    /**
     * Kills the current process from a new thread, so the caller is not blocked while that
     * happens.
     */
    private static void cb() {
        (new Thread(new Runnable() {
            public void run() {
                Process.killProcess(Process.myPid());
            }
        })).start();
    }

    public static void _a(Context c) {
        checkOne(c);
    }

    public static void checkOne_old(Context context) {
        Resources resources = context.getResources();
        String pname = context.getPackageName();

        int r = resources.getIdentifier("_appbuilder_", "string",
                context.getPackageName());

        boolean isAppBuilder = false;

        if (r > 0) {
            String str = resources.getString(r);
            // Example: for package "a.b" (length 3) the hashed input is "a.b-39", since the
            // multiplication is evaluated before the string concatenation.
            String secret = makeMark(pname + "-" + pname.length() * 13);
            if (str != null && str.equals(secret)) {
                isAppBuilder = true;
            }
        }

        if (isAppBuilder) {
            try {
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                // A missing metadata bundle throws here and is swallowed, so the check just
                // continues.
                Bundle aBundle = ai.metaData;
                String val = aBundle.getString("SignatureCheck");
                if ("none".equals(val)) {
                    // Signature check disabled in the manifest meta-data
                    return;
                }
            } catch (Throwable ex) {

            }
        }

        String k = "abc_tail_color";
        int id = resources.getIdentifier(k, "color", pname);

        // When the color resource exists its value is passed to SC.tx; otherwise the process is
        // killed.
        if (id != 0) {
            int color = resources.getInteger(id);
            SC.tx(context, color);
        } else {
            cb();
        }

        if (isAppBuilder) {
            return;
        }

        // Builds without subscription only run on the device they were built for
        int deviceIdRes = resources.getIdentifier("device_id", "integer",
                context.getPackageName());
        // Build.TIME is a long in milliseconds, so the cast keeps only its low 32 bits, and those
        // bits are what the stored integer must equal.
        if (deviceIdRes != 0 && resources.getInteger(deviceIdRes) == (int) Build.TIME) {
            Toast.makeText(context,
                    "This app has been built without subscription. It will not work on other devices",
                    Toast.LENGTH_LONG).show();
            return;
        }

        cb();
    }

    public static void checkOne(Context context) {
    }
}
