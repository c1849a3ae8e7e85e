/*
 * Shows the lyrics passed in the LYRICS extra and sends taps on one button to the running
 * PlayerService through a bound connection. The button is published in the static playPauseButton
 * so that the service can change its icon, and clicks do nothing until onServiceConnected has set
 * playerService.
 */
package com.seldelio.mystreaming.musicdrama.descendants2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Opened by the notification's tap: shows the track's lyrics and a play/pause button for the
 * running PlayerService, which sets the button's icon through playPauseButton.
 */
public class PreviewActivity extends Activity {

    /**
     * Static and replaced on each onCreate, so it always points at the button of the most recently
     * created preview.
     */
    public static ImageButton playPauseButton;

    PlayerService playerService;

    // Without BIND_AUTO_CREATE: it only attaches to a service that onStartCommand() has started,
    // since PlayerService.onDestroy() unregisters the receiver that onStartCommand() registers.
    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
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

        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));

        playPauseButton = findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is null before the connection arrives or after the service goes away, and a
                // tap then has no effect.
                if (playerService != null) {
                    playerService.pauseTrack();
                }
            }
        });

        bindService(new Intent(this, PlayerService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
