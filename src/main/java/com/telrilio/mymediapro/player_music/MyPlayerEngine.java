/*
 * Plays a playlist one track at a time and reports each step to a single listener. playTrack,
 * nextTrack, prevTrack and skipToTrack all lead into startSelected, which asks the listener for
 * consent, releases the old MediaPlayer, prepares a new one and starts it. mMediaPlayer and
 * mCurrentTrack are set together only after a start succeeds, and releasePlayer clears both, so
 * they always describe the same player. A main-looper Handler sends a progress tick each second
 * while a track plays. When a track ends, the completion listener either stops playback or steps
 * on with nextTrack(true).
 */
package com.telrilio.mymediapro.player_music;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telrilio.mymediapro.model.Track;

import java.io.IOException;

/**
 * Plays the selected track of a MyPlaylist through android.media.MediaPlayer and reports to one
 * MyPlayerEngineListener. Each track gets a new MediaPlayer, prepared from the track's stream url
 * (a file path). When a track ends the next one starts, except after the last track when no
 * repeat mode is on; with repeat set on the playlist the same track plays again.
 */
public class MyPlayerEngine {
	private static final String TAG = "MyPlayerEngine";
	/**
	 * Period of the progress tick in ms; the listener gets the position in whole seconds.
	 */
	private static final long PROGRESS_PERIOD_MS = 1000;

	private MyPlayerEngineListener mListener;
	private MyPlaylist mPlaylist;
	private MediaPlayer mMediaPlayer;
	/**
	 * The track loaded in mMediaPlayer, so playTrack can tell a resume from a new start.
	 */
	private Track mCurrentTrack;
	/**
	 * Used only while no playlist is open.
	 */
	private MyPlaylist.PlaylistPlaybackMode mPlaybackMode = MyPlaylist.PlaylistPlaybackMode.NORMAL;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			// Once nothing is playing (after a pause, stop or completion) the runnable stops
			// posting itself, which ends the loop; startProgress starts it again.
			if (isPlaying()) {
				if (mListener != null) {
					// Integer division truncates, e.g. 2999 ms is reported as 2 s.
					mListener.onTrackProgress(mMediaPlayer.getCurrentPosition() / 1000);
				}
				mHandler.postDelayed(this, PROGRESS_PERIOD_MS);
			}
		}
	};

	public MyPlayerEngine() {
	}

	public void setListener(MyPlayerEngineListener listener) {
		mListener = listener;
	}

	/**
	 * The next playTrack starts the playlist's selected track from its beginning.
	 */
	public void openPlaylist(MyPlaylist playlist) {
		mPlaylist = playlist;
		// With mCurrentTrack cleared, the identity check in playTrack fails even for the same
		// Track, so startSelected runs; the old MediaPlayer stays until startSelected releases it.
		mCurrentTrack = null;
	}

	public MyPlaylist getPlaylist() {
		return mPlaylist;
	}

	/**
	 * Resumes the selected track when it is the paused one, otherwise starts it.
	 */
	public void playTrack() {
		if (mPlaylist == null || mPlaylist.isEmpty()) {
			return;
		}
		// Compares references with ==, so the resume path is taken only when the selected Track is
		// the very instance that was loaded.
		if (mMediaPlayer != null && mCurrentTrack == mPlaylist.getSelectedTrack()) {
			// A track that is already playing is left alone, with no restart and no extra tick
			// loop.
			if (!mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
				startProgress();
			}
			return;
		}
		startSelected();
	}

	public void pauseTrack() {
		if (isPlaying()) {
			mMediaPlayer.pause();
			mHandler.removeCallbacks(mProgressRunnable);
			if (mListener != null) {
				mListener.onTrackPause();
			}
		}
	}

	public void stopTrack() {
		// releasePlayer also clears mCurrentTrack, so the next playTrack starts the selected track
		// anew instead of resuming.
		releasePlayer();
		if (mListener != null) {
			mListener.onTrackStop();
		}
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	/**
	 * The user's step (automatic false) always advances; the end-of-track step (automatic true)
	 * stays on the track while repeat is set.
	 */
	public void nextTrack(boolean automatic) {
		if (mPlaylist == null) {
			return;
		}
		mPlaylist.selectNext(!automatic);
		startSelected();
	}

	public void prevTrack(boolean automatic) {
		if (mPlaylist == null) {
			return;
		}
		mPlaylist.selectPrev(!automatic);
		startSelected();
	}

	/**
	 * Moves the playing or paused track to the given second.
	 */
	public void seekTo(int seconds) {
		if (mMediaPlayer != null) {
			// Seconds to ms, e.g. 90 becomes 90000.
			mMediaPlayer.seekTo(seconds * 1000);
		}
	}

	public void skipToTrack(int trackIndex) {
		if (mPlaylist == null) {
			return;
		}
		mPlaylist.select(trackIndex);
		startSelected();
	}

	/**
	 * The open playlist's mode, or the stored one while no playlist is open; never null.
	 */
	public MyPlaylist.PlaylistPlaybackMode getPlaybackMode() {
		// openPlaylist does not copy mPlaybackMode into the new playlist, so once one is open its
		// own mode is what counts.
		return mPlaylist != null ? mPlaylist.getPlaylistPlaybackMode() : mPlaybackMode;
	}

	public void setPlaybackMode(MyPlaylist.PlaylistPlaybackMode mode) {
		// Kept here too, so the mode still holds while no playlist is open.
		mPlaybackMode = mode;
		if (mPlaylist != null) {
			mPlaylist.setPlaylistPlaybackMode(mode);
		}
	}

	/**
	 * Starts the selected track from its beginning in a new MediaPlayer. A source that cannot be
	 * opened is reported as a stream error.
	 */
	private void startSelected() {
		final Track track = mPlaylist.getSelectedTrack();
		if (track == null) {
			return;
		}
		// A veto returns before anything is released, so whatever was playing goes on.
		if (mListener != null && !mListener.onTrackStart()) {
			return;
		}
		// Releasing first keeps at most one MediaPlayer alive and stops the old tick loop.
		releasePlayer();
		final MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(track.getStreamUrl());
			mp.setOnCompletionListener(mCompletionListener);
			mp.setOnErrorListener(mErrorListener);
			mp.setOnBufferingUpdateListener(mBufferingListener);
			// prepare() blocks until the source is ready, so start() can follow at once.
			mp.prepare();
			mp.start();
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "cannot play " + track.getStreamUrl(), e);
			mp.release();
			if (mListener != null) {
				mListener.onTrackStreamError();
			}
			return;
		}
		// Stored only after start() succeeded, so isPlaying and the resume check never see a
		// half-set-up player.
		mMediaPlayer = mp;
		mCurrentTrack = track;
		if (mListener != null) {
			mListener.onTrackChanged(track);
		}
		startProgress();
	}

	private void startProgress() {
		// Removing before posting keeps a single tick loop even when startProgress is called while
		// one is already running.
		mHandler.removeCallbacks(mProgressRunnable);
		mHandler.post(mProgressRunnable);
	}

	private void releasePlayer() {
		mHandler.removeCallbacks(mProgressRunnable);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mCurrentTrack = null;
	}

	private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Read through getPlaybackMode, so the open playlist's own mode decides.
			final MyPlaylist.PlaylistPlaybackMode mode = getPlaybackMode();
			final boolean repeat = mode == MyPlaylist.PlaylistPlaybackMode.REPEAT
					|| mode == MyPlaylist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT;
			// On the last track, NORMAL or any mode other than the two repeat modes stops playback
			// and calls onTrackStop; every other case goes to nextTrack(true).
			if (mPlaylist.isLastTrackOnList() && !repeat) {
				stopTrack();
			} else {
				// Automatic step: with the playlist's repeat flag set, the same track plays again.
				nextTrack(true);
			}
		}
	};

	private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener, and a failed track never advances to the next one.
			releasePlayer();
			if (mListener != null) {
				mListener.onTrackStreamError();
			}
			return true;
		}
	};

	private final MediaPlayer.OnBufferingUpdateListener mBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mListener != null) {
				mListener.onTrackBuffering(percent);
			}
		}
	};
}
