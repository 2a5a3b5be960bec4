/*
 * Menu for one video from the video table of the MediaStore. On top of the base details it keeps
 * the folder name and the size, which getVideoTrack packs into the Track used by both the player
 * and the frame grabber. open() may pause the music first, then picks the built-in player or an
 * outside app. The extra row opens the frame grabber at the start of the video.
 */
package com.telrilio.mymediapro.submenu;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.TakePicturesGifActivity;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_video.VideoPlayerActivity;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;

/**
 * Menu of one row of the video lists (VideoCursorAdapter). Besides the common actions it takes
 * pictures from the video.
 */
public class MenuVideoActivity extends BaseMenuActivity {
	/**
	 * Folder name of the video; it goes into the track's artist name.
	 */
	private String mBucket;
	/**
	 * Width and height joined with "_", e.g. "1920_1080"; it is carried in the track's album id.
	 */
	private String mWH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mType = MediaType.VIDEO;
		super.onCreate(savedInstanceState);
		findViewById(R.id.videoToImage).setOnClickListener(this);
	}

	@Override
	protected void showDetails(Cursor c) {
		// The base details run first, then the two video-only values are read from the same cursor
		// row.
		super.showDetails(c);
		mBucket = c.getString(c.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
		mWH = c.getInt(c.getColumnIndex(MediaStore.Video.Media.WIDTH)) + "_"
				+ c.getInt(c.getColumnIndex(MediaStore.Video.Media.HEIGHT));
	}

	@Override
	protected Uri getUri() {
		return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_menu_video_image;
	}

	@Override
	protected String getShareType() {
		return "video/*";
	}

	/** The video as the video page hands it to the player: the size goes in the album id. */
	private Track getVideoTrack() {
		// The Track is built fresh on each call from the fields filled in onCreate.
		Track track = new Track();
		track.setAlbumId(mWH);
		track.setId(mId);
		track.setName(mTitle);
		track.setMime(mMime);
		track.setArtistName(mBucket);
		track.setStreamUrl(mData);
		return track;
	}

	/**
	 * As a click on the row in the video page: the built-in player or MyUtils.opeDocument, after
	 * pausing the music when the settings say so.
	 */
	@Override
	protected void open() {
		// The music is paused in both cases, whether the video opens in the built-in player or in
		// an outside app.
		if (MySettings.isStopPlayingMusicWhenOpenVideo && MyPlayerService.hasInstance()) {
			startService(new Intent(this, MyPlayerService.class).setAction("com.telrilio.mymediapro.player.pause"));
		}
		// A one-item list at position 0 limits the player to this video.
		if (BaseActivity.isBUiltInVideoViewer) {
			ArrayList<Track> list = new ArrayList<Track>();
			list.add(getVideoTrack());
			startActivity(new Intent(this, VideoPlayerActivity.class).putParcelableArrayListExtra("EXTRA_VIDEOS", list)
					.putExtra("EXTRA_POSITION", 0));
		} else {
			MyUtils.opeDocument(this, mData, mTitle, mMime);
		}
	}

	@Override
	public void onClick(View v) {
		// The frame-grabber row is handled here and closes the menu; every other row goes to the
		// base menu.
		if (v.getId() == R.id.videoToImage) {
			// The frame grabber starts at the beginning of the video (EXTRA_POSITION in ms).
			startActivity(new Intent(this, TakePicturesGifActivity.class)
					.putExtra("EXTRA_TRACK", (Parcelable) getVideoTrack())
					.putExtra("EXTRA_POSITION", 0));
			finish();
		} else {
			super.onClick(v);
		}
	}
}
