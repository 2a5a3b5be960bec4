/*
 * Mirrors SharedPreferences values in static fields. init loads the mode flags, player volumes,
 * per-section layout choices and sort positions with their defaults. Each setter updates its
 * static field and then writes the same key back with a synchronous commit. Callers read the
 * statics directly, so they hold default Java values until init runs from MyApp.initState. The
 * theme colour and the current theme are not cached here: they go straight to preferences, and a
 * theme change is pushed to MyTheme.
 */
package com.telrilio.mymediapro.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MySettings {

	/**
	 * Read through getPlayerVolum and getPlayerVolumVideo; init sets both to 100 when no value has
	 * been stored.
	 */
	private static int playerVolumes, playerVolumesVideo;
	public static boolean isPortraitMode;
    public static boolean isStopPlayingMusicWhenOpenVideo = false;
    public static boolean isSleepMode;

    public static int ITEMS_COUNT = 50;


	public static int layoutArtistAlbum;
	public static int layoutMusic;
	public static int layoutVideo;
	public static int layoutImage;
	public static int layoutFiles;
	public static int layoutFolders;
	public static int sortPositionMusic;
	public static int sortPositionVideo;
	public static int sortPositionImage;
	public static int sortPositionFiles;
	public static int sortPositionFolder;
	public static int takePicturesMenuPosition;

	/**
	 * Created eagerly; the private constructor allows no other instance.
	 */
	public static MySettings instance = new MySettings();

	private MySettings() {
	}

	/**
	 * Every key in this class uses the default preferences file of the given context.
	 */
	private SharedPreferences getPref(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public void init(MyApp ctx) {

		// The stored boolean is copied as is into the flag, with no inversion.
		isPortraitMode = getPref(ctx).getBoolean( "portrait_mode_off", false);
		isSleepMode = getPref(ctx).getBoolean("sleep_mode_off", false);
		isStopPlayingMusicWhenOpenVideo = getPref(ctx).getBoolean("stop_play_music_when_open_video", true);
		// there stored last volume for local player
		playerVolumes = getPref(ctx).getInt("player_volum", 100);
		playerVolumesVideo = getPref(ctx).getInt("player_volum_video", 100);

		// The layout defaults differ by section: video, image and folders default to 1, the others
		// to 0.
		layoutArtistAlbum = getPref(ctx).getInt("pref_layout_artist_album", 0);
		layoutMusic = getPref(ctx).getInt("pref_layout_music", 0);
		layoutVideo = getPref(ctx).getInt("pref_layout_video", 1);
		layoutImage = getPref(ctx).getInt("pref_layout_image", 1);
		layoutFiles = getPref(ctx).getInt("pref_layout_files", 0);
		layoutFolders = getPref(ctx).getInt("pref_layout_folders", 1);

		sortPositionMusic = getPref(ctx).getInt("sort_position_music", 0);
		sortPositionVideo = getPref(ctx).getInt("sort_position_video", 0);
		sortPositionImage = getPref(ctx).getInt("sort_position_image", 0);
		sortPositionFiles = getPref(ctx).getInt("sort_position_files", 0);
		sortPositionFolder = getPref(ctx).getInt("sort_position_folder", 0);
		takePicturesMenuPosition = getPref(ctx).getInt("take_pictures_menu_position", 1);
	}

	public void setThemeColor(Activity ctx, int color) {
		// commit writes synchronously on the calling thread; its result is not checked.
		getPref(ctx).edit().putInt("themes_picker", color).commit();
	}

	public void setCurrentTheme(Activity ctx, int value) {
		// Skips the write and the theme reload when the value equals the one MyTheme last loaded;
		// otherwise the value is stored first so that MyTheme.update reads the new "theme".
		if (MyTheme.currentThemeInt == value) {
			return;
		} else {
			getPref(ctx).edit().putInt("theme", value).commit();
			MyTheme.update(ctx);
		}
	}

	public void setCurrentTakePicturesMenu(Activity ctx, int value) {
		// The static field is updated before the commit, so readers in this process see the new
		// value even if the write fails.
		takePicturesMenuPosition = value;
		getPref(ctx).edit().putInt("take_pictures_menu_position", value).commit();
	}

	public void setCurrentSortMusic(Activity ctx, int value) {
		sortPositionMusic = value;
		getPref(ctx).edit().putInt("sort_position_music", value).commit();
	}

	public void setCurrentSortVideo(Activity ctx, int value) {
		sortPositionVideo = value;
		getPref(ctx).edit().putInt("sort_position_video", value).commit();
	}

	public void setCurrentSortFiles(Activity ctx, int value) {
		sortPositionFiles = value;
		getPref(ctx).edit().putInt("sort_position_files", value).commit();
	}

	public void setCurrentSortImage(Activity ctx, int value) {
		sortPositionImage = value;
		getPref(ctx).edit().putInt("sort_position_image", value).commit();
	}

	public void setCurrentSortFolder(Activity ctx, int value) {
		sortPositionFolder = value;
		getPref(ctx).edit().putInt("sort_position_folder", value).commit();
	}


	public void setCurrentLayoutMusic(Activity ctx, int value) {
		layoutMusic = value;
		getPref(ctx).edit().putInt("pref_layout_music", value).commit();
	}

	public void setCurrentLayoutArtistAlbum(Activity ctx, int value) {
		layoutArtistAlbum = value;
		getPref(ctx).edit().putInt("pref_layout_artist_album", value).commit();
	}

	public void setCurrentLayoutVideo(Activity ctx, int value) {
		layoutVideo = value;
		getPref(ctx).edit().putInt("pref_layout_video", value).commit();
	}

	public void setCurrentLayoutImage(Activity ctx, int value) {
		layoutImage = value;
		getPref(ctx).edit().putInt("pref_layout_image", value).commit();
	}

	public void setCurrentLayoutFiles(Activity ctx, int value) {
		layoutFiles = value;
		getPref(ctx).edit().putInt("pref_layout_files", value).commit();
	}

	public void setCurrentLayoutFolders(Activity ctx, int value) {
		layoutFolders = value;
		getPref(ctx).edit().putInt("pref_layout_folders", value).commit();
	}

	public void setSleepMode(Context ctx, Boolean newValue) {
		isSleepMode= newValue;
		// A null newValue throws when it is unboxed, before anything is stored; the application
		// context is used for the preferences.
		getPref(ctx.getApplicationContext()).edit().putBoolean("sleep_mode_off", newValue).commit();
	}

	public int getThemeColor(Context ctx) {
		// Returns this fallback when setThemeColor has never stored a colour.
		return getPref(ctx).getInt("themes_picker", -10053172);
	}

    public static int getPlayerVolum() {
        return playerVolumes;
    }

	public static int getPlayerVolumVideo() {
		return playerVolumesVideo;
	}

    public void setPlayerVolum(Context ctx, int progress) {
        // The progress value is stored without any range check.
        playerVolumes = progress;
        getPref(ctx.getApplicationContext()).edit().putInt("player_volum", progress).commit();
    }

	public void setPlayerVolumVideo(Context ctx, int progress) {
		playerVolumesVideo = progress;
		getPref(ctx.getApplicationContext()).edit().putInt("player_volum_video", progress).commit();
	}

	public void setPortraitMode(Context ctx, Boolean newValue) {
		isPortraitMode = newValue;
		getPref(ctx.getApplicationContext()).edit().putBoolean("portrait_mode_off", newValue).commit();
	}

	/**
	 * Takes an Activity but writes through the application context, like the other mode setters.
	 */
	public void setStopPlayingMusicWhenOpenVideoMode(Activity ctx, boolean newValue) {
		isStopPlayingMusicWhenOpenVideo = newValue;
		getPref(ctx.getApplicationContext()).edit().putBoolean("stop_play_music_when_open_video", newValue).commit();
	}
}
