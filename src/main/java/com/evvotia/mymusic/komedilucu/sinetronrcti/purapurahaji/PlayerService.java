/*
 * Plays tracks from a list handed over in the start intent, inside a foreground service whose
 * MediaPlayer, list and index sit in static fields that activities can read. onStartCommand stores
 * the list, index and mode, posts a notification with custom previous/play/pause/next/close
 * buttons, and prepares the chosen track asynchronously. changeTrack, onCompletion and the
 * notification receiver pick a new index and rebuild the MediaPlayer the same way. Bound clients
 * reach the instance through PlayerBinder to toggle, seek and read positions. Mode "main" chooses
 * random tracks, "offline" uses each track URL unchanged, and any other mode encodes spaces as
 * %20.
 */
package com.evvotia.mymusic.komedilucu.sinetronrcti.purapurahaji;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener  {

    /**
     * Returned by onBind so that clients bound in the same process can get this service instance.
     */
    final IBinder mBinder = new PlayerBinder();
    public static final String INTENT_BASE_NAME = "com.evvotia.mymusic.komedilucu.sinetronrcti.purapurahaji.PlayerService";
    /**
     * Unlike ACTION_PLAY_COMPLETED, this action and ACTION_PLAY_CHANGE are bare strings without
     * the INTENT_BASE_NAME prefix, so receivers must match them exactly.
     */
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    /**
     * Each track start, change or completion releases the previous instance and assigns a new one
     * here, so a reference held elsewhere may point at a released player.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Replaced as a whole by each start command; currentSelected indexes into this list.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    public static String track_url_start;
    public static String currentActivity, trackID;



    /**
     * Actions sent by the notification buttons; onCreate registers playerReceiver for all five of
     * them.
     */
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";
    /**
     * Index of the current track, kept within 0..songArray.size()-1 by the wrap-around logic in
     * onCompletion and playerReceiver.
     */
    public static int currentSelected = 0;
    RemoteViews contentView;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Length in milliseconds of the most recently prepared track; 0 until the first preparation
     * completes.
     */
    public static int duration=0;

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer)
        {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Unchecked cast; the start intent must carry a serializable list of ItemListTrack under
        // "SONGS".
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");

        // Falls back to the first track when "SELECTED" is absent.
        currentSelected = intent.getIntExtra("SELECTED",0);
        // Must not be null, because the equals calls on it below and in changeTrack and
        // onCompletion would throw.
        currentActivity = intent.getStringExtra("ACTIVITY");

        // Removes any earlier foreground notification before showNotification() posts a new one
        // under the same id 5.
        stopForeground(true);

        // For example, "a b.mp3" becomes "a%20b.mp3"; the offline branch below overwrites this
        // with the raw URL.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");

        if (currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        // Tells listeners which index is starting, under the "SELECT" extra.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        showNotification(songArray,currentSelected);

        // Stops and frees any player from an earlier start so that only one track plays at a time.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if(!mediaPlayer.isPlaying()){

            try
            {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                // Playback starts only once async preparation finishes; duration stays at its
                // previous value until then.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        duration = mediaPlayer.getDuration();
                    }
                });

            } catch (Exception e)
            {

            }
        }
        // START_NOT_STICKY means the system will not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }


    /**
     * Hands bound clients the enclosing service so they can call its public player methods
     * directly.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            // Return this instance so clients can call public methods
            return PlayerService.this;
        }
    }


    /**
     * Toggles playback through mPausePlay, then shows the pause icon on PreviewActivity's button
     * when playback resumed and the play icon when it paused.
     */
    public void pauseTrack(){
        Drawable drawable;
        //check would media player has started

        if (mediaPlayer != null){
            // Passing the current position makes a resume continue exactly where playback stopped.
            if (mPausePlay(mediaPlayer.getCurrentPosition())){


                Resources res = getResources();
                //there is differencent version of getDrawable
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                }else{
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                //display the pause image in the ImageButton

                if (PreviewActivity.playPauseButton != null){
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }else{
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                }else{
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null){
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }
        }

    }

    /**
     * In "main" mode the requested position is replaced by a random index, which the broadcast
     * reports.
     */
    public void changeTrack(int position){
        // The list must not be empty: Random.nextInt(0) throws, and get would be out of range.
        currentSelected = position;
        if (currentActivity.equals("main")) {
            // With 10 tracks this yields 0 to 9 and can repeat the current track; it replaces
            // position even when it came from next or previous.
            currentSelected = new Random().nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else{
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        }

        // The change broadcast carries the chosen index, its track id and its lyrics, so listeners
        // can update their views.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);

        if (mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if(!mediaPlayer.isPlaying()){

            try
            {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        duration = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception e)
            {

            }
        }
        // notificationBuilder is null until showNotification() has run; reposting with id 5
        // updates the existing notification instead of adding one.
        if (notificationBuilder != null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }
    }



    /**
     * Returns true when it started playback from msec, false when it paused; mediaPlayer must be
     * non-null.
     */
    public boolean mPausePlay(int msec) {
        //if music player is playing, pause it
        //else play it from msec
        boolean started = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

        } else {
            mediaPlayer.seekTo(msec);
            mediaPlayer.start();
            started=true;
        }
        return started;
    }

    /**
     * Also starts playback, so seeking while paused resumes the track.
     */
    public void seekPosition(int msec){
        mediaPlayer.seekTo(msec);
        mediaPlayer.start();
    }

    /**
     * Returns the cached value, so while a new track is still preparing it still holds the
     * previous track's length.
     */
    public int maxDurations(){
        return duration;
    }

    /**
     * Needs a non-null mediaPlayer; it is null only between a release and the next assignment.
     */
    public int currentPositions(){
        return mediaPlayer.getCurrentPosition() ;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder ;
    }
    //end of player actions

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Advances with wrap-around: with 5 tracks, index 4 goes to 0 and index 2 goes to 3.
        if (currentSelected == songArray.size()-1){
            currentSelected = 0;
        }else{
            currentSelected++;
        }

        // In "main" mode the sequential advance above is discarded for a random index.
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else{
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        }

        // The completion broadcast reports the index and id of the track about to play, not the
        // one that finished.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        if (mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if(!mediaPlayer.isPlaying()){

            try
            {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        duration = mediaPlayer.getDuration();
                    }
                });

            } catch (Exception e)
            {

            }
        }
    }

    /**
     * Checks isPlaying before stop, so a player that was never started is released without a stop
     * call.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        if(mediaPlayer!=null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The receiver field is initialised with the instance, so this unregisters the
        // registration made in onCreate.
        if (playerReceiver != null) unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Registration here pairs with the unregister in onDestroy for the service's whole
        // lifetime.
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFY_CLOSE);
        filter.addAction(NOTIFY_NEXT);
        filter.addAction(NOTIFY_PAUSE);
        filter.addAction(NOTIFY_PLAY);
        filter.addAction(NOTIFY_PREVIOUS);
        registerReceiver(playerReceiver, filter);
    }


    public void showNotification(ArrayList<ItemListTrack> songs, int position){
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("SELECT", position);
        intent.putExtra("LYRICS", songs.get(position).getTrackLyrics());
        intent.putExtra("NOTI", "notification");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens PreviewActivity on the latest track.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

        // A fresh RemoteViews on each call, so button visibilities set earlier by playerReceiver
        // are not carried over.
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

        notificationBuilder = new NotificationCompat.Builder(this)
                // Set required fields, including the small icon, the
                // notification title, and text.
                .setContentTitle(getText(R.string.app_name))
                .setContentText(songs.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);

        // Writes the track name into the custom layout; setContentText above only fills the
        // standard text.
        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songs.get(position).getTrackName());

        setListeners(contentView);

        // Id 5 is shared by every startForeground call here, so each repost replaces this
        // notification.
        startForeground(5, notificationBuilder.build());

    }

    /**
     * All five PendingIntents use request code 0 but distinct actions, so Android keeps them
     * separate instead of merging them.
     */
    public void setListeners(RemoteViews view){
        try {
            Intent intentPrevious = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, intentPrevious, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingIntentPrevious);

            Intent intentClose = new Intent(NOTIFY_CLOSE);
            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(getApplicationContext(), 0, intentClose, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingIntentClose);

            Intent intentPause = new Intent(NOTIFY_PAUSE);
            PendingIntent pendingIntentPause = PendingIntent.getBroadcast(getApplicationContext(), 0, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingIntentPause);

            Intent intentNext = new Intent(NOTIFY_NEXT);
            PendingIntent pendingIntentNext = PendingIntent.getBroadcast(getApplicationContext(), 0, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingIntentNext);

            Intent intentPlay = new Intent(NOTIFY_PLAY);
            PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingIntentPlay);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Play and pause both call the toggling pauseTrack and differ only in which button is
            // visible; all branches need notificationBuilder set by showNotification.
            if (intent.getAction().equals(NOTIFY_PLAY)){
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }else if (intent.getAction().equals(NOTIFY_PAUSE)){
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }else if (intent.getAction().equals(NOTIFY_NEXT)){
                // Wraps from the last track to the first before changeTrack, which may pick a
                // random index in "main" mode.
                if (currentSelected == songArray.size()-1){
                    currentSelected = 0;
                }else{
                    currentSelected++;
                }
                changeTrack(currentSelected);
                // Reads currentSelected after changeTrack, so the name matches the index it
                // actually chose.
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }else if (intent.getAction().equals(NOTIFY_CLOSE)){
                // Ends the whole app process at once; onDestroy does not run, so the player is not
                // released there.
                System.exit(0);
            }else if (intent.getAction().equals(NOTIFY_PREVIOUS)){
                // wrap around to the last track when going back from the first one
                if (currentSelected == 0){
                    currentSelected = songArray.size()-1;
                }else{
                    currentSelected--;
                }
                // As with next, changeTrack can replace this index with a random one in "main"
                // mode.
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }
        }
    };
}
