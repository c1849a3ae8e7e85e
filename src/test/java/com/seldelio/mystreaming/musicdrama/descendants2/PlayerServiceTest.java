/*
 * Drives PlayerService under Robolectric the way the system would: each test starts it with a
 * three-track playlist, advances the paused main looper to let playback time pass, and presses
 * buttons on the notification's inflated view. The checks then read the service's broadcasts, its
 * foreground notification, the static player's shadow state and, through PreviewActivity, the
 * button icon. The helpers share the controller and service fields that start() sets, so start
 * must run before any of them.
 */
package com.seldelio.mystreaming.musicdrama.descendants2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Every track lasts 200000 ms (200 s) under the media info set before each test.
     */
    static final int LENGTH = 200000;
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PlayerService> controller;
    PlayerService service;

    @Before
    public void mediaInfo() {
        // Runs before each test, so every data source reports this length and a preparation delay
        // of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    Intent intent(String activity, int selected) {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            songs.add(new ItemListTrack("id" + i, "Song " + i, "http://music.test/my song " + i + ".mp3", "Lyrics " + i));
        }
        return new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    /**
     * Uses flags 0 and start id 1; idling for zero time then runs everything already due on the
     * main looper, so whatever the start posted has happened before any assert.
     */
    void start(String activity, int selected) {
        controller = Robolectric.buildService(PlayerService.class, intent(activity, selected));
        service = controller.create().startCommand(0, 1).get();
        idle(Duration.ZERO);
    }

    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    Notification notification() {
        // Every read also checks that the service is in the foreground under id 5.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification();
    }

    /** The notification's view as the system shows it. */
    View shown() {
        // Inflates the RemoteViews into real views, so clicking a button fires the intent the
        // service attached to it.
        return notification().contentView.apply(app, null);
    }

    void click(int id) {
        shown().findViewById(id).performClick();
        idle(Duration.ZERO);
    }

    String songName() {
        return ((TextView) shown().findViewById(R.id.player_song_name)).getText().toString();
    }

    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Returns the most recent broadcast from the app and throws if nothing was sent.
        return sent.get(sent.size() - 1);
    }

    void assertSource(String url) {
        // The whole source is compared because online and offline differ only in encoding: online,
        // a space must appear as %20.
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerService.mediaPlayer).getDataSource());
    }

    PreviewActivity openPreview() {
        // Routes the activity's bindService to this service's binder; without it PreviewActivity
        // never connects and its button does nothing.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        try {
            notification().contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        // setup runs create through resume, which binds, and the idle then lets the connection
        // callback run.
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, opened).setup().get();
        idle(Duration.ZERO);
        return activity;
    }

    int icon() {
        // Returns the resource the button's drawable was loaded from, which the service switches
        // between playys and pausse.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPlaysTheSelectedTrackInTheForeground() {
        start("online", 1);
        Intent started = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PlayerService.ACTION_PLAY_START, started.getAction());
        assertEquals(1, started.getIntExtra("SELECT", -1));
        Notification shown = notification();
        assertEquals("Music Drama", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Song 1", songName());
        assertSource("http://music.test/my%20song%201.mp3");
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(LENGTH, service.maxDurations());

        // A second start replaces the playing track, and each tap is still answered once.
        MediaPlayer first = PlayerService.mediaPlayer;
        // Restarting at index 0 must release the first player (state END) and leave only one
        // receiver: next then lands on 1, whereas a receiver registered twice would move twice, to
        // 2.
        controller.withIntent(intent("online", 0)).startCommand(0, 2);
        idle(Duration.ZERO);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        click(R.id.player_next);
        assertEquals(1, PlayerService.currentSelected);
    }

    @Test
    public void pauseThenPlayResumesWherePaused() {
        start("online", 2);
        openPreview();
        // Sixty seconds of looper time is sixty seconds of playback, so the paused position is at
        // least 60000.
        idle(Duration.ofSeconds(60));
        click(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        int paused = service.currentPositions();
        assertTrue(paused >= 60000);
        assertEquals(R.mipmap.playys, icon());
        assertEquals(View.VISIBLE, shown().findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, shown().findViewById(R.id.player_pause).getVisibility());

        click(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // The position is kept exactly because no looper time passes between the pause and the
        // play.
        assertEquals(paused, service.currentPositions());
        assertEquals(R.mipmap.pausse, icon());
        assertEquals(View.GONE, shown().findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, shown().findViewById(R.id.player_pause).getVisibility());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        start("online", 2);
        // From the last index, next wraps to 0, and previous from 0 then wraps back to 2.
        click(R.id.player_next);
        Intent changed = lastBroadcast();
        assertEquals(PlayerService.ACTION_PLAY_CHANGE, changed.getAction());
        assertEquals(0, changed.getIntExtra("SELECT", -1));
        assertEquals("id0", changed.getStringExtra("TRACKID"));
        assertEquals("Lyrics 0", changed.getStringExtra("LYRICS"));
        assertEquals("Song 0", songName());
        assertSource("http://music.test/my%20song%200.mp3");

        click(R.id.player_previous);
        assertEquals(2, lastBroadcast().getIntExtra("SELECT", -1));
        assertEquals("Song 2", songName());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void aFinishedTrackAdvancesToTheNext() {
        start("online", 2);
        // Index 2 plays its full 200000 ms and completes, and playback wraps to index 0, which is
        // broadcast as COMPLETED rather than CHANGE.
        idle(Duration.ofMillis(LENGTH));
        Intent completed = lastBroadcast();
        assertEquals(PlayerService.ACTION_PLAY_COMPLETED, completed.getAction());
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertSource("http://music.test/my%20song%200.mp3");
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void aBoundCallerSeeks() {
        start("online", 0);
        PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(null)).getService();
        // The binder hands back the service itself, so calls on it act on the running player.
        bound.seekPosition(30000);
        idle(Duration.ZERO);
        assertEquals(30000, bound.currentPositions());
        assertEquals(LENGTH, bound.maxDurations());
    }

    @Test
    public void theNotificationOpensThePreviewWhoseButtonPauses() {
        start("online", 1);
        PreviewActivity preview = openPreview();
        assertEquals("Lyrics 1", ((TextView) preview.findViewById(R.id.preview_lyrics)).getText().toString());
        // Clicking the preview's button pauses the player, and the service then sets the button's
        // icon to playys.
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, icon());
    }

    @Test
    public void stoppingReleasesThePlayerAndReceiver() {
        start("online", 0);
        // destroy runs onDestroy, which must null the static player and unregister the button
        // receiver.
        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void offlineKeepsThePathAsItIs() {
        start("offline", 0);
        // With offline, the URL is passed through unencoded, spaces included.
        assertSource("http://music.test/my song 0.mp3");
    }

    @Test
    public void mainPicksAnIndexWithinTheList() {
        start("main", 0);
        // Only the range is checked, so the test holds however main chooses the next index, and
        // the source must always follow the chosen index.
        for (int i = 0; i < 10; i++) {
            click(R.id.player_next);
            assertTrue(PlayerService.currentSelected >= 0 && PlayerService.currentSelected < 3);
            assertSource("http://music.test/my%20song%20" + PlayerService.currentSelected + ".mp3");
        }
    }
}
