package com.evvotia.mymusic.komedilucu.sinetronrcti.purapurahaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Drives PlayerService and PreviewActivity as Android does; Robolectric's MediaPlayer plays. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final ArrayList<ItemListTrack> songs = new ArrayList<>();
    ServiceController<PlayerService> controller;

    @Before
    public void addTracks() {
        for (int i = 0; i < 3; i++) {
            String path = "http://localhost/song " + i + ".mp3";
            songs.add(new ItemListTrack("id" + i, "Song " + i, path, "lyrics " + i));
            // Each track's length tells which one prepared last.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path.replace(" ", "%20")), new MediaInfo(60000 + i * 1000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(70000 + i * 1000, 0));
        }
    }

    @After
    public void stopService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    PlayerService start(String activity, int selected) {
        Intent intent = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
        if (controller == null) {
            controller = Robolectric.buildService(PlayerService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DataSource playing() {
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        return shadowOf(PlayerService.mediaPlayer).getDataSource();
    }

    Notification notification() {
        assertEquals(5, shadowOf(controller.get()).getLastForegroundNotificationId());
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    String shownName() {
        FrameLayout parent = new FrameLayout(app);
        return ((TextView) notification().contentView.apply(app, parent).findViewById(R.id.player_song_name)).getText().toString();
    }

    Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void startStreamsTheSelectedTrackAndPostsItsNotification() {
        PlayerService service = start("search", 1);

        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals(app.getString(R.string.app_name), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.layout.player_small_notification, notification().contentView.getLayoutId());
        assertEquals("Song 1", shownName());
        assertEquals(DataSource.toDataSource("http://localhost/song%201.mp3"), playing());
        assertEquals(61000, service.maxDurations());
    }

    @Test
    public void offlineStartPlaysTheRawPath() {
        start("offline", 2);

        assertEquals(DataSource.toDataSource("http://localhost/song 2.mp3"), playing());
    }

    @Test
    public void previewButtonFromTheNotificationPausesThroughTheBoundService() {
        PlayerService service = start("search", 0);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();

        Robolectric.buildActivity(PreviewActivity.class, tap).setup();
        idle();
        PreviewActivity.playPauseButton.performClick();

        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }
}
