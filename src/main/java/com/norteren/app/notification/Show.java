package com.norteren.app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.Notification;

/** Show a notification to the user. */
public class Show extends AppObject implements Action {

    //ignore//

    /** The id of the notification. Allows to modify or remove notifications.
        Defaults to 1. */
    private Action id;

    /** The channel of the notification.
        If not specified, defaults to "default". */
    private Action channel;

    /** The notification to show. */
    private Notification notification;

    //ignore off//

    @Override
    public Object execute(Scope scope) {
        NotificationManager notificationManager =
                (NotificationManager) easy.context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // Below API 26 channelId stays null, and the notification is built without a channel.
        String channelId = null;
        if (easy.androidSdk >= 26) {
            if (this.channel != null) {
                // A channel field that evaluates to null is an error; it does not fall back to
                // "default".
                channelId = this.evalToString(this.channel, null, scope);
                if (channelId == null)
                    throw new CommonNode.AppError("The field evaluates to null", "channel");
                // A Channel feature with this id is created before notifying; without one, the id
                // is passed on unchanged.
                Channel channel = easy.findFeature(channelId, Channel.class);
                if (channel != null) channel.create();
            } else {
                channelId = "default";
                // With no channel field, a "default" channel of default importance is created on
                // every call.
                notificationManager.createNotificationChannel(
                        new NotificationChannel(
                                channelId, "default",
                                NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // The id defaults to 1, so notifications shown without an id replace each other.
        notificationManager.notify(
                evalToInteger(id, 1, scope),
                notification.build(channelId, scope));
        return scope.result();
    }
}
