/*
 * Plays a list of tracks in the background as a foreground Android service, with a notification
 * that has previous, play, pause, next and close buttons. A start intent hands over the track
 * list, the selected index and a mode string. The service then builds the notification, prepares a
 * MediaPlayer for the selected track and registers a receiver for the notification buttons. Bound
 * clients reach the same instance through the binder to toggle playback, seek, and read the
 * duration and position. Track state lives in static fields, and each track change releases the
 * old player and prepares a new one asynchronously, with completion moving on to the next track.
 */
package com.seldelio.mystreaming.musicdrama.descendants2;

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

/**
 * Implements the completion listener so each new player reports the end of its track back to
 * onCompletion.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Shared by all instances and readable from other classes; null before the first start, after
     * release(), and after a track fails to load.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Track list taken from the SONGS extra; currentSelected indexes into it.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
    /**
     * currentSelected is the index of the current track. durt holds the duration in milliseconds
     * of the last prepared track: it is 0 until one is prepared, and it keeps the previous track's
     * value while a new one is preparing.
     */
    public static int currentSelected, durt = 0;

    public static final String INTENT_BASE_NAME = "com.seldelio.mystreaming.musicdrama.descendants2.PlayerService";
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";

    /**
     * These two actions are plain names without the INTENT_BASE_NAME prefix that
     * ACTION_PLAY_COMPLETED has, so receivers must filter on these exact strings.
     */
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_START = "PLAY_START";

    /**
     * currentActivity selects the mode. "offline" uses track URLs unchanged, and "main" replaces
     * each chosen track with a random pick. Any other value escapes spaces and plays in list
     * order. It must be set by a start intent before changeTrack or onCompletion run.
     */
    public static String trackID, track_url_start, currentActivity;

    final IBinder mBinder = new PlayerBinder();
    /**
     * Binder handed to bound clients; getService returns this running instance so they can call
     * its methods directly.
     */
    public  class PlayerBinder extends Binder{
        PlayerService getService(){
            return PlayerService.this;
        }
    }

    /**
     * Actions of the notification buttons; setListeners puts one in each button's PendingIntent
     * and playerReceiver matches on them.
     */
    public static final String
            NOTIFY_PREVIOUS = "com.seldelio.mystreaming.musicdrama.descendants2.PlayerServicemusicplayer.previous",
            NOTIFY_CLOSE = "com.seldelio.mystreaming.musicdrama.descendants2.PlayerServicemusicplayer.close",
            NOTIFY_PAUSE = "com.seldelio.mystreaming.musicdrama.descendants2.PlayerServicemusicplayer.pause",
            NOTIFY_NEXT = "com.seldelio.mystreaming.musicdrama.descendants2.PlayerServicemusicplayer.next",
            NOTIFY_PLAY = "com.seldelio.mystreaming.musicdrama.descendants2.PlayerServicemusicplayer.play";
    /**
     * Set by noti() and reused to update the notification.
     */
    RemoteViews contentView;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Keeps playerReceiver from being registered a second time on later starts.
     */
    boolean receiverRegistered;

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();

        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // getExtras() must not be null, so the start intent needs the SONGS extra. SELECTED
        // defaults to 0 and must be a valid index into the list.
        songArray = (ArrayList<ItemListTrack>)intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED" ,0);
        currentActivity = intent.getStringExtra("ACTIVITY");


        // Removes any notification from an earlier start before noti() posts a new one.
        stopForeground(true);
        // Spaces become %20 for streamed URLs, e.g. "my song.mp3" becomes "my%20song.mp3"; in
        // offline mode the path is used as it is.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        // Tells listeners which index started playing.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        // noti() runs before the receiver is registered, so notificationBuilder is set by the time
        // any button broadcast arrives.
        noti(songArray, currentSelected);

        // A player left from an earlier start is released, so only one track sounds at a time.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Playback begins only after preparation finishes, and the duration is
                        // read then because it is known only once the track is prepared.
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            }catch(Exception e){
                // A track that can't be opened leaves no half-set player for later stop() or start().
                e.printStackTrace();
                release();
            }
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        // From API 33 the receiver is registered not exported, so only this app's broadcasts reach
        // it; the notification intents set the package for that reason. It is registered on the
        // first start only, so a later start does not make each tap answered twice.
        if (!receiverRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(playerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(playerReceiver, intentFilter);
            }
            receiverRegistered = true;
        }

        // With START_NOT_STICKY the system does not recreate a killed service with a null intent,
        // which the extras reads above could not handle.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback for the notification buttons or a bound client, and sets the preview
     * screen's button icon to match: the pause icon while playing, the play icon while paused. It
     * does nothing when no player exists.
     */
    public void pauseTrack(){

            if (mediaPlayer != null) {

                Drawable drawable;
                // mPausePlay returns true only when it has just started playback.
                if (mPausePlay(mediaPlayer.getCurrentPosition())) {
                    Resources res = getResources();
                    // From Lollipop the theme-aware getDrawable overload is used; older versions
                    // take the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                    } else {
                        drawable = res.getDrawable(R.mipmap.pausse);
                    }
                    // The preview screen's button is a static field that may be null, so it is
                    // checked before use.
                    if (PreviewActivity.playPauseButton != null) {
                        PreviewActivity.playPauseButton.setImageDrawable(drawable );
                    }
                } else {
                    Resources res = getResources();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                    } else {
                        drawable = res.getDrawable(R.mipmap.playys);
                    }
                    if (PreviewActivity.playPauseButton != null) {
                        PreviewActivity.playPauseButton.setImageDrawable(drawable );
                    }
                }


            }

    }

    /**
     * Switches to the track at position, or to a random index in main mode, tells listeners,
     * replaces the player and refreshes the notification text. The SELECT extra carries the
     * requested position, while TRACKID and LYRICS come from the index actually chosen, so in main
     * mode they can point at different tracks.
     */
    public void changeTrack(final int position){

        currentSelected = position;

        if (currentActivity.equals("main")) {
            Random random = new Random();
            // nextInt(size) gives 0 to size-1, e.g. 0 to 9 for ten tracks; an empty list throws
            // here.
            currentSelected = random.nextInt(songArray.size());
        }


        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else{
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", position);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);

        // The old player is stopped and released before a new one is built, so the old track stops
        // before the new one loads.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();

                    }
                });
            }catch(Exception e){
                e.printStackTrace();
                release();
            }
        }

        // notificationBuilder stays null until noti() has run, so the notification text is refreshed
        // only when one exists.
        if (notificationBuilder != null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            // Id 5 is used for every foreground call, so each call replaces the one notification
            // rather than adding another.
            startForeground(5, notificationBuilder.build());
        }
    }

    /**
     * Returns true when it started playback and false when it paused. Resuming seeks to pos first;
     * pauseTrack passes the current position, so playback continues where it stopped. It needs a
     * non-null player.
     */
    public boolean mPausePlay(int pos) {

        boolean started = false;

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            started = false;
        } else {
            mediaPlayer.seekTo(pos);
            mediaPlayer.start();
            started = true;
        }
        return started;
    }

    /**
     * Jumps to progressChange milliseconds and starts playing even if the track was paused.
     */
    public void seekPosition(int progressChange){
        mediaPlayer.seekTo(progressChange );
        mediaPlayer.start();
    }

    /**
     * Returns 0 before any track has been prepared.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Needs a player to exist; the field is null after a failed load or after release().
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable

    @Override
    public IBinder onBind(Intent intent){
        return mBinder;
    }

    /**
     * Advances to the next index with wrap-around, e.g. with 5 tracks index 4 goes to 0 and index
     * 2 goes to 3, and then main mode replaces that with a random index. Listeners get
     * ACTION_PLAY_COMPLETED with the new index and track id before the new player starts
     * preparing. Unlike changeTrack, it leaves the notification text unchanged.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected = currentSelected + 1;
        }

        if (currentActivity.equals("main")) {
            Random random = new Random();
            currentSelected = random.nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else{
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        // The finished player is released and replaced. The new one gets this service as its
        // completion listener again, so playback keeps moving through the list.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            }catch(Exception e){
                e.printStackTrace();
                release();
            }
        }

    }

    /**
     * Stops the player only if it is playing, then releases it and clears the field so later null
     * checks see no player.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Stop all sound here
        if(mediaPlayer != null) {

            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(playerReceiver != null) {
            // Unregistering receivers here, if you forget to do it you
            // may end up with receivers all over the place!!!!
            unregisterReceiver(playerReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Builds the notification for the track at place and puts the service in the foreground with
     * it. Tapping the body opens PreviewActivity with the index, the lyrics and a NOTI marker.
     * FLAG_UPDATE_CURRENT with request code 0 makes later calls replace these extras on the same
     * pending intent.
     */
    public void noti(ArrayList<ItemListTrack> songs, int place){
        Intent doIntent = new Intent(this,PreviewActivity.class);
        doIntent.putExtra("SELECT", place);
        doIntent.putExtra("LYRICS", songs.get(place).getTrackLyrics());
        doIntent.putExtra("NOTI", "notification");
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0 , doIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The custom layout holds the song name and the five buttons that setListeners wires up.
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);


        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(songs.get(place).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pIntent)
                .setCustomContentView(contentView);

        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songs.get(place).getTrackName());

        setListeners(contentView);

        startForeground(5, notificationBuilder.build());
    }


    /**
     * Gives each notification button a broadcast PendingIntent. All of them use request code 0,
     * but their actions differ, so each one is a separate PendingIntent. setPackage aims each
     * broadcast at this app.
     */
    public void setListeners(RemoteViews view) {
        try {

            Intent previous = new Intent(NOTIFY_PREVIOUS);
            previous.setPackage(getPackageName());
            PendingIntent btn_previous = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, btn_previous);

            Intent close = new Intent(NOTIFY_CLOSE);
            close.setPackage(getPackageName());
            PendingIntent btn_close = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, btn_close);

            Intent pause = new Intent(NOTIFY_PAUSE);
            pause.setPackage(getPackageName());
            PendingIntent btn_pause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, btn_pause);

            Intent next = new Intent(NOTIFY_NEXT);
            next.setPackage(getPackageName());
            PendingIntent btn_next = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, btn_next);

            Intent play = new Intent(NOTIFY_PLAY);
            play.setPackage(getPackageName());
            PendingIntent btn_play = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, btn_play);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the notification buttons. notificationBuilder is used without a null check, which
     * holds because the receiver is registered only after noti() has run in onStartCommand.
     */
    public BroadcastReceiver playerReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Play and pause both call the toggling pauseTrack. The button visibility follows
            // which button was tapped: pause is shown after play, and play after pause.
            if (intent.getAction().equals(NOTIFY_PLAY)) {

                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);


                pauseTrack();

                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                // Rebuilding and posting again under id 5 pushes the changed RemoteViews to the
                // notification on screen.
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {

                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);

                pauseTrack();

                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_NEXT)) {

                // Moves forward with wrap-around, e.g. the last of 4 tracks (index 3) goes to 0.
                // changeTrack may still swap this for a random index in main mode, and the name
                // below is read after that.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected = currentSelected + 1;
                }
                changeTrack(currentSelected);

                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole app process at once rather than stopping the service through its
                // lifecycle.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {

                // wrap around to the last track when going back from the first
                if (currentSelected == 0) {
                    // E.g. with 6 tracks, index 0 becomes 5.
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected = currentSelected - 1;
                }
                changeTrack(currentSelected);

                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }
        }
    };

}
