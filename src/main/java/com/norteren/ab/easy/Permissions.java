/*
 * Reports which of the app's requested Android permissions, or a given subset of them, are
 * currently granted. check builds script arrays and an object keyed by permission name and
 * converts them for JavaScript, while checkInJava fills plain Java collections. list supplies the
 * permissions the manifest requests when no names are given. Below API 23 neither method checks
 * anything, and both return empty results.
 */
package com.norteren.ab.easy;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.Scriptable;

public class Permissions {
    private Easy easy;

    public Permissions( Easy easy ) {
        this.easy = easy;
    }

    /**
     * Java-side result: all maps each checked permission to whether it is granted, and granted and
     * denied list the names in input order.
     */
    public static class Result {
        public HashMap<String,Boolean> all;
        public ArrayList<String> granted;
        public ArrayList<String> denied;

        public Result() {
            all = new HashMap<>();
            granted = new ArrayList<>();
            denied = new ArrayList<>();
        }
    }

    /**
     * Script-side counterpart of Result, holding the Rhino arrays and object that check fills.
     */
    public static class CheckResult {
        public Scriptable all;
        public Scriptable granted;
        public Scriptable denied;
    }

    public Scriptable check() {
        // Checks every permission the manifest requests.
        return check( list() );
    }

    /**
     * Takes a String array, a single String or null for none; any other type throws Error. Below
     * API 23 no check or type test is made, and the result holds empty granted, denied and all.
     */
    public Scriptable check( Object p ) {
        CheckResult result = new CheckResult();
        if ( easy.androidSdk >= 23 ) {
            String[] a;
            if (p instanceof String[])
                a = (String[])p;
            else if (p instanceof String)
                a = new String[] { p.toString() };
            else if (p == null)
                a = new String[0];
            else
                throw new Error("Wrong type for parameter in check()");
            Scriptable g = easy.newArray();
            Scriptable r = easy.newArray();
            Scriptable all = easy.newObject();
            // Separate write positions keep both arrays dense: for permissions [A, B, C] with only
            // B granted, granted is [B] and denied is [A, C].
            int gi = 0;
            int ri = 0;
            for ( int i = 0; i < a.length; i++ ) {
                String s = a[ i ];
                if (ContextCompat.checkSelfPermission(easy.context, s) != PackageManager.PERMISSION_GRANTED) {
                    r.put(ri++, r, s);
                    all.put(s, all, false);
                } else {
                    g.put(gi++, g, s);
                    all.put(s, all, true);
                }
            }
            result.granted = g;
            result.denied = r;
            result.all = all;
        } else {
            result.granted = easy.newArray();
            result.denied = easy.newArray();
            result.all = easy.newObject();
        }
        return easy.toObject( result );
    }

    public Result checkInJava( String[] a ) {
        Result result = new Result();
        // A null array means every requested permission; below API 23 the Result is returned
        // empty.
        if (a == null) {
            a = list();
        }
        if ( easy.androidSdk >= 23 ) {
            for ( int i = 0; i < a.length; i++ ) {
                String s = a[ i ];
                if ( ContextCompat.checkSelfPermission(easy.context, s) != PackageManager.PERMISSION_GRANTED ) {
                    result.denied.add(s);
                    result.all.put(s, false);
                } else {
                    result.granted.add(s);
                    result.all.put(s, true);
                }
            }
        }
        return result;
    }

    public String[] list() {
        // Reads the requested permissions of this app's own package; a lookup failure is rethrown
        // as Error.
        try {
            PackageInfo p = easy.context.getPackageManager().getPackageInfo(
                    easy.context.getPackageName(),
                    PackageManager.GET_PERMISSIONS
            );
            return p.requestedPermissions;
        } catch ( PackageManager.NameNotFoundException e ) {
            throw new Error( e );
        }
    }
}
