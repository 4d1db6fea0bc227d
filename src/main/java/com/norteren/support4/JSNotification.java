/*
 * Lets page JavaScript post, replace and cancel system notifications. show parses a JSON
 * description and copies each key present onto a NotificationCompat builder. It then attaches a
 * tap action that either sends a broadcast within this package or opens an activity, and posts the
 * result under the caller's numeric id on the "default" channel. cancel and cancelAll remove
 * notifications by that same id, or all at once. The activity resolved in the constructor supplies
 * the context, the resources and the package name for every call.
 */
package com.norteren.support4;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.norteren.ab.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSNotification {

    private Activity activity;
    private WebView webView;

    public JSNotification(WebView v) {
        webView = v;
        activity = Utils.toActivity(webView.getContext());
    }

    @JavascriptInterface
    public void show(int notificationId, String data) {
        JSONObject json = null;
        try {
            json = new JSONObject(data);
        } catch(JSONException e) {
            return;
        }

        // The icon is looked up by drawable name in this package. A missing name or an unknown
        // drawable leaves the id at 0, and the platform star icon is then used, because a
        // notification needs a small icon.
        int iconId = 0;
        String iconName = json.optString("icon", null);
        if(iconName!=null) {
            Resources res = activity.getResources();
            iconId = res.getIdentifier(iconName, "drawable", activity.getPackageName());
        }
        if(iconId==0) iconId = android.R.drawable.btn_star_big_on;
        String title = json.optString("title","Title");
        String text = json.optString("text", "Text");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, "default")
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(text);
        // Each optional setting below is applied only when its key is present, so absent keys keep
        // the builder's defaults.
        if(json.has("autoCancel")) {
            notificationBuilder.setAutoCancel(json.optBoolean("autoCancel"));
        }
        if(json.has("category")) {
            notificationBuilder.setCategory(json.optString("category"));
        }
        if(json.has("color")) {
            String val = json.optString("color");
            if(val!=null) {
                if(val.startsWith("#")) {
                    val = val.substring(1);
                }
                // The colour is hex with an optional leading '#'. Parsing it as a long and then
                // casting keeps 8-digit ARGB values. For example, "#80FF0000" gives 0x80FF0000,
                // which becomes a negative int with the same bits, while a 6-digit value such as
                // "FF0000" ends up with alpha 0.
                notificationBuilder.setColor((int) Long.parseLong(val, 16));
            }
        }
        if(json.has("info")) {
            notificationBuilder.setContentInfo(json.optString("info"));
        }
        if(json.has("defaults")) {
            // The raw integer is passed through as the defaults bit mask. A value that is not a
            // number falls back to -1, which has every bit set.
            notificationBuilder.setDefaults(json.optInt("defaults", -1));
        }
        if(json.has("extra")) {
            JSONObject extra = json.optJSONObject("extra");
            if(extra!=null) {
                try {
                    // The extras are converted through Utils.jsonToBundle. If that throws
                    // JSONException, the extras are left out and the notification is still shown.
                    Bundle bundle = Utils.jsonToBundle(extra.toString());
                    notificationBuilder.setExtras(bundle);
                } catch(JSONException e) {

                }
            }
        }
        if(json.has("group")) {
            notificationBuilder.setGroup(json.optString("group"));
        }
        if(json.has("lights")) {
            JSONObject lights = json.optJSONObject("lights");
            if(lights!=null) {
                // A lights object without a color uses 0 as the colour. The on and off values are
                // durations in milliseconds and default to 0.
                int argb = 0;
                String val = lights.optString("color", null);
                if(val!=null) {
                    if(val.startsWith("#")) {
                        val = val.substring(1);
                    }
                    argb = (int) Long.parseLong(val, 16);
                }
                notificationBuilder.setLights(argb, lights.optInt("on"), lights.optInt("off"));
            }
        }
        if(json.has("number")) {
            notificationBuilder.setNumber(json.optInt("number"));
        }
        if(json.has("ongoing")) {
            notificationBuilder.setOngoing(json.optBoolean("ongoing"));
        }
        if(json.has("onlyAlertOnce")) {
            notificationBuilder.setOnlyAlertOnce(json.optBoolean("onlyAlertOnce"));
        }
        if(json.has("priority")) {
            notificationBuilder.setPriority(json.optInt("priority", NotificationCompat.PRIORITY_DEFAULT));
        }
        if(json.has("progress")) {
            JSONObject progress = json.optJSONObject("progress");
            if(progress!=null) {
                // A missing or negative value makes the bar indeterminate. For example, {"max":10}
                // shows an indeterminate bar, while {"value":3} shows 3 of 100.
                int value = progress.optInt("value", -1);
                notificationBuilder.setProgress(progress.optInt("max", 100), value, value<0);
            }
        }
        if(json.has("showWhen")) {
            notificationBuilder.setShowWhen(json.optBoolean("showWhen"));
        }
        if(json.has("sortKey")) {
            notificationBuilder.setSortKey(json.optString("sortKey"));
        }
        if(json.has("sound")) {
            // A sound of true uses the default notification sound and false sets nothing. Any
            // other value is parsed as a URI string.
            Object val = json.opt("sound");
            if(val instanceof Boolean) {
                if(((Boolean)val).booleanValue()) {
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
            } else {
                Uri uri = Uri.parse(json.optString("sound"));
                notificationBuilder.setSound(uri);
            }
        }
        if(json.has("subText")) {
            notificationBuilder.setSubText(json.optString("subText"));
        }
        if(json.has("usesChronometer")) {
            notificationBuilder.setUsesChronometer(json.optBoolean("usesChronometer"));
        }
        if(json.has("vibrate")) {
            JSONArray varr = json.optJSONArray("vibrate");
            if(varr!=null) {
                // Each array element becomes one millisecond duration in the vibration pattern.
                // Elements that are not numbers read as 0.
                long[] pattern = new long[varr.length()];
                for(int i=0; i<pattern.length; ++i ){
                    pattern[i] = varr.optLong(i);
                }
                notificationBuilder.setVibrate(pattern);
            }
        }
        if(json.has("visibility")) {
            // Only the three listed words change the visibility; any other text leaves the
            // builder's default.
            String val = json.optString("visibility");
            if("public".equals(val)) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            } else
            if("private".equals(val)) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            } else
            if("secret".equals(val)) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            }
        }
        if(json.has("when")) {
            notificationBuilder.setWhen(json.optLong("when"));
        }

        // A broadcast object takes precedence over opening an activity. Its intent is limited to
        // this package, and it defaults to action "notification" and request code 1.
        PendingIntent pi = null;
        if(json.has("broadcast")) {
            JSONObject bc = json.optJSONObject("broadcast");
            if(bc!=null) {
                String action = bc.optString("action", "notification");
                int requestCode = bc.optInt("requestCode", 1);
                Intent i = new Intent(action);
                i.setPackage(activity.getPackageName());
                pi = PendingIntent.getBroadcast(activity, requestCode, i, PendingIntent.FLAG_IMMUTABLE);
            }
        }
        if(pi==null) {
            // Without a broadcast, a tap opens the named activity. A name without a dot is
            // prefixed with the package, so "Main" becomes "<package>.Main". A class that cannot
            // be found falls back to the current activity's class.
            String cls = json.optString("activity", activity.getClass().getName());
            if(cls.indexOf('.')<0) {
                cls = activity.getPackageName() +"."+ cls;
            }
            Class<?> c = activity.getClass();
            try {
                c = Class.forName(cls);
            } catch(ClassNotFoundException e) {

            }
            Intent resultIntent  = new Intent(activity, c);
            // The opened activity receives a fixed action and the id of the tapped notification.
            // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
            resultIntent.setAction("com.norteren.ab.notification");
            resultIntent.putExtra("notificationId", notificationId);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            final int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            // Using notificationId as the request code keeps one PendingIntent per notification.
            // FLAG_UPDATE_CURRENT replaces that intent's extras when the same id is shown again.
            pi = PendingIntent.getActivity(activity, notificationId, resultIntent, flags);
        }
        notificationBuilder.setContentIntent(pi);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created before every post. Creating a channel whose id already exists
        // leaves that channel in place.
        notificationManager.createNotificationChannel(new NotificationChannel("default", "default", NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @JavascriptInterface
    public void cancel(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    @JavascriptInterface
    public void cancelAll() {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

}
