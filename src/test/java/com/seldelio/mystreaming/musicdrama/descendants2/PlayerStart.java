/*
 * Runs PlayerService interactively: main hands this class to JUnit so that Robolectric builds the
 * Android environment, and the single test starts the service with a playlist read from a file,
 * then replays taps read line by line from standard input. After the start and after each tap it
 * idles the main looper and prints one line summing up the notification, the player, the last
 * service broadcast and, once opened, the preview. The exit status is 0 only if the run ended
 * without a failure.
 */
package com.seldelio.mystreaming.musicdrama.descendants2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app in its host, Robolectric, doing the system's part. It starts
 * PlayerService with the playlist from -Dplaylist, -Dselected and -Dactivity, then reads taps from
 * standard input and prints what the service did after each. ShadowMediaPlayer stands in for the
 * device's player; every track lasts LENGTH ms.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    static final int LENGTH = 180000;
    static final String USAGE = "taps: previous | play | pause | next | close | open | button | seek MS | wait MS (button after open)";

    public static void main(String[] args) {
        // Running through JUnitCore rather than calling run directly is what gives the test its
        // Robolectric runner.
        Result result = JUnitCore.runClasses(PlayerStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    final Application app = RuntimeEnvironment.getApplication();
    PlayerService service;
    PreviewActivity preview;

    @Test
    public void run() throws Exception {
        // One track a line: id, name, url and lyrics separated by tabs.
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("playlist")), StandardCharsets.UTF_8)) {
            // The limit of 4 leaves any further tabs inside the lyrics, and a line with fewer than
            // four fields throws and fails the run.
            String[] field = line.split("\t", 4);
            songs.add(new ItemListTrack(field[0], field[1], field[2], field[3]));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));

        // A missing -Dselected starts at index 0, and a missing -Dactivity puts a null ACTIVITY
        // extra.
        Intent intent = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", Integer.getInteger("selected", 0))
                .putExtra("ACTIVITY", System.getProperty("activity"));
        service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1).get();
        IBinder binder = service.onBind(intent);
        // This is registered before any open tap so that the preview's bindService reaches this
        // same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), binder);
        PlayerService bound = ((PlayerService.PlayerBinder) binder).getService();
        idle(0);
        System.out.println("start: " + state());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String tap; (tap = in.readLine()) != null; ) {
            tap = tap.trim();
            // A seek or wait needs a number, for example "wait 180000" lets a whole track play; a
            // button tap before open has no preview to press, so both cases just print the usage.
            if (!tap.matches("previous|play|pause|next|close|open|button|(seek|wait) \\d+")
                    || (tap.equals("button") && preview == null)) {
                System.out.println(USAGE);
                continue;
            }
            String[] word = tap.split(" ");
            // This is read before the tap acts, so a button press uses the notification as it
            // stood.
            Notification notification = shadowOf(service).getLastForegroundNotification();
            if (tap.equals("open")) {
                notification.contentIntent.send();
                idle(0);
                preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(app).getNextStartedActivity())
                        .setup().get();
            } else if (tap.equals("button")) {
                PreviewActivity.playPauseButton.performClick();
            } else if (word[0].equals("seek")) {
                bound.seekPosition(Integer.parseInt(word[1]));
            } else if (word[0].equals("wait")) {
                idle(Long.parseLong(word[1]));
            } else {
                // Maps a tap to its view id by name, for example next to R.id.player_next.
                int button = app.getResources().getIdentifier("player_" + tap, "id", app.getPackageName());
                notification.contentView.apply(app, null).findViewById(button).performClick();
            }
            // Runs whatever the tap posted, such as the broadcast a notification button sends,
            // before the state is printed.
            idle(0);
            System.out.println(tap + ": " + state());
        }
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, so wait MS
     * is also MS of playback.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What the notification shows, the player's state and the last broadcast of the service. */
    String state() {
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app, null);
        // The source is read from the shadow's private dataSource field so that the raw URL string
        // is printed.
        String line = "notification \"" + ((TextView) shown.findViewById(R.id.player_song_name)).getText()
                + "\" shows " + (shown.findViewById(R.id.player_play).getVisibility() == View.VISIBLE ? "Play" : "Pause")
                + ", playing " + PlayerService.mediaPlayer.isPlaying()
                + ", at " + service.currentPositions() + " of " + service.maxDurations() + " ms"
                + ", source " + ReflectionHelpers.getField(shadowOf(PlayerService.mediaPlayer).getDataSource(), "dataSource");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks back from the newest broadcast and stops at the first one the service sent itself.
        for (int i = sent.size() - 1; i >= 0; i--) {
            // The notification's buttons broadcast too; only the service's own broadcasts are shown.
            if (!sent.get(i).getAction().startsWith(PlayerService.INTENT_BASE_NAME + "musicplayer.")) {
                line += ", last broadcast " + sent.get(i).getAction() + " " + sent.get(i).getExtras();
                break;
            }
        }
        // getResourceEntryName turns the icon's resource id back into its name, such as playys.
        if (preview != null) {
            line += ", preview lyrics \"" + ((TextView) preview.findViewById(R.id.preview_lyrics)).getText()
                    + "\" button " + app.getResources().getResourceEntryName(
                    shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
        }
        return line;
    }
}
