/*
 * Callbacks made by MyPlayerEngine; onTrackStart is the only one whose answer the engine acts on,
 * and onTrackChanged comes only after the new player has actually started.
 */
package com.telrilio.mymediapro.player_music;

import com.telrilio.mymediapro.model.Track;

/**
 * Receives the events of MyPlayerEngine. The engine holds one listener at a time and calls it on
 * the main thread.
 */
public interface MyPlayerEngineListener {

	/**
	 * Percent of the stream buffered so far.
	 */
	void onTrackBuffering(int percent);

	/**
	 * A track has started playing from its beginning.
	 */
	void onTrackChanged(Track track);

	/**
	 * Position of the playing track in seconds, about once a second.
	 */
	void onTrackProgress(int seconds);

	/**
	 * Sent by stopTrack, which also covers the end of the list when repeat is off.
	 */
	void onTrackStop();

	/**
	 * Asked before a track starts; false keeps it from starting.
	 */
	boolean onTrackStart();

	/**
	 * Sent only when a playing track was paused, never for one that was already paused.
	 */
	void onTrackPause();

	/**
	 * The track's source could not be opened or played.
	 */
	void onTrackStreamError();
}
