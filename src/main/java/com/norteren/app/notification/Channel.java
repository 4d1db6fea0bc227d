package com.norteren.app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.StringValue;
import com.norteren.app.app.Feature;

/** Creates a {@link NotificationChannel}.
<h3>Fields</h3>
<table>
<tr><td valign=top><code>importance</code></td>
    <td>
        One of the strings:"none", "min", "low", "default", "high".
        The default is "default".
    </td>
</tr>
<tr><td><code>displayName</code></td>
    <td>A string visible to the user.
        The default is the value of {@link #getName() name}.</td>
</tr>
<tr><td><code>description</code></td>
    <td>A string visible to the user.</td></tr>
<tr><td><code>vibrate</code></td>
    <td>If true, notifications vibrate.
        The default is false.</td></tr>
<tr><td><code>showLights</code></td>
    <td>If true, notifications show blinking lights.
        The default is false.</td></tr>
<tr><td><code>showBadge</code></td>
    <td>If true, notification dots appear for each notification.</td></tr>
<tr><td><code>sound</code></td>
    <td>The reference to the sound.</td></tr>
<tr><td><code>deleteIt</code></td>
    <td>If true, delete the channel with the given name.</td></tr>
</table>

See also {@link android.app.NotificationChannel}.
*/
public class Channel extends Feature {
    //ignore //
    private StringValue importance;
    private Action displayName, description, vibrate, showLights,
            showBadge, sound, deleteIt;

    //ignore off//

    /** Creates a new notification channel. */
    public void create() {
        // Notification channels exist only from API 26, so on older devices this does nothing and
        // the notification is shown without a channel.
        if (easy.androidSdk < 26) return;
        NotificationManager notificationManager =
                easy.context.getSystemService(NotificationManager.class);
        Scope scope = makeNewScope();

        // deleteIt wins over every other field: the channel with this node's name is deleted and
        // nothing is created.
        if (evalToBoolean(deleteIt, false, scope)) {
            notificationManager.deleteNotificationChannel(this.getName());
            return;
        }

        // Matching is case-sensitive, and any unrecognised string falls back to
        // IMPORTANCE_DEFAULT, just as "default" does.
        String importance = evalToString(this.importance, "default", scope);
        int importanceInt = NotificationManager.IMPORTANCE_DEFAULT;
        if (importance != null) {
            if (importance.equals("none")) {
                importanceInt = NotificationManager.IMPORTANCE_NONE;
            } else
                if (importance.equals("min")) {
                importanceInt = NotificationManager.IMPORTANCE_MIN;
            } else
                if (importance.equals("low")) {
                importanceInt = NotificationManager.IMPORTANCE_LOW;
                } else
                if (importance.equals("high")) {
                importanceInt = NotificationManager.IMPORTANCE_HIGH;
                }
        }
        // A null or empty display name falls back to the channel id, so the user sees the node's
        // name.
        String displayName = evalToString(this.displayName, null, scope);
        if (displayName == null || displayName.length() == 0)
                displayName = getName();
        NotificationChannel channel =
                new NotificationChannel(getName(), displayName, importanceInt);
        // Only fields that are set are applied; unset ones keep the platform's channel defaults.
        if (this.description != null)
            channel.setDescription(evalToString(this.description, null, scope));
        if (this.vibrate != null)
            channel.enableVibration(evalToBoolean(this.vibrate, false, scope));
        if (this.showLights != null)
            channel.enableLights(evalToBoolean(this.showLights, false, scope));
        if (this.showBadge != null)
            channel.setShowBadge(evalToBoolean(this.showBadge, false, scope));
        if (this.sound != null) {
            String ref = evalToResourceReference(this.sound, null, scope);
            if (ref != null) {
                int id = easy.getIntRef(ref, "raw");
                Uri soundUri = Uri.parse("android.resource://" +
                        easy.context.getPackageName() + "/" + id);
                // The audio usage is always USAGE_ALARM, whatever the importance.
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                channel.setSound(soundUri, attributes);
            }
        }

        // If the id already exists, the platform keeps some settings from the first creation, such
        // as importance and sound.
        notificationManager.createNotificationChannel(channel);
    }
}
