/*
 * Menu for one song from the audio table of the MediaStore. Its showDetails replaces the base
 * version: it reads the artist, album, duration and first genre, and keeps Tracks naming each of
 * them so the matching page can be opened. open() builds a one-song playlist, hands it to the
 * player engine and starts the player service. Rename reads the artist and album from the same
 * dialog.
 */
package com.telrilio.mymediapro.submenu;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_music.MyPlaylist;

/**
 * Menu of one song (MusicCursorAdapter rows, through MultiplySelectableCursorAdapter). Besides
 * the common actions it opens the page of the song's artist, album or genre, and its rename also
 * sets the artist and album.
 */
public class MenuMusicActivity extends BaseMenuActivity {
	/**
	 * Id and name of the pages opened by the artist, album and genre rows; mGenre stays null when
	 * the song has no genre.
	 */
	private Track mArtist;
	private Track mAlbum;
	private Track mGenre;
	private String mArtistName;
	private String mAlbumName;
	private String mAlbumId;
	/**
	 * Duration as the store gives it, in milliseconds; open() turns it into seconds.
	 */
	private long mDuration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mType = MediaType.MUSIC;
		super.onCreate(savedInstanceState);
		// These rows are song-only, so they are wired here, after super.onCreate has wired the
		// shared ones.
		findViewById(R.id.artist).setOnClickListener(this);
		findViewById(R.id.album).setOnClickListener(this);
		findViewById(R.id.genre).setOnClickListener(this);
	}

	/**
	 * Artist, album and genre, each a page named by its id and name (as the artist, album and
	 * genre lists open them). A song with no genre has no genre row.
	 */
	@Override
	protected void showDetails(Cursor c) {
		// The super version is not called, so the type, date, size and resolution rows are not
		// filled for songs.
		mArtistName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		mAlbumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
		mAlbumId = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
		mDuration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
		mArtist = page(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)), mArtistName);
		mAlbum = page(mAlbumId, mAlbumName);
		setDetail(R.id.artist, R.string.artist, mArtistName);
		setDetail(R.id.album, R.string.album, mAlbumName);

		// Integer.parseInt needs mId to be the numeric _id; only the first genre row is used.
		Cursor g = getContentResolver().query(
				MediaStore.Audio.Genres.getContentUriForAudioId("external", Integer.parseInt(mId)),
				new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null, null);
		if (g != null && g.moveToFirst()) {
			// The genre row is shown only when a genre was found, so mGenre is never null when
			// that row is clicked.
			mGenre = page(g.getString(0), g.getString(1));
			setDetail(R.id.genre, R.string.genre, mGenre.getName());
		} else {
			findViewById(R.id.genre).setVisibility(View.GONE);
			findViewById(R.id.sepGenre).setVisibility(View.GONE);
		}
		if (g != null) {
			g.close();
		}
	}

	/**
	 * Builds a Track that carries only an id and a name, which is all a page needs to open.
	 */
	private static Track page(String id, String name) {
		Track track = new Track();
		track.setId(id);
		track.setName(name);
		return track;
	}

	@Override
	protected Uri getUri() {
		return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_menu_music;
	}

	@Override
	protected String getShareType() {
		return "audio/*";
	}

	/** As a click on the row in the songs page: the player plays the song. */
	@Override
	protected void open() {
		Track track = new Track();
		track.setId(mId);
		track.setName(mTitle);
		track.setArtistName(mArtistName);
		track.setAlbumId(mAlbumId);
		// Milliseconds become whole seconds as a string. Example: 245300 ms gives "245".
		track.setDuration(String.valueOf(mDuration / 1000));
		track.setStreamUrl(mData);
		track.setMime(mMime);
		// The player is given a playlist holding only this song, then told to play, and the menu
		// closes.
		MyPlaylist playlist = new MyPlaylist();
		playlist.addTrack(track);
		MyApp.getInstance().getPlayerEngine().openPlaylist(playlist);
		startService(new Intent(this, MyPlayerService.class).setAction("com.telrilio.mymediapro.player.play"));
		finish();
	}

	@Override
	public void onClick(View v) {
		// The artist, album and genre rows open their page and close the menu; every other row
		// goes to the base menu.
		switch (v.getId()) {
			case R.id.artist:
				startPage(Constant.Pages.MEDIA_ARTIST, mArtist);
				finish();
				break;
			case R.id.album:
				startPage(Constant.Pages.MEDIA_ALBUM, mAlbum);
				finish();
				break;
			case R.id.genre:
				startPage(Constant.Pages.MEDIA_GENRE, mGenre);
				finish();
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	protected View inflateRenameView() {
		// The song layout adds artist and album fields, filled with the current values; the base
		// dialog then fills the title and file name.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_title_filename_music, null);
		((EditText) view.findViewById(R.id.titleArtistEdit)).setText(mArtistName);
		((EditText) view.findViewById(R.id.titleAlbumEdit)).setText(mAlbumName);
		return view;
	}

	@Override
	protected boolean rename(View view, String title, String filename, boolean isRenameFile) {
		// Both values are trimmed but may be empty; only the title and the file name are checked
		// in the base dialog.
		String artist = ((EditText) view.findViewById(R.id.titleArtistEdit)).getText().toString().trim();
		String album = ((EditText) view.findViewById(R.id.titleAlbumEdit)).getText().toString().trim();
		return MySql.renameMediaMusic(this, mType, mId, title, filename, mData, isRenameFile, artist, album);
	}
}
