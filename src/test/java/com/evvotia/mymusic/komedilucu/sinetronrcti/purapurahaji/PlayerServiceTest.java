/*
 * Starts PlayerService with a three-track playlist, presses its notification buttons by
 * broadcasting their actions, and checks the shared static MediaPlayer, the broadcasts the service
 * sends and the foreground notification it posts. Every step ends by idling the main looper, since
 * shadow player callbacks, timed playback and broadcast delivery are queued there. PreviewActivity
 * is built from the notification's own content intent and bound to the same service instance, so
 * its static button reflects what the service sets.
 */
package com.evvotia.mymusic.komedilucu.sinetronrcti.purapurahaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Drives PlayerService and PreviewActivity as Android does; Robolectric's MediaPlayer plays. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * The application that receives broadcasts and records sent broadcasts, bind targets and
     * started activities.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Passed whole as the SONGS extra; ArrayList and ItemListTrack are both Serializable.
     */
    final ArrayList<ItemListTrack> songs = new ArrayList<>();
    /**
     * Null until the first start; a test that destroys it itself resets it to null so close() does
     * not destroy twice.
     */
    ServiceController<PlayerService> controller;
    /**
     * Set only by openPreview.
     */
    ActivityController<PreviewActivity> preview;

    @Before
    public void addTracks() {
        // Three tracks, indices 0 to 2, so wrap-around goes 0 to 2 backward and 2 to 0 forward.
        for (int i = 0; i < 3; i++) {
            String path = "http://localhost/song " + i + ".mp3";
            songs.add(new ItemListTrack("id" + i, "Song " + i, path, "lyrics " + i));
            // Each track's length tells which one prepared last.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path.replace(" ", "%20")), new MediaInfo(60000 + i * 1000, 0));
            // The raw form gets 70000 + i*1000 ms and the %20 form 60000 + i*1000, so track 1
            // reporting 61000 proves the encoded URL opened, while 71000 would mean the raw one.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(70000 + i * 1000, 0));
        }
    }

    @After
    public void close() {
        // Activity first, so its unbind runs while the service still exists.
        if (preview != null) {
            preview.destroy();
        }
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Creates the service only on the first call; later calls hand another start command to the
     * same instance, as a repeated startService would.
     */
    PlayerService start(String activity, int selected) {
        Intent intent = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
        if (controller == null) {
            controller = Robolectric.buildService(PlayerService.class, intent).create();
        }
        // Start flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Lets queued prepare callbacks run so the player is actually playing on return.
        idle();
        return controller.get();
    }

    void press(String action) {
        // Sent app-wide, so it reaches whatever receiver the service registered for that action;
        // idle delivers it.
        app.sendBroadcast(new Intent(action));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DataSource playing() {
        // Fails at once if nothing plays, before reading the data source of the static player.
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        return shadowOf(PlayerService.mediaPlayer).getDataSource();
    }

    static DataSource stream(int track) {
        // The space written as %20, the form search and main modes stream; offline mode uses the
        // raw path.
        return DataSource.toDataSource("http://localhost/song%20" + track + ".mp3");
    }

    Notification notification() {
        // Also requires the foreground notification id to be 5.
        assertEquals(5, shadowOf(controller.get()).getLastForegroundNotificationId());
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    View notificationView() {
        // Inflates the RemoteViews into a throwaway parent so visibility and text can be read.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    String shownName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    Intent lastBroadcast(String action) {
        // Later matches overwrite earlier ones, giving the newest; null when no broadcast had that
        // action.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    void openPreview(PlayerService service) {
        // Without this registration the activity's bindService finds no binder and its
        // playerService stays null.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        // Uses the intent saved in the notification's PendingIntent so the activity gets the same
        // extras a tap would; setup runs create, start and resume.
        preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(notification().contentIntent).getSavedIntent()).setup();
        // onServiceConnected is delivered through the looper.
        idle();
    }

    static int buttonImage() {
        // Reports the resource id the drawable was created from, for comparison with R.mipmap
        // values.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startStreamsTheSelectedTrackAndPostsItsNotification() {
        PlayerService service = start("search", 1);

        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals(app.getString(R.string.app_name), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.layout.player_small_notification, notification().contentView.getLayoutId());
        assertEquals("Song 1", shownName());
        assertEquals(stream(1), playing());
        // 61000 = 60000 + 1*1000, the length registered for track 1's encoded URL.
        assertEquals(61000, service.maxDurations());
    }

    @Test
    public void offlineStartPlaysTheRawPath() {
        start("offline", 2);

        // Offline mode keeps the space unencoded.
        assertEquals(DataSource.toDataSource("http://localhost/song 2.mp3"), playing());
    }

    @Test
    public void secondStartReplacesThePlayerAndTheButtonsActOnce() {
        start("search", 0);
        MediaPlayer first = PlayerService.mediaPlayer;

        start("search", 1);
        // The replaced player has been released.
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(stream(1), playing());

        // A single step from 1 to 2 shows each button acts once even after two starts.
        press(PlayerService.NOTIFY_NEXT);
        assertEquals(stream(2), playing());
    }

    @Test
    public void unopenableTrackKeepsTheServiceRunning() {
        // Opening stream 0 now throws IOException.
        ShadowMediaPlayer.addException(stream(0), new IOException("unreachable"));

        start("search", 0);

        assertFalse(PlayerService.mediaPlayer.isPlaying());
        // The notification is still posted with the track's name although nothing plays.
        assertEquals("Song 0", shownName());
    }

    @Test
    public void notificationPauseAndPlayToggleThePlayerButtonsAndPreviewImage() {
        PlayerService service = start("search", 1);
        // Playback advances to 5000 ms before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        press(PlayerService.NOTIFY_PAUSE);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_play).getVisibility());
        assertEquals("Song 1", shownName());

        // Opened while paused, so the following presses must also update the preview button.
        openPreview(service);
        press(PlayerService.NOTIFY_PLAY);
        assertEquals(stream(1), playing());
        // Resumes where it paused.
        assertEquals(5000, service.currentPositions());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_play).getVisibility());
        // pausse is shown while playing, playys after pausing.
        assertEquals(R.mipmap.pausse, buttonImage());

        press(PlayerService.NOTIFY_PAUSE);
        assertEquals(R.mipmap.playys, buttonImage());
    }

    @Test
    public void notificationNextAndPreviousWrapAround() {
        start("search", 0);
        MediaPlayer first = PlayerService.mediaPlayer;

        // From index 0, previous wraps to the last index, 2.
        press(PlayerService.NOTIFY_PREVIOUS);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(2, change.getIntExtra("SELECT", -1));
        assertEquals("id2", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 2", change.getStringExtra("LYRICS"));
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(stream(2), playing());
        assertEquals("Song 2", shownName());

        // From index 2, next wraps to 0.
        press(PlayerService.NOTIFY_NEXT);
        assertEquals(0, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertEquals(stream(0), playing());
        assertEquals("Song 0", shownName());
    }

    @Test
    public void mainModeChangeReportsTheRandomTrackThatPlays() {
        start("main", 0);

        // Random picks: repeat so that a report of the requested index would show.
        for (int i = 0; i < 12; i++) {
            // Each press picks an index at random; the reported SELECT must agree with the id,
            // lyrics, stream and shown name.
            press(PlayerService.NOTIFY_NEXT);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertEquals("id" + select, change.getStringExtra("TRACKID"));
            assertEquals("lyrics " + select, change.getStringExtra("LYRICS"));
            assertEquals(stream(select), playing());
            assertEquals("Song " + select, shownName());
        }
    }

    /**
     * Carries the status that System.exit received, so the test catches the exit instead of the
     * JVM ending.
     */
    static class ExitException extends SecurityException {
        final int status;

        ExitException(int status) {
            this.status = status;
        }
    }

    @Test
    public void notificationCloseEndsTheProcess() {
        start("search", 0);
        SecurityManager old = System.getSecurityManager();
        // checkExit throws before the exit takes place; the empty checkPermission lets every other
        // check pass, including restoring the old manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitException(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            press(PlayerService.NOTIFY_CLOSE);
            // Reached only if the close broadcast never called System.exit.
            fail("the process did not end");
        } catch (ExitException e) {
            assertEquals(0, e.status);
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test
    public void finishedTrackStreamsTheNextWithWraparound() {
        start("search", 2);

        // Track 2's stream lasts 62000 ms; 1 ms beyond that ends it, and the next index (2 + 1)
        // wraps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(62001));

        Intent completed = lastBroadcast(PlayerService.INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED");
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertEquals(stream(0), playing());
    }

    @Test
    public void notificationTapOpensPreviewOfTheLastStartedTrack() throws Exception {
        start("search", 0);
        // The second start updates the notification's content intent to track 1.
        start("search", 1);

        // Fires the pending intent as a tap would; the started activity is recorded.
        notification().contentIntent.send();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("SELECT", -1));
        assertEquals("lyrics 1", opened.getStringExtra("LYRICS"));
        assertEquals("notification", opened.getStringExtra("NOTI"));
    }

    @Test
    public void boundClientCallsActOnTheSharedPlayer() {
        start("search", 0);
        // Gets the service through its binder, as PreviewActivity does.
        PlayerService service = ((PlayerService.PlayerBinder) controller.get().onBind(null)).getService();

        service.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        // From paused, the first call returns true and resumes at 3000 ms; the second call returns
        // false.
        assertTrue(service.mPausePlay(3000));
        idle();
        assertEquals(3000, service.currentPositions());
        assertFalse(service.mPausePlay(0));
        service.seekPosition(5000);
        idle();
        assertEquals(5000, service.currentPositions());
        assertTrue(PlayerService.mediaPlayer.isPlaying());

        service.changeTrack(2);
        idle();
        assertEquals(stream(2), playing());
        // 62000 = 60000 + 2*1000 for track 2's encoded URL.
        assertEquals(62000, service.maxDurations());
    }

    @Test
    public void stopReleasesThePlayerAndTheButtonsAndLaterCallsStayHarmless() {
        start("search", 0);
        MediaPlayer player = PlayerService.mediaPlayer;

        // Set to null so close() does not destroy it a second time.
        controller.destroy();
        controller = null;
        assertEquals(State.END, shadowOf(player).getState());
        assertNull(PlayerService.mediaPlayer);
        // No receiver is left for the button actions.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());

        // A client binding anew finds the playlist but no player and no notification yet.
        controller = Robolectric.buildService(PlayerService.class).create();
        // pauseTrack while no player exists must not throw.
        controller.get().pauseTrack();
        controller.get().changeTrack(1);
        idle();
        assertEquals(stream(1), playing());
        // No start command arrived, so no foreground notification exists yet.
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void previewButtonFromTheNotificationPausesThroughTheBoundService() {
        openPreview(start("search", 0));

        // Goes through the bound service, which both pauses and swaps the image.
        PreviewActivity.playPauseButton.performClick();

        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, buttonImage());
    }
}
