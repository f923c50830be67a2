package com.eltatia.common;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.modere.shifting_retail_usa.R;

import java.util.WeakHashMap;

/**
 * Plays a downloaded video or audio item file ("path") with the system media controls, titled
 * with "itemName". It ends the timed player page view that the grid started, logging how far the
 * playback got.
 */
public class PlayVideoActivity extends AppCompatActivity {

    private String itemName;
    private String playbackStatus = "Started";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_video_activity);

        itemName = getIntent().getStringExtra("itemName");
        setTitle(itemName);

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playbackStatus = "Completed";
            }
        });
        videoView.setVideoPath(getIntent().getStringExtra("path"));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
        parameters.put(MINFlurryDefines.kFlurryKey_MediaPlayerPlaybackStatus, playbackStatus);
        MINFlurryAgent.endTimedEvent("Page View - Audio-Video Player - " + itemName, parameters);
        super.onDestroy();
    }
}
