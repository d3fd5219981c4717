/*
 * Shows a single button that pauses playback through a PlayerService it binds to after start. The
 * button lives in a static field so code outside the activity can change its image. Until the
 * binding connects, or when no service runs, taps do nothing.
 */
package com.evvotia.mymusic.komedilucu.sinetronrcti.purapurahaji;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;

/**
 * Opened by the player's notification; its button toggles playback through the running
 * PlayerService, which sets the button's image.
 */
public class PreviewActivity extends Activity {

    /**
     * Static so it can be reached outside the activity; onDestroy sets it back to null, so a
     * destroyed view never stays reachable here.
     */
    public static ImageButton playPauseButton;
    PlayerService playerService;

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Arrives asynchronously after bindService, so it is null for the first moments after
            // onCreate.
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        playPauseButton = findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null before the connection, after a disconnect, or when no service was running,
                // and then the tap is ignored.
                if (playerService != null) {
                    playerService.pauseTrack();
                }
            }
        });
        // Flags 0: binds only to a service that a start intent already created.
        bindService(new Intent(this, PlayerService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        // Matches the bindService in onCreate; each bind needs exactly one unbind.
        unbindService(connection);
        playPauseButton = null;
        super.onDestroy();
    }
}
