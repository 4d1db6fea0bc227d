/*
 * Robolectric tests that load one shared app definition, start Main on it, and run single nodes by
 * id through Defs.run. They then check the Android side through shadows of the notification
 * manager, the media player, the video view and the BackgroundAudio service. Scripts report back
 * by appending to Easy.sharedData, which tearDown clears together with the loaded definition.
 * Timing matters throughout: idle runs only the tasks due now, while idleFor moves the looper
 * clock forward so scheduled completion, errors, preparation and notification refreshes take
 * place.
 */
package com.norteren.app;

import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.node;
import static com.norteren.app.Defs.run;
import static com.norteren.app.Defs.str;
import static com.norteren.app.DialogsTest.withNodes;
import static com.norteren.app.NavigationDefs.idle;
import static com.norteren.app.NodeJson.integer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARING;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.BackgroundAudio;
import com.dalrivex.easyrecharge.Main;
import com.norteren.ab.easy.Easy;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Issue 9: notifications, media players, video and the background audio service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsMediaTest {
	/**
	 * A reference to the app icon drawable, reused by every notification and notification action
	 * below.
	 */
	static final String ICON = node("ResourceReference", "\"ref\": \"@drawable/app_icon\"");
	/**
	 * A true BooleanValue, used to switch on prepare, start, syncWithActivity and controls.
	 */
	static final String TRUE = node("BooleanValue", "\"value_\": true");

	static String remote(String type, String view, String more) {
		return node("RemoteViews." + type, "\"view\": " + str(view) + ", " + more);
	}

	/**
	 * The script appends value to the text kept under key and starts from '' when the key is
	 * absent. value is script code, so 'done ' adds literal text and an expression is evaluated
	 * first; e.g. 'prepared ' then 'done ' leave "prepared done ".
	 */
	static String log(String key, String value) {
		return js("sharedData.put('" + key + "', (sharedData.containsKey('" + key + "') ? sharedData.get('" + key + "') : '') + " + value + ")");
	}

	static final String DEFINITION = withNodes(Apps.app("",
			"\"ContentFragment\": " + node("Fragment", "\"name\": \"ContentFragment\", \"layout\": "
					+ node("VideoView", 930, "\"controls\": " + TRUE + ", \"onPrepared\": " + js("sharedData.put('video', 'ready')"))) + ","
			+ "\"alerts\": " + node("Notification.Channel", "\"name\": \"alerts\", \"importance\": \"high\", \"displayName\": " + str("Alerts")) + ","
			+ "\"media\": " + node("Notification.Channel", "\"name\": \"media\"") + ","
			+ "\"BackgroundAudio\": " + node("AudioService", "\"name\": \"BackgroundAudio\", \"notificationChannel\": \"media\","
					+ " \"notificationId\": " + integer(7) + ", \"notificationUpdateRate\": " + integer(100) + ","
					+ " \"notification\": " + node("Notification", "\"icon\": " + ICON + ","
							+ " \"title\": " + js("easyService.isPlaying() ? 'Playing' : 'Stopped'") + ","
							+ " \"contentView\": " + node("TextView", 925, "\"onClick\": " + js("easyService.togglePlayer()"))) + ","
					+ " \"onPrepared\": " + log("audio", "'prepared '") + ", \"onCompletion\": " + log("audio", "'done '") + ","
					+ " \"onError\": " + log("audio", "'error '") + ", \"onStateChange\": " + log("states", "(easyService.isPlaying() ? 'P' : 'S')")),
			""),
			node("Notification.Show", 900, "\"id\": " + integer(5) + ", \"channel\": " + str("alerts") + ", \"notification\": "
					+ node("Notification", "\"icon\": " + ICON + ", \"title\": " + str("Upload") + ", \"text\": " + str("Sending") + ","
					+ " \"actions\": " + node("List", "\"list_\": [" + node("NotificationAction", "\"icon\": " + ICON
							+ ", \"title\": \"Open\", \"intent\": " + js("new Packages.android.content.Intent('open.upload').putExtra('item', 'a')")) + ", "
							+ node("NotificationAction", "\"icon\": " + ICON + ", \"title\": \"Next\", \"intent\": "
									+ js("new Packages.android.content.Intent('open.upload').putExtra('item', 'b')")) + "]") + ","
					+ " \"progress\": " + node("Notification.PercentProgress", "\"progress\": " + js("sharedData.get('pct')")) + ","
					+ " \"style\": " + node("MessagingNotificationStyle", "\"userName\": \"Me\", \"title\": \"Chat\", \"messages\": "
							+ node("NotificationMessage", "\"text\": \"Hi\", \"sender\": \"Ann\", \"time\": 1000")) + ","
					+ " \"contentView\": " + node("LinearLayout", 905, "") + ", \"contentViewBig\": {\"ref\": 905},"
					+ " \"onPopulate\": " + node("Sequence", "\"list_\": ["
							+ remote("SetCharSequence", "@id/_gen906", "\"method\": " + str("setText") + ", \"value\": " + js("sharedData.get('pct') + '%'")) + ","
							+ remote("SetInt", "@id/_gen906", "\"method\": " + str("setTextColor") + ", \"value\": " + integer(0xFF00FF00)) + ","
							+ remote("SetProgress", "@id/_gen907", "\"method\": " + str("setProgress") + ", \"value\": " + js("sharedData.get('pct')") + ", \"max\": " + integer(100)) + ","
							+ remote("SetOnClickPendingIntent", "@id/_gen906", "\"pendingIntent\": "
									+ node("PendingIntent.StartActivity", "\"intent\": " + js("new Packages.android.content.Intent('open.detail')"))) + ","
							+ remote("SetCharSequence", "@id/_gen906", "\"remoteViews\": " + js("remoteViewsBig") + ", \"method\": "
									+ str("setText") + ", \"value\": " + str("Details"))
							+ "]"))) + ","
			+ node("Notification.Show", 909, "\"channel\": " + str("nochannel") + ", \"notification\": "
					+ node("Notification", "\"icon\": " + ICON + ", \"title\": " + str("Plain"))) + ","
			+ node("Media.Player", 910, "\"source\": " + str("/music/clip.mp3") + ", \"prepare\": " + TRUE + ", \"start\": " + TRUE + ","
					+ " \"syncWithActivity\": " + TRUE + ", \"onPrepared\": " + log("player", "(thePlayer = player, 'prepared ')") + ","
					+ " \"onComplete\": " + log("player", "'complete '")) + ","
			+ node("Media.Player.Pause", 911, "\"player\": " + js("thePlayer")) + ","
			+ node("Media.Player.Start", 912, "\"player\": " + js("thePlayer")) + ","
			+ node("Media.Player.Stop", 913, "\"player\": " + js("thePlayer")) + ","
			+ node("Media.Player.Prepare", 914, "\"player\": " + js("thePlayer")) + ","
			+ node("Media.Player.PrepareAsync", 915, "\"player\": " + js("thePlayer")) + ","
			+ node("Media.Player.Release", 916, "\"player\": " + js("thePlayer")) + ","
			+ node("Media.Player", 917, "\"display\": " + js("sharedData.get('holder')")) + ","
			+ node("VideoView.Start", 931, "\"view\": " + node("IdReference", "\"ref\": \"@id/_gen930\"") + ", \"source\": " + str("/video/clip.mp4")) + ","
			+ node("VideoView.Pause", 932, "\"view\": " + node("IdReference", "\"ref\": \"@id/_gen930\"")) + ","
			+ node("VideoView.Resume", 933, "\"view\": " + node("IdReference", "\"ref\": \"@id/_gen930\"")) + ","
			+ node("VideoView.SeekTo", 934, "\"view\": " + node("IdReference", "\"ref\": \"@id/_gen930\"") + ", \"position\": " + integer(1500)) + ","
			+ node("VideoView.CurrentPosition", 935, "\"view\": " + node("IdReference", "\"ref\": \"@id/_gen930\"")) + ","
			+ node("AudioService.Play", 940, "\"service\": " + str("BackgroundAudio") + ", \"source\": " + str("/music/song.mp3")) + ","
			+ node("AudioService.Play", 941, "\"service\": " + str("BackgroundAudio") + ", \"source\": " + str("/music/broken.mp3")) + ","
			+ node("AudioService.Play", 949, "\"service\": " + str("Nowhere") + ", \"source\": " + str("/music/song.mp3")));

	/**
	 * Robolectric's application; started activities, started services and notifications are read
	 * from its shadows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by each test from Apps.start; pausing and resuming it drives the player's
	 * syncWithActivity.
	 */
	private ActivityController<Main> main;

	@After
	public void tearDown() throws Exception {
		// Clears the definition so that each test loads its own.
		Apps.use(null);
		// The log scripts append rather than overwrite, so values such as "audio" would otherwise
		// carry over into the next test.
		Easy.sharedData.clear();
	}

	private static void idleFor(int ms) {
		// Moves the main looper clock forward by ms and runs everything that falls due, including
		// delayed tasks that idle() leaves queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private ShadowNotificationManager notifications() {
		// The shadow records the notify calls made by nodes and the service, keyed by notification
		// id.
		return shadowOf(app.getSystemService(NotificationManager.class));
	}

	@Test
	public void notificationShownThenUpdated() throws Exception {
		main = Apps.start(DEFINITION);
		// The pct value is read by the notification's scripts each time the node runs, so it is
		// set before each run.
		Easy.sharedData.put("pct", 40);
		run(main, 900);
		Easy.sharedData.put("pct", 80);
		// The second run uses the same id 5, so it replaces the first notification: the count
		// stays 1 and every value reflects pct 80.
		run(main, 900);

		assertEquals(1, notifications().size());
		android.app.Notification n = notifications().getNotification(5);
		assertEquals("alerts", n.getChannelId());
		assertEquals(NotificationManager.IMPORTANCE_HIGH,
				app.getSystemService(NotificationManager.class).getNotificationChannel("alerts").getImportance());
		assertEquals("Open", n.actions[0].title.toString());
		// Each action's PendingIntent keeps the intent built by its own script, so the extras read
		// "a" and "b" in order.
		assertEquals("a b", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("item") + " "
				+ shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("item"));
		assertEquals(80, n.extras.getInt(android.app.Notification.EXTRA_PROGRESS));
		NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
		assertEquals("Chat", style.getConversationTitle());
		assertEquals("Hi", style.getMessages().get(0).getText());
		assertEquals("Ann", style.getMessages().get(0).getPerson().getName());

		// The content RemoteViews is applied into a throwaway parent to check the onPopulate
		// actions: text "80%" from pct + '%', colour 0xFF00FF00, and progress 80 of 100.
		View content = n.contentView.apply(app, new FrameLayout(app));
		TextView text = content.findViewWithTag("906");
		assertEquals("80%", text.getText().toString());
		assertEquals(0xFF00FF00, text.getCurrentTextColor());
		assertEquals(80, ((ProgressBar) content.findViewWithTag("907")).getProgress());
		// The click fires the SetOnClickPendingIntent, which the shadow records as a started
		// activity with action open.detail.
		text.performClick();
		assertEquals("open.detail", shadowOf(app).getNextStartedActivity().getAction());
		// The last onPopulate action targets remoteViewsBig, so "Details" appears only in the big
		// view.
		View big = n.bigContentView.apply(app, new FrameLayout(app));
		assertEquals("Details", ((TextView) big.findViewWithTag("906")).getText().toString());
	}

	@Test
	public void playerPlaysInTheScreenAndFollowsItsActions() throws Exception {
		// Registered before the app starts, so the shadow player can load this source: 1000 ms
		// long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(toDataSource("/music/clip.mp3"), new MediaInfo(1000, 0));
		main = Apps.start(DEFINITION);
		// run returns the node's result, here the MediaPlayer it created.
		ShadowMediaPlayer player = shadowOf((MediaPlayer) run(main, 910));
		// Lets the prepared callback run; its script stores the player as thePlayer, which nodes
		// 911 to 916 use.
		idle();
		assertEquals("prepared ", Easy.sharedData.get("player"));
		assertEquals(STARTED, player.getState());
		// Because of syncWithActivity, pausing the activity pauses the player and resuming starts
		// it again.
		main.pause();
		assertEquals(PAUSED, player.getState());
		main.resume();
		assertEquals(STARTED, player.getState());

		run(main, 911);
		assertEquals(PAUSED, player.getState());
		run(main, 912);
		// 2000 ms runs past the 1000 ms duration, so playback completes and onComplete appends
		// 'complete '.
		idleFor(2000);
		assertEquals(PLAYBACK_COMPLETED, player.getState());
		assertEquals("prepared complete ", Easy.sharedData.get("player"));
		run(main, 913);
		assertEquals(STOPPED, player.getState());
		// Synchronous Prepare from STOPPED gives PREPARED. The player is stopped again before
		// PrepareAsync, because Android only lets a prepare start from a stopped or initialized
		// player.
		run(main, 914);
		assertEquals(PREPARED, player.getState());
		run(main, 913);
		run(main, 915);
		idle();
		// The async preparation fires onPrepared again, appending a second 'prepared '; only this
		// prefix is checked.
		assertTrue(Easy.sharedData.get("player").toString().startsWith("prepared complete prepared "));
		run(main, 916);
		assertEquals(END, player.getState());

		// A display whose surface already exists is attached at once.
		Surface surface = new Surface(new SurfaceTexture(0));
		// The proxy answers getSurface with the real surface and returns null for every other
		// SurfaceHolder method.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(p, m, a) -> m.getName().equals("getSurface") ? surface : null);
		Easy.sharedData.put("holder", holder);
		// Node 917 reads the holder from sharedData as its display; the player's mSurfaceHolder
		// field shows that it was set.
		assertSame(holder, ReflectionHelpers.getField(run(main, 917), "mSurfaceHolder"));
	}

	@Test
	public void videoViewPlaysWithControls() throws Exception {
		main = Apps.start(DEFINITION);
		// The VideoView comes from the ContentFragment layout and is found by its node id as tag.
		android.widget.VideoView view = main.get().getWindow().getDecorView().findViewWithTag("930");
		ShadowVideoView video = shadowOf(view);
		run(main, 931);
		assertEquals("/video/clip.mp4", video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// The shadow does not prepare by itself, so the listener is called directly to run the
		// onPrepared script.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals("ready", Easy.sharedData.get("video"));
		// controls: true attaches a MediaController to the view.
		assertNotNull(ReflectionHelpers.getField(view, "mMediaController"));
		run(main, 932);
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		run(main, 933);
		assertEquals(ShadowVideoView.RESUME, video.getCurrentVideoState());
		// Both the seek node and the position node return 1500, the position set by SeekTo.
		assertEquals(1500, run(main, 934));
		assertEquals(1500, run(main, 935));
	}

	@Test
	public void audioServicePlaysInTheForegroundAndReports() throws Exception {
		// The song lasts 1000 ms. The broken clip reports an error (what 1, extra 2) 100 ms into
		// playback.
		ShadowMediaPlayer.addMediaInfo(toDataSource("/music/song.mp3"), new MediaInfo(1000, 0));
		MediaInfo broken = new MediaInfo(1000, 0);
		broken.scheduleErrorAtOffset(100, 1, 2);
		ShadowMediaPlayer.addMediaInfo(toDataSource("/music/broken.mp3"), broken);
		main = Apps.start(DEFINITION);
		// Running the node only records a start intent; Robolectric does not run started services,
		// so the test builds the service from that intent.
		run(main, 940);
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundAudio.class.getName(), play.getComponent().getClassName());
		ServiceController<BackgroundAudio> service =
				Robolectric.buildService(BackgroundAudio.class, play).create().startCommand(0, 1);
		idle();
		ShadowService shadow = shadowOf(service.get());
		// The service runs in the foreground under the notificationId 7 given in the definition.
		assertEquals(7, shadow.getLastForegroundNotificationId());
		assertFalse(shadow.isForegroundStopped());
		assertEquals("prepared ", Easy.sharedData.get("audio"));
		// The title script is evaluated against the service, so it reads "Playing" while the
		// player runs.
		assertEquals("Playing", title(7));

		// FLAG_NO_CREATE only returns an existing PendingIntent, so this finds the click broadcast
		// the notification registered for TextView 925.
		PendingIntent click = PendingIntent.getBroadcast(app, 1, new Intent("click._gen925").setPackage(app.getPackageName()),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		click.send();
		// 300 ms covers several 100 ms refreshes, so the title shows "Stopped" after the toggle.
		idleFor(300);
		assertEquals("Stopped", title(7));
		click.send();
		// The second click resumes playback, and 2000 ms passes the end of the song, so
		// onCompletion appends 'done '.
		idleFor(2000);
		assertEquals("prepared done ", Easy.sharedData.get("audio"));
		// One letter per state change: playing, stopped by the click, playing again, stopped at
		// completion.
		assertEquals("PSPS", Easy.sharedData.get("states"));

		run(main, 941);
		// Delivered to the same service as start id 2. The 500 ms cover the error at 100 ms, and
		// the log shows error followed by done.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		idleFor(500);
		assertEquals("prepared done prepared error done ", Easy.sharedData.get("audio"));

		// Unpaused while still preparing, the player is not started early (an error) but once prepared.
		ShadowMediaPlayer.addMediaInfo(toDataSource("/music/slow.mp3"), new MediaInfo(1000, 50));
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		// The EMULATE setting applies only while this start command runs and is cleared right
		// after.
		service.withIntent(new Intent(play).putExtra(AudioService.SOURCE, "/music/slow.mp3")).startCommand(0, 3);
		System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		// The unpause command arrives while the slow source, with its 50 ms preparation delay, is
		// still preparing.
		service.withIntent(new Intent(play).putExtra(AudioService.COMMAND, AudioService.COMMAND_UNPAUSE)).startCommand(0, 4);
		// The player is reached through the service's private easy field and its easyService.
		ShadowMediaPlayer slow = shadowOf(((AudioService) ((Easy) ReflectionHelpers.getField(service.get(), "easy")).easyService).getPlayer());
		assertEquals(PREPARING, slow.getState());
		// After 100 ms, preparation has finished and the held-back start has taken effect.
		idleFor(100);
		assertEquals(STARTED, slow.getState());
	}

	private String title(int id) {
		// Reads the title of the notification currently posted under this id, which the service
		// rebuilds at its update rate.
		return notifications().getNotification(id).extras.getString(android.app.Notification.EXTRA_TITLE);
	}

	@Test
	public void unknownChannelIsPassedOnAndUnknownServiceReported() throws Exception {
		main = Apps.start(DEFINITION);
		// Node 909 gives no id, and its notification is found under id 1. The undeclared channel
		// name is passed on as it is.
		run(main, 909);
		assertEquals("nochannel", notifications().getNotification(1).getChannelId());
		try {
			// The definition has no service named Nowhere. The run surfaces a RuntimeException
			// whose cause is an AppError, and fail() catches the case where nothing is thrown.
			run(main, 949);
			fail();
		} catch (RuntimeException e) {
			assertEquals("No service with this name: Nowhere", ((CommonNode.AppError) e.getCause()).getDetail());
		}
	}
}
