/*
 * Binds the player views once the subclass has set its layout, and sends each button either to
 * another screen (full player, playlist) or to MyPlayerService as an action. The single static
 * listener forwards track change, stop, pause and stream-error events to updatePlayer, and
 * progress ticks to updateProgress. It does so only for the instance held in sResumed, which
 * onResume sets and onPause clears. The ACTION_UPDATE_PLAYER_BAR broadcast, received from onCreate
 * until onDestroy, refreshes only the shuffle and repeat buttons. updatePlayer reads the playlist
 * and playing state from the engine on each call instead of caching them.
 */
package com.telrilio.mymediapro.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.layout.TracksListActivity;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerEngine;
import com.telrilio.mymediapro.player_music.MyPlayerEngineListener;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_music.MyPlaylist;
import com.telrilio.mymediapro.util.MyUtils;

/**
 * Base of the screens with a player: it binds the player views of the layout the subclass set
 * before calling onCreate, sends the buttons' actions to MyPlayerService and shows the engine's
 * state. One listener is registered with the app for the whole process; it passes the engine's
 * events to the resumed player screen.
 */
public class PlayerActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The screen that receives engine events; it is null while no player screen is resumed. Only
	 * onResume and onPause change it, and both run on the main thread.
	 */
	private static PlayerActivity sResumed;

	/**
	 * Static, so it holds no particular activity and reaches one only through sResumed.
	 */
	private static final MyPlayerEngineListener sEngineListener = new MyPlayerEngineListener() {
		@Override
		public void onTrackBuffering(int percent) {
		}

		@Override
		public void onTrackChanged(Track track) {
			if (sResumed != null) {
				sResumed.updatePlayer();
			}
		}

		@Override
		public void onTrackProgress(int seconds) {
			if (sResumed != null) {
				sResumed.updateProgress(seconds);
			}
		}

		@Override
		public void onTrackStop() {
			if (sResumed != null) {
				sResumed.updatePlayer();
			}
		}

		@Override
		public boolean onTrackStart() {
			// Returns true without looking at any screen.
			return true;
		}

		@Override
		public void onTrackPause() {
			if (sResumed != null) {
				sResumed.updatePlayer();
			}
		}

		@Override
		public void onTrackStreamError() {
			if (sResumed != null) {
				sResumed.updatePlayer();
			}
		}
	};

	protected ImageView mImageSong;
	protected TextView mTitleSong, mArtistSong, mCurrentTime, mFullTime;
	protected SeekBar mSeekBar;
	protected ImageView mPlay, mShuffle, mRepeat;
	protected LinearLayout mPlayerBar;

	/**
	 * Refreshes only the shuffle and repeat icons; the track, times and play icon are left as they
	 * are.
	 */
	private BroadcastReceiver mUpdatePlayerBarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateModeButtons();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first player screen sets the listener; later ones find it already set, and it
		// is the same static object in either case.
		if (MyApp.getInstance().getPlayerEngineListener() == null) {
			MyApp.getInstance().setPlayerEngineListener(sEngineListener);
		}
		// findViewById works only because subclasses call setContentView before super.onCreate.
		// Except for the player bar, each view here is used straight away, so the layout must
		// contain them all.
		mPlayerBar = (LinearLayout) findViewById(R.id.playerBar);
		mImageSong = (ImageView) findViewById(R.id.imageSong);
		mTitleSong = (TextView) findViewById(R.id.titleSong);
		mArtistSong = (TextView) findViewById(R.id.artistSong);
		mCurrentTime = (TextView) findViewById(R.id.currentTime);
		mFullTime = (TextView) findViewById(R.id.fullTime);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when the finger is lifted, so dragging sends no seek for each step.
				// The value is in seconds, the unit updatePlayer uses for the bar's max.
				getPlayerEngine().seekTo(seekBar.getProgress());
			}
		});
		mPlay = (ImageView) findViewById(R.id.play);
		mShuffle = (ImageView) findViewById(R.id.shuffle);
		mRepeat = (ImageView) findViewById(R.id.repeat);
		mImageSong.setOnClickListener(this);
		mPlay.setOnClickListener(this);
		mShuffle.setOnClickListener(this);
		mRepeat.setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.prev).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
		findViewById(R.id.playlist).setOnClickListener(this);
		// Registered for the activity's whole life, not just while it is resumed; onDestroy
		// unregisters it.
		registerReceiver(mUpdatePlayerBarReceiver, new IntentFilter("ACTION_UPDATE_PLAYER_BAR"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Takes engine events over from any screen resumed before, then redraws, because events
		// that arrived while this screen was paused went elsewhere or nowhere.
		sResumed = this;
		updatePlayer();
	}

	@Override
	protected void onPause() {
		// Clears the field only if it still points here, so an older screen that pauses after a
		// newer one resumed does not cut the newer one off.
		if (sResumed == this) {
			sResumed = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mUpdatePlayerBarReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Ids not listed below do nothing.
		switch (v.getId()) {
			case R.id.imageSong:
				startActivity(new Intent(this, FullPlayerActivity.class));
				break;
			case R.id.playlist:
				startActivity(new Intent(this, TracksListActivity.class));
				break;
			case R.id.play:
				sendAction("toggle_play");
				break;
			case R.id.next:
				sendAction("next");
				break;
			case R.id.prev:
				sendAction("prev");
				break;
			case R.id.stop:
				sendAction("stop");
				break;
			case R.id.shuffle:
				sendAction("shuffle");
				break;
			case R.id.repeat:
				sendAction("repeat");
				break;
		}
	}

	/**
	 * Each action reaches the service as an intent action with a fixed prefix; for example the
	 * play button sends com.telrilio.mymediapro.player.toggle_play.
	 */
	private void sendAction(String action) {
		startService(new Intent(this, MyPlayerService.class)
				.setAction("com.telrilio.mymediapro.player." + action));
	}

	public MyPlayerEngine getPlayerEngine() {
		return MyApp.getInstance().getPlayerEngine();
	}

	/**
	 * May be null: not every player layout has a bar.
	 */
	public LinearLayout getPlayerBar() {
		return mPlayerBar;
	}

	/**
	 * Shows the cover of the current track; the full player shows a big one.
	 */
	protected void setImagePlayer(Track track) {
		mImageSong.setImageBitmap(MyApp.getInstance().getMyImageUtil()
				.getThumbAudio(track.getArtistName(), track.getAlbumId()));
	}

	/**
	 * Shows the selected track of the engine's playlist, or the "choose songs" prompt when there is
	 * none.
	 */
	protected void updatePlayer() {
		// A missing playlist and a playlist with no selected track both lead to the choose-songs
		// prompt.
		final MyPlaylist pl = getPlayerEngine().getPlaylist();
		final Track track = pl != null ? pl.getSelectedTrack() : null;
		if (track == null) {
			mTitleSong.setText(R.string.choose_songs);
			mArtistSong.setText("");
			mFullTime.setText("");
			mImageSong.setImageResource(R.drawable.ic_song);
		} else {
			mTitleSong.setText(track.getName());
			mArtistSong.setText(track.getArtistName());
			final String duration = track.getDuration();
			mFullTime.setText(MyUtils.secondsToString(duration));
			// Music tracks carry their length in whole seconds.
			mSeekBar.setMax(!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration)
					? Integer.parseInt(duration) : 0);
			setImagePlayer(track);
		}
		// When nothing is playing, the bar and the current time go back to 0; while playing,
		// onTrackProgress keeps them current.
		if (!getPlayerEngine().isPlaying()) {
			updateProgress(0);
		}
		// The button shows what a tap will do: pause while playing, play otherwise.
		mPlay.setImageResource(getPlayerEngine().isPlaying() ? MyTheme.pause : MyTheme.play);
		updateModeButtons();
	}

	/**
	 * Called for every progress tick through sResumed, and with 0 from updatePlayer when nothing
	 * is playing.
	 */
	protected void updateProgress(int seconds) {
		mSeekBar.setProgress(seconds);
		mCurrentTime.setText(MyUtils.secondsToString(seconds));
	}

	/**
	 * Each half of the playback mode lights its own button.
	 */
	protected void updateModeButtons() {
		// SHUFFLE_AND_REPEAT lights both buttons, and any mode not named below lights neither.
		final MyPlaylist.PlaylistPlaybackMode mode = getPlayerEngine().getPlaybackMode();
		final boolean shuffle = mode == MyPlaylist.PlaylistPlaybackMode.SHUFFLE
				|| mode == MyPlaylist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT;
		final boolean repeat = mode == MyPlaylist.PlaylistPlaybackMode.REPEAT
				|| mode == MyPlaylist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT;
		mShuffle.setImageResource(shuffle ? MyTheme.shuffleAciveWhite : MyTheme.shuffle);
		mRepeat.setImageResource(repeat ? MyTheme.repeatAciveWhite : MyTheme.repeat);
	}
}
