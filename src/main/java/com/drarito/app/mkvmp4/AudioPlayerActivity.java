/*
 * Builds its whole screen in code as one VideoView with a MediaController, then sets the path from
 * the starting intent and starts playback at once.
 */
package com.drarito.app.mkvmp4;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at extra "url" under the title in extra "title".
 */
public class AudioPlayerActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		VideoView video = new VideoView(this);
		video.setMediaController(new MediaController(this));
		setContentView(video);
		video.setVideoPath(getIntent().getStringExtra("url"));
		video.start();
	}
}
