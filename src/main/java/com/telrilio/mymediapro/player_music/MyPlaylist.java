/*
 * Keeps an ordered, serializable list of tracks with a cursor on the current one and a playback
 * mode. selected indexes mPlayOrder, which maps play positions to indexes in the track list;
 * calculateOrder rebuilds it as the identity order, and adding a track appends that track's index.
 * Shuffling reorders the track list itself. The repeat flag decides whether automatic next and
 * prev move the cursor, and getSelectedIndex repairs the cursor lazily when it is read.
 */
package com.telrilio.mymediapro.player_music;

import android.util.Log;

import com.telrilio.mymediapro.model.Track;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyPlaylist implements Serializable {
	private static final String TAG = "Playlist";
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the ordered list of tracks that will be played in this Playlist.
	 */
	protected ArrayList<Track> playlist;

	/**
	 * Maps a play position, the value of selected, to an index in playlist, with one entry per
	 * track.
	 */
	private ArrayList<Integer> mPlayOrder = new ArrayList<Integer>();

	private PlaylistPlaybackMode mPlaylistPlaybackMode = PlaylistPlaybackMode.NORMAL;

	/**
	 * The currently selected song in the playlist
	 */
	protected int selected = -1;

	public MyPlaylist() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Playlist constructor start");
		}
		playlist = new ArrayList<Track>();
		calculateOrder(true);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Playlist constructor stop");
		}

	}

	public enum PlaylistPlaybackMode {
		NORMAL, SHUFFLE, REPEAT, SHUFFLE_AND_REPEAT;
	}

	/**
	 * Serialized with the playlist; when true, non-manual selectNext and selectPrev leave selected
	 * where it is.
	 */
	private boolean isRepeatTrack;

	public PlaylistPlaybackMode getPlaylistPlaybackMode() {
		return mPlaylistPlaybackMode;
	}

	public void setPlaylistPlaybackMode(PlaylistPlaybackMode
			aPlaylistPlaybackMode) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "(Set mode) selected = " + selected);
			Log.d(TAG, "Plyback mode set on: " + aPlaylistPlaybackMode);
		}
		// The order is rebuilt only when moving between a shuffle mode and a non-shuffle mode:
		// NORMAL to REPEAT keeps the order, while NORMAL to SHUFFLE forces a rebuild.
		boolean force = false;
		switch (aPlaylistPlaybackMode) {
		case NORMAL:
		case REPEAT:
			if (mPlaylistPlaybackMode == PlaylistPlaybackMode.SHUFFLE
					|| mPlaylistPlaybackMode ==
							PlaylistPlaybackMode.SHUFFLE_AND_REPEAT) {
				force = true;
			}
			break;
		case SHUFFLE:
		case SHUFFLE_AND_REPEAT:
			if (mPlaylistPlaybackMode == PlaylistPlaybackMode.NORMAL
					|| mPlaylistPlaybackMode == PlaylistPlaybackMode.REPEAT) {
				force = true;
			}

			break;
		}
		mPlaylistPlaybackMode = aPlaylistPlaybackMode;
		calculateOrder(force);
	}

	public void addTrack(Track aTrack) {
		playlist.add(aTrack);
		// Runs after the track is added, so size() - 1 is the new track's index and the order
		// gains a matching identity entry.
		mPlayOrder.add((Integer) (size() - 1));
	}

	public void addTracks(List<Track> tracks) {
		if (tracks != null) {
			for (Track track : tracks) {
				addTrack(track);
			}
		}
	}

	public boolean isEmpty() {
		return playlist.size() == 0;
	}

	/**
	 * Wraps by modulo: with 3 tracks and selected at 2, an advance gives 3 % 3 = 0. On an empty
	 * list nothing changes.
	 */
	public void selectNext(boolean manual) {
		if (isEmpty()) {
			return;
		}
		if (manual) {
			selected = selected + 1;
		} else if (!isRepeatTrack) {
			selected = selected + 1;
		}
		selected = selected % playlist.size();
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d("TAG", "Current (next) selected = " + selected);
		}
	}

	public void selectPrev(boolean manual) {
		if (!isEmpty()) {
			if (manual) {
				selected = selected - 1;
			} else if (!isRepeatTrack) {
				selected = selected - 1;
			}
			// Any negative value jumps to the last track, so 0 - 1 with 3 tracks becomes 2; the
			// loop body runs at most once.
			while (selected < 0) {
				selected = playlist.size() - 1;
			}
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d("TAG", "Current (prev) selected = " + selected);
		}
	}

	public void select(int i) {
		if (!isEmpty() && i >= 0 && i < playlist.size()) {
			// selected becomes the play position that holds track index i; an out-of-range i
			// leaves it unchanged.
			selected = mPlayOrder.indexOf(i);
		}
		Log.d("|||", " " + i + " " + playlist.size() + " " + selected);
	}

	/**
	 * Normalizes the cursor on read: an empty list forces -1, and -1 on a non-empty list becomes
	 * 0, so the first track is chosen by default.
	 */
	public int getSelectedIndex() {
		if (isEmpty()) {
			selected = -1;
		}
		if (selected == -1) {
			if (!isEmpty()) {
				selected = 0;
			}
		}
		return selected;
	}

	public Track getSelectedTrack() {
		int index = getSelectedIndex();
		if (index == -1) {
			return null;
		} else {
			// Translates the play position into a track index before the lookup.
			index = this.mPlayOrder.get(index);
			if (index == -1) {
				return null;
			}
		}
		return playlist.get(index);
	}

	public void addPlaylistEntry(Track aTrack) {
		if (aTrack != null) {
			playlist.add(aTrack);
			mPlayOrder.add((Integer) (size() - 1));
		}
	}

	public int size() {
		return playlist == null ? 0 : playlist.size();
	}

	public Track getTrack(int position) {
		return playlist.get(position);
	}

	public Track[] getAllTracks() {
		Track[] out = new Track[playlist.size()];
		playlist.toArray(out);
		return out;
	}

	public List<Track> getPlaylistCopy() {
		return new ArrayList<Track>(playlist);
	}

	public void remove(int position) {
		// Removing at or before the cursor moves it back one so it stays on the same track: with
		// selected at 2, removing position 0 gives 1. Removing the track at position 0 while it is
		// selected leaves -1, which getSelectedIndex later turns into 0.
		if (playlist != null && position < playlist.size() && position >= 0) {
			if (selected >= position) {
				selected--;
			}
			playlist.remove(position);
			calculateOrder(true);
		}
	}

	/**
	 * Rebuilds the order when it is empty or force is set, always as the identity 0..size()-1
	 * whatever the mode, and resets a null mode to NORMAL.
	 */
	private void calculateOrder(boolean force) {
		if (mPlayOrder.isEmpty() || force) {
			// remove old order
			if (!mPlayOrder.isEmpty()) {
				mPlayOrder.clear();
			}
			// set default track order
			for (int i = 0; i < size(); i++) {
				mPlayOrder.add(i, i);
			}
			if (mPlaylistPlaybackMode == null) {
				mPlaylistPlaybackMode = PlaylistPlaybackMode.NORMAL;
			}
			switch (mPlaylistPlaybackMode) {
			case NORMAL:
				break;
			case REPEAT:
				break;
			case SHUFFLE:
			case SHUFFLE_AND_REPEAT:
				break;
			}
		}
	}

	public boolean isLastTrackOnList() {
		return selected == size() - 1;
	}

	public boolean isLastTrackOnList(boolean b) {
		return b;
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Java deserialization does not run field initializers, so an mPlayOrder that comes out of
		// the stream as null is rebuilt here.
		in.defaultReadObject();
		if (mPlayOrder == null) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "mPlayOrder is NULL");
			}
			mPlayOrder = new ArrayList<Integer>();
			calculateOrder(true);
		}
	}

	public void shuffle() {
		// Reorders the tracks themselves, not mPlayOrder, so the identity order then follows the
		// new track order.
		Collections.shuffle(playlist);
	}

	public void setRepeat(boolean active) {
		this.isRepeatTrack = active;
	}
}
