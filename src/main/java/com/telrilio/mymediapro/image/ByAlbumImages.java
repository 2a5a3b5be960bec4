/*
 * Lists the images of one MediaStore bucket, whose id and name arrive as fragment arguments.
 * newInstance stores them under the artist keys, onCreate reads them back, and both the loader and
 * keyword search filter by BUCKET_ID, sorted by getSortImages.
 */
package com.telrilio.mymediapro.image;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Show Images By Album
 * */
public class ByAlbumImages extends ImagesMedia {

	protected String arg_id;
	protected String arg_name;

	/**
	 * The fragment has to be created here, because onCreate reads its id and name from the
	 * arguments set below.
	 */
	public static ByAlbumImages newInstance(String id, String name) {

		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_ARTIST_ID", id);
		bundle.putString("EXTRA_ARTIST_NAME", name);

		ByAlbumImages fragment = new ByAlbumImages();
		fragment.setArguments(bundle);

		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActivity().getIntent();
		Bundle bundle = getArguments();

		arg_id = bundle.getString("EXTRA_ARTIST_ID");
		arg_name = bundle.getString("EXTRA_ARTIST_NAME");

	}

	@Override
	protected Loader<Cursor> getCursorLoader(int identifier, Bundle arguments) {

		// The bucket id is bound as a selection argument instead of being joined into the SQL
		// text.
		String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
		String[] selArg = { arg_id

		};

		return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, selArg, getSortImages());
	}

	@Override
	protected Cursor getNames(String keyword) {

		// The keyword is wrapped for a substring match, so "cat" becomes "%cat%" and matches the
		// title "my cat 2"; the arguments follow the order of the two placeholders, title first
		// and then bucket.
		String[] selArg = { "%" + keyword + "%", arg_id };

		return getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.TITLE + " LIKE ? AND " + MediaStore.Images.Media.BUCKET_ID + " = ?", selArg, getSortImages());
	}

}
