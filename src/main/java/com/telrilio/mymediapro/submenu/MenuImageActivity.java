/*
 * Menu for one picture, based on the images table of the MediaStore. It shares its layout with the
 * video menu and hides the row for taking pictures from a video. open() shows the picture in the
 * app's own pager when that setting is on, and otherwise in an outside app.
 */
package com.telrilio.mymediapro.submenu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.image.ImagePagerActivity;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;

/**
 * Menu of one picture, from the image lists (ImageCursorAdapter) or the image pager, which passes
 * only EXTRA_TRACK.
 */
public class MenuImageActivity extends BaseMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The type is set before super.onCreate so that favourites, rename and delete use PHOTO.
		mType = MediaType.PHOTO;
		super.onCreate(savedInstanceState);
		// The layout is shared with the video menu, whose video-only row is hidden here.
		findViewById(R.id.videoToImage).setVisibility(View.GONE);
		findViewById(R.id.videoToImageSep).setVisibility(View.GONE);
	}

	@Override
	protected Uri getUri() {
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_menu_video_image;
	}

	@Override
	protected String getShareType() {
		return "image/*";
	}

	/** As a click on the row in the images page: the built-in pager or MyUtils.opeDocument. */
	@Override
	protected void open() {
		if (BaseActivity.isBUiltInImageViewer) {
			// The pager gets a one-photo list starting at position 0, so paging stays on this
			// picture.
			ArrayList<Track> list = new ArrayList<Track>();
			Track track = new Track();
			track.setId(mId);
			track.setName(mTitle);
			track.setMime(mMime);
			track.setArtworkUrl(mData);
			list.add(track);
			startActivity(new Intent(this, ImagePagerActivity.class).putParcelableArrayListExtra("EXTRA_PHOTOS", list)
					.putExtra("EXTRA_POSITION", 0));
		} else {
			MyUtils.opeDocument(this, mData, mTitle, mMime);
		}
	}
}
