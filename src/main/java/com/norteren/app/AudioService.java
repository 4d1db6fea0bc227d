/*
 * Plays one audio source at a time through a MediaPlayer inside a service, driven by start intents
 * whose command extra selects play, pause, unpause, toggle or stop. A play command first puts the
 * service in the foreground with a notification built from a fresh scope and the notification
 * state. It then creates a new player, sets its data source and prepares it asynchronously;
 * onPrepared marks the player prepared and starts it. While it plays, the notification can be
 * refreshed on the main thread at a configured rate. playerCleanup releases the player and asset
 * descriptor before each new source, on stop and on destroy, and each state change runs the
 * optional onStateChange action.
 */
package com.norteren.app;

import android.app.NotificationManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.norteren.ab.easy.Scope;
import com.norteren.ab.easy.State;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * The service playing audio in the background. It may run in the ordinary
 * or in the foreground mode. In the foreground mode it shows a notification.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Intent extra holding the audio source: an absolute file path, a URI with a scheme, or a name
     * looked up through easy.assets.
     */
    public static final String SOURCE = "source";

    /**
     * Intent extra compared with the COMMAND_ constants in onStartCommand; any other value, or
     * none, is ignored.
     */
    public static final String COMMAND = "command";

    public static final String COMMAND_PLAY = "play";
    public static final String COMMAND_PAUSE = "pause";
    public static final String COMMAND_UNPAUSE = "unpause";
    public static final String COMMAND_TOGGLE = "toggle";
    public static final String COMMAND_STOP = "stop";

    /**
     * Current player, null when nothing is loaded; it is replaced on every play call, so the
     * callbacks compare their MediaPlayer argument with it to drop events from an older player.
     */
    private MediaPlayer player;

    /**
     * Set only in onPrepared and cleared in playerCleanup; while it is false, start, position and
     * duration requests return early because the player is still preparing.
     */
    private boolean isPrepared;

    /**
     * True between startForeground and stopForeground; it makes both calls idempotent and decides
     * whether pause, unpause and toggle ask to be restarted as sticky.
     */
    private boolean isForeground;

    /**
     * The state or view model, if you wish, of the notification. You could bind it to UI elements of
     * the notification
     */
    private State notifState;

    private Notification notification;

    private StringValue notificationChannel;

    private Action notificationId;

    /**
     * Notification id resolved once in startForeground and reused by stopForeground to cancel the
     * same notification.
     */
    private int theId;

    private Action notificationUpdateRate;

    /**
     * Keeps a second refresh loop from starting; the loop clears it itself once the player stops
     * playing.
     */
    private boolean autoUpdating;

    private Action onError=null, onPrepared=null, onCompletion=null;

    private Action onStateChange=null;

    private FileDescriptor fileFd;

    /**
     * Asset descriptor opened by play for asset sources, closed and cleared in playerCleanup.
     */
    private AssetFileDescriptor assetFd;

    /**
     * Listeners are removed and the field is cleared before release, so no callback sees the
     * released player as current; isPrepared is reset so queries report zero, and onStateChange
     * runs afterwards with no player. An IOException while closing the descriptor is ignored.
     */
    private void playerCleanup() {

        if(player!=null) {
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnErrorListener(null);
            MediaPlayer old = player;
            player = null;
            isPrepared = false;
            old.release();
            onStateChange();
        }
        if(assetFd!=null) {
            try {
                assetFd.close();
            } catch (IOException ioe) {

            }
            assetFd = null;
        }
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {

        super.onStartCommand(intent,flags,startId);

        // A null intent arrives when the system recreates a START_STICKY service after killing it;
        // with no command there is nothing to resume, so no further restart is requested.
        if(intent==null)
        {
            return android.app.Service.START_NOT_STICKY;
        }
        String command = intent.getStringExtra(COMMAND);

        if(COMMAND_PLAY.equals(command)) {
            return cmdPlay(intent);
        } else if(COMMAND_PAUSE.equals(command)) {
            return cmdPause(intent);
        } else if(COMMAND_UNPAUSE.equals(command)) {
            return cmdUnPause(intent);
        } else if(COMMAND_TOGGLE.equals(command)) {
            return cmdToggle(intent);
        } else if(COMMAND_STOP.equals(command)) {
            return cmdStop(intent);
        } else {
            return android.app.Service.START_NOT_STICKY;
        }
    }

    private int cmdPlay(android.content.Intent intent) {
        // Foreground mode is entered before play because startForeground calls playerCleanup
        // itself and would otherwise release the player that play has just created.
        startForeground();
        play(intent.getStringExtra(SOURCE));
        updateNotification();
        // Sticky, so the system recreates the service if it is killed during playback.
        return android.app.Service.START_STICKY;
    }

    private int cmdPause(android.content.Intent intent) {
        pausePlayer();
        // Sticky only in foreground mode, which lasts from a play command until a stop command.
        return isForeground?android.app.Service.START_STICKY:android.app.Service.START_NOT_STICKY;
    }

    private int cmdUnPause(android.content.Intent intent) {
        startPlayer();
        return isForeground?android.app.Service.START_STICKY:android.app.Service.START_NOT_STICKY;
    }

    private int cmdToggle(android.content.Intent intent) {
        togglePlayer();
        return isForeground?android.app.Service.START_STICKY:android.app.Service.START_NOT_STICKY;
    }

    private int cmdStop(android.content.Intent intent) {
        // Leaves the foreground, removes the notification and releases the player; the service
        // itself keeps running.
        stopForeground();
        return android.app.Service.START_NOT_STICKY;
    }

    public void startForeground() {
        if(isForeground ) return;
        playerCleanup();
        notifState = new State();
        Scope s = makeNewScope();
        // The id falls back to 1 when notificationId gives no value, and it is stored so the same
        // id is cancelled later.
        this.theId  = evalToInteger(notificationId,1,s);
        android.app.Notification n = makeNotification(s);
        easy.service.startForeground(this.theId,n);
        isForeground = true;
    }

    public void stopForeground() {
        if(!isForeground) return;
        // Removes the foreground notification, then also cancels theId through the
        // NotificationManager, because updateNotification reposts it that way.
        easy.service.stopForeground(true);

        NotificationManager m = (NotificationManager) easy.context.getSystemService(android.content.Context.
                NOTIFICATION_SERVICE);
        m.cancel(theId);

        if (notifState != null) {
            notifState.cleanUp();
            notifState = null;
        }

        playerCleanup();
        isForeground = false;
    }

    public void startAutoUpdate() {

        if(autoUpdating) return;
        autoUpdating = true;

        updateNotification();

        Scope s = makeNewScope();

        // Rate in milliseconds; when notificationUpdateRate gives no value, only the single update
        // above is made.
        Integer rate0 = evalToInteger(notificationUpdateRate,null,s);

        if(rate0==null) return;

        int rate = rate0;

        // the update interval is at least 100 ms
        if(rate<100) rate=100;

        final int fRate = rate;

        // refreshes the notification periodically while the player is playing
        Runnable task = new Runnable() {
            public void run() {
                // Reading the current field on each tick ends the loop once the player is paused,
                // completed or released, and clearing autoUpdating lets the next startPlayer begin
                // a new loop.
                if(player==null || !player.isPlaying()) {
                    autoUpdating = false;
                    return;
                }
                updateNotification();
                // Reposts itself at the clamped rate; for example, a configured 40 becomes 100 ms.
                easy.executeOnMainThread(this,fRate);
            }
        };

        // The first tick comes one interval later, since updateNotification has already run above.
        easy.executeOnMainThread(task, rate);
    }

    private void onStateChange() {
        if(onStateChange!=null) {
            Scope s = makeNewScope();
            executeBoxed("onStateChange",onStateChange,s);
        }
    }

    /**
     * Does nothing if there is no player, it is not prepared yet or it is already playing.
     */
    public void startPlayer() {
        if(player==null || !isPrepared || player.isPlaying()) return;
        player.start();
        // Begins the periodic notification refresh; this does nothing if a loop is already
        // running.
        startAutoUpdate();
        onStateChange();
    }

    public void pausePlayer() {
        // Returns quietly when there is no player or it is already paused, so pausing twice is
        // harmless.
        if(player==null || !player.isPlaying()) return;
        player.pause();
        // Refreshes once here, because the auto-update loop ends on its next tick when it finds
        // the player not playing.
        updateNotification();
        onStateChange();
    }

    public void play(String source) {

        playerCleanup();

        player = new MediaPlayer();

        if(source==null) {
            throw new CommonNode.AppError("The source is null");
        } else {

            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                if(source.startsWith("/")) {
                    player.setDataSource(source);
                } else {
                    int i = source.indexOf(':');

                    if (i >= 4 && i < 10) {
                        player.setDataSource(easy.appContext,Uri.parse(source));
                    } else {
                        assetFd = easy.assets.getAssetFileDescriptor(easy.context,source);
                        if(assetFd!=null) {
                            player.setDataSource(assetFd);
                            // Closed as soon as setDataSource returns; the field still holds it,
                            // so playerCleanup closes it again and clears it.
                            assetFd.close();
                        } else {
                            fileFd = easy.assets.getFileDescriptor(easy.context,source);
                            player.setDataSource(fileFd);
                        }
                    }
                }
                player.setOnPreparedListener(this);
                player.setOnErrorListener(this);
                // Preparation finishes in onPrepared, which starts playback; until then isPrepared
                // stays false.
                player.prepareAsync();

                // Shows the new source in the notification while it is still preparing.
                updateNotification();

            } catch (IOException ioe) {
                // An unreadable source is logged, not thrown; the unprepared player stays current,
                // so start requests return early and position queries give zero.
                Log.e("AudioService", "error", ioe);
                easy.log("Cannot open source: " + source, "AudioService", 0);
            }
        }
    }

    public void togglePlayer() {
        if(player==null) return;
        if(player.isPlaying()) pausePlayer();
        else startPlayer();
    }

    public boolean isPlaying() {
        return player!=null && player.isPlaying();
    }

    public boolean isPrepared() {
        return player!=null && isPrepared;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Returns the rounded percentage of position over duration, 0 to 100; for example, 50000 of
     * 200000 ms gives 25. It returns zero when the player is unprepared or the duration is 0, so
     * it never divides by zero.
     */
    public int getProgress() {
        if(player==null || !isPrepared) return 0;

        int d= player.getDuration(),
                p= player.getCurrentPosition();

        if (d == 0)
            return 0;
        else
            return (int) Math.round(100.0 * p/d);
    }

    public int getPosition() {
        if(player==null || !isPrepared) return 0;
        return player.getCurrentPosition();
    }

    public int getDuration() {
        if(player==null || !isPrepared) return 0;
        return player.getDuration();
    }

    /**
     * Rebuilds the whole notification from a fresh scope and reposts it under the evaluated id,
     * replacing the one shown; the id falls back to 1, as in startForeground.
     */
    public void updateNotification() {

        Scope scp = makeNewScope();

        int id = evalToInteger(notificationId,1,scp);

        android.app.Notification n = makeNotification(scp);

        NotificationManager m = (NotificationManager) easy.context.getSystemService(android.content.Context.
                NOTIFICATION_SERVICE);

        m.notify(id,n);
    }

    private android.app.Notification makeNotification(Scope scp) {

        String channel = notificationChannel.getString();

        // An empty channel name is rejected before anything is built, and the field name goes with
        // the error.
        if(channel==null || channel.length()==0) throw new CommonNode.AppError(
                "notificationChannel is null or empty","notificationChannel");

        return notification.build(channel,scp,notifState);
    }

    private void startPlayer(android.content.Intent cmd, Scope s) {
        String source = cmd.getStringExtra(SOURCE);
        play(source);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores late callbacks from a player that a newer play call has replaced.
        if(mp!=player) return;

        // The completion listener is attached only once the player is prepared.
        player.setOnCompletionListener(this);
        isPrepared = true;
        // Playback starts as soon as preparation finishes.
        startPlayer();

        if(onPrepared!=null) {
            Scope s = makeNewScope();
            s.put("player",player);
            executeBoxed("onPrepared",onPrepared,s);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if(mp!=player) return false;

        // Both branches return false, telling MediaPlayer the error was not handled, so it goes on
        // to call the completion listener if one is set.
        if(what==-38) {
            // error code -38 is ignored
            return false;
        } else {
            if(onError!=null) {
                Scope s = makeNewScope();
                s.put("player",player);
                executeBoxed("onError",onError,s);
            }
            return false;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        playerCleanup();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(mp!=player) return;

        // onStateChange runs before the onCompletion action, and the finished player is still
        // current during both.
        onStateChange();

        if(onCompletion!=null)
        {
            Scope s = makeNewScope();
            s.put("player",player);
            executeBoxed("onCompletion",onCompletion,s);
        }
    }

}
