/*
 * Plays a list of local videos one at a time. onCreate wires the controls and the VideoView
 * listeners, then calls playVideo, which only sets a path. Playback itself begins in onPrepared,
 * which also sizes the seek bar and starts a once-a-second progress tick. The seek bar works in
 * milliseconds, the same unit as VideoView positions, so its values pass straight to seekTo. On
 * completion the tick stops, and the next video opens only when BaseActivity.isSwitchNextVideo is
 * set and another video follows.
 */
package com.telrilio.mymediapro.player_video;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.TakePicturesGifActivity;
import com.telrilio.mymediapro.base.TakePicturesPngActivity;
import com.telrilio.mymediapro.model.Track;

import java.util.ArrayList;

/**
 * Built-in video player: plays EXTRA_VIDEOS (ArrayList<Track>, path in streamUrl) from
 * EXTRA_POSITION, in a VideoView with the controls of video_player_media_controller.
 */
public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Step of the rewind and fast-forward buttons, in ms.
	 */
	private static final int SEEK_STEP = 10000;

	/**
	 * May be null when the intent carries no EXTRA_VIDEOS; playVideo then does nothing.
	 */
	private ArrayList<Track> mVideos;
	/**
	 * Index of the shown video; it changes only inside playVideo, after the bounds check.
	 */
	private int mPosition;

	private VideoView mVideoView;
	private TextView mTitle, mTimeCurrent, mTime;
	private SeekBar mProgress;
	private ImageButton mPause;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Runs until removed on completion or in onDestroy, and pushes the position in ms to both the
	 * seek bar and the time label.
	 */
	private Runnable mUpdateProgress = new Runnable() {
		@Override
		public void run() {
			int pos = mVideoView.getCurrentPosition();
			mProgress.setProgress(pos);
			mTimeCurrent.setText(stringForTime(pos));
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);

		mVideos = getIntent().getParcelableArrayListExtra("EXTRA_VIDEOS");
		mPosition = getIntent().getIntExtra("EXTRA_POSITION", 0);

		mVideoView = (VideoView) findViewById(R.id.videoSurface);
		mTitle = (TextView) findViewById(R.id.title);
		mTimeCurrent = (TextView) findViewById(R.id.time_current);
		mTime = (TextView) findViewById(R.id.time);
		mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		mPause = (ImageButton) findViewById(R.id.pause);

		mPause.setOnClickListener(this);
		findViewById(R.id.rew).setOnClickListener(this);
		findViewById(R.id.ffwd).setOnClickListener(this);
		findViewById(R.id.prev).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.takePicturesGif).setOnClickListener(this);
		findViewById(R.id.takePicturesJpg).setOnClickListener(this);

		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress from the tick also lands here with fromUser false; without this
				// check every tick would seek the video to its own position.
				if (fromUser) {
					mVideoView.seekTo(progress);
					mTimeCurrent.setText(stringForTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The saved video volume is 0..100.
				float volume = MySettings.getPlayerVolumVideo() / 100f;
				mp.setVolume(volume, volume);
				// The max is the duration in ms, so one seek bar step is one millisecond.
				mProgress.setMax(mp.getDuration());
				mTime.setText(stringForTime(mp.getDuration()));
				mVideoView.start();
				mPause.setImageResource(MyTheme.pause);
				// Removing before posting keeps a single tick loop when a later video is prepared.
				mHandler.removeCallbacks(mUpdateProgress);
				mHandler.post(mUpdateProgress);
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mHandler.removeCallbacks(mUpdateProgress);
				mPause.setImageResource(MyTheme.play);
				// Auto-advance stops at the last video, which stays on the play icon.
				if (BaseActivity.isSwitchNextVideo && mPosition + 1 < mVideos.size()) {
					playVideo(mPosition + 1);
				}
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so the VideoView shows no error
				// dialog of its own.
				Toast.makeText(VideoPlayerActivity.this, R.string.cannot_play_video, Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		playVideo(mPosition);
	}

	@Override
	protected void onDestroy() {
		// The tick is removed before stopPlayback, so it cannot read the view after playback has
		// stopped.
		mHandler.removeCallbacks(mUpdateProgress);
		mVideoView.stopPlayback();
		super.onDestroy();
	}

	/**
	 * Opens the video at index; an index outside the list does nothing.
	 */
	private void playVideo(int index) {
		if (mVideos == null || index < 0 || index >= mVideos.size()) {
			return;
		}
		mPosition = index;
		Track track = mVideos.get(index);
		mTitle.setText(track.getName());
		// Prepares the new path asynchronously; onPrepared then starts it. Prev and next go
		// through the same path, so the first and last videos simply ignore further presses.
		mVideoView.setVideoPath(track.getStreamUrl());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pause:
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				mPause.setImageResource(MyTheme.play);
			} else {
				mVideoView.start();
				mPause.setImageResource(MyTheme.pause);
			}
			break;
		case R.id.rew:
			// Clamped at 0, e.g. 4000 ms minus 10000 seeks to 0.
			mVideoView.seekTo(Math.max(0, mVideoView.getCurrentPosition() - SEEK_STEP));
			break;
		case R.id.ffwd:
			mVideoView.seekTo(mVideoView.getCurrentPosition() + SEEK_STEP);
			break;
		case R.id.prev:
			playVideo(mPosition - 1);
			break;
		case R.id.next:
			playVideo(mPosition + 1);
			break;
		case R.id.takePicturesGif:
			takePictures(TakePicturesGifActivity.class);
			break;
		case R.id.takePicturesJpg:
			takePictures(TakePicturesPngActivity.class);
			break;
		}
	}

	/**
	 * Pauses the video and opens the frame grabber on it, from the current time.
	 */
	private void takePictures(Class<?> clz) {
		// Pausing holds the frame and position steady while the capture screen is open.
		mVideoView.pause();
		mPause.setImageResource(MyTheme.play);
		Track track = mVideos.get(mPosition);
		// The cast picks the Parcelable overload of putExtra; EXTRA_POSITION carries the position
		// in ms.
		startActivity(new Intent(this, clz)
				.putExtra("EXTRA_TRACK", (Parcelable) track)
				.putExtra("EXTRA_POSITION", mVideoView.getCurrentPosition()));
	}

	/**
	 * Formats ms as mm:ss, or h:mm:ss from one hour on, e.g. 65000 gives 01:05 and 3725000 gives
	 * 1:02:05.
	 */
	private static String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%02d:%02d", minutes, seconds);
	}
}
