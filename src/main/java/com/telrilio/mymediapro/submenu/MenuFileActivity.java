/*
 * Menu for a row of the files lists, which can hold any kind of media. It looks the item up in the
 * MediaStore Files table and takes its MediaType from the intent, so favourites come out under the
 * list's own type. open() sends videos and pictures to the app's viewers when the settings allow
 * it, and everything else to an outside app.
 */
package com.telrilio.mymediapro.submenu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.image.ImagePagerActivity;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_video.VideoPlayerActivity;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;

/**
 * Menu of one row of the files lists (FilesCursorAdapter). EXTRA_TYPE is the Serializable
 * MediaType of the list: FILES, or ALL_TYPES from the favourites of every type.
 */
public class MenuFileActivity extends BaseMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must be set before super.onCreate; without the extra it falls back to FILES.
		mType = (MediaType) getIntent().getSerializableExtra("EXTRA_TYPE");
		if (mType == null) {
			mType = MediaType.FILES;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Uri getUri() {
		// The Files table covers every media kind, so the _id of any row in the files list is
		// found here.
		return MediaStore.Files.getContentUri("external");
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_menu_files;
	}

	@Override
	protected String getShareType() {
		return TextUtils.isEmpty(mMime) ? "*/*" : mMime;
	}

	/**
	 * As a click on the row in the files page: a video or a picture opens in the built-in viewer
	 * when the settings say so, anything else goes to MyUtils.opeDocument.
	 */
	@Override
	protected void open() {
		// Video is checked first, then pictures; any other MIME type, or a missing one, goes to
		// the document opener.
		if (BaseActivity.isOpenInAllFilesVideo && !TextUtils.isEmpty(mMime) && mMime.startsWith("video/")) {
			if (MySettings.isStopPlayingMusicWhenOpenVideo && MyPlayerService.hasInstance()) {
				startService(new Intent(this, MyPlayerService.class).setAction("com.telrilio.mymediapro.player.pause"));
			}
			// A one-item list at position 0 means the player holds only this video.
			ArrayList<Track> list = new ArrayList<Track>();
			Track track = new Track();
			track.setId(mId);
			track.setName(mTitle);
			track.setMime(mMime);
			track.setArtistName("");
			track.setStreamUrl(mData);
			list.add(track);
			startActivity(new Intent(this, VideoPlayerActivity.class).putParcelableArrayListExtra("EXTRA_VIDEOS", list)
					.putExtra("EXTRA_POSITION", 0));
		} else if (BaseActivity.isOpenInAllFilesImage && !TextUtils.isEmpty(mMime) && mMime.startsWith("image/")) {
			ArrayList<Track> list = new ArrayList<Track>();
			Track track = new Track();
			track.setId(mId);
			track.setMime(mMime);
			track.setArtworkUrl(mData);
			list.add(track);
			// EXTRA_IS_FILES marks a one-photo list that came from the files page rather than from
			// the images page.
			startActivity(new Intent(this, ImagePagerActivity.class).putParcelableArrayListExtra("EXTRA_PHOTOS", list)
					.putExtra("EXTRA_POSITION", 0).putExtra("EXTRA_IS_FILES", true));
		} else {
			MyUtils.opeDocument(this, mData, mTitle, mMime);
		}
	}
}
