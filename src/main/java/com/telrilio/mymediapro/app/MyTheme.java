/*
 * Holds the current theme number and the drawable and colour IDs for player controls and seek bars
 * in static fields. init keeps the app and calls update. update reads the "theme" preference and
 * then assigns the same blue resources whatever that number is, so only currentThemeInt follows
 * the preference. MySettings.setCurrentTheme calls update again after it stores a new value.
 */
package com.telrilio.mymediapro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telrilio.mymediapro.R;

public class MyTheme {
	/**
	 * Set by init, but update works with the context passed to it.
	 */
	private static MyApp ctx;
	private static final String TAG = "MyTheme";
	public static int currentColor;

	public static int
			currentThemeInt;
	public static int play, menu, next, prev, pause, stop, sound, soundOff, favorite, picture;
	public static int shuffle;
	public static int shuffleAciveWhite;
	public static int repeat;
	public static int repeatAciveWhite;
	public static int playlist;
    public static int progressDrawable;
    public static int progressThumb;

	public static void init(MyApp app) {
		MyTheme.ctx = app;
		MyTheme.update(app);
		Log.i(TAG, MyTheme.currentThemeInt + "");
	}

	private static SharedPreferences getPref(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static void update(Context ctx) {
		// Defaults to 1 when never saved; MySettings.setCurrentTheme compares against it to skip
		// redundant writes.
		currentThemeInt = getPref(ctx).getInt("theme", 1);
		Resources res = ctx.getResources();
		shuffleAciveWhite = R.drawable.ic_shuffle_active_white;
		repeatAciveWhite = R.drawable.ic_repeat_active_white;
		// The colour value is resolved now through Resources; the other fields hold resource IDs,
		// not loaded drawables.
		currentColor = res.getColor(R.color.blue);
		play = R.drawable.ic_play_blue;
		pause = R.drawable.ic_pause_blue;
		stop = R.drawable.ic_stop_blue;
		prev = R.drawable.ic_prev_blue;
		next = R.drawable.ic_next_blue;
		shuffle = R.drawable.ic_shuffle_blue;
		repeat = R.drawable.ic_repeat_blue;
		sound = R.drawable.ic_sound_blue;
		soundOff = R.drawable.ic_sound_off_blue;
		playlist = R.drawable.ic_playlist_blue;
		menu = R.drawable.ic_menu_blue;
		favorite = R.drawable.ic_like_blue;
        picture = R.drawable.ic_picture_blue;
        progressDrawable = R.drawable.blue_scrubber_progress_horizontal_holo_light;
        progressThumb = R.drawable.blue_scrubber_control_selector_holo_light;
	}
}
