/*
 * Binds MediaStore image rows to a layout with a title, a thumbnail and three actions. The menu
 * button opens MenuImageActivity, the edit button opens ImageEditActivity, and for GIF files only
 * an extract button opens TakePicturesFromGifActivity. bindView loads the picture through
 * MyImageUtil and stores the id on the menu button and (path, "WxH") on the edit button. The
 * adapter's single onClick then tells the two apart by view id and reads their tags. Edit and
 * extract show a toast instead of starting while CreateGifService reports it is running.
 */
package com.telrilio.mymediapro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.image.ImageEditActivity;
import com.telrilio.mymediapro.image.TakePicturesFromGifActivity;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.service.CreateGifService;
import com.telrilio.mymediapro.submenu.MenuImageActivity;
import com.telrilio.mymediapro.util.MyImageUtil;

public class ImageCursorAdapter extends MultiplySelectableCursorAdapter implements View.OnClickListener {

	/**
	 * Layout resource id that newView inflates for each new row.
	 */
	private int row;
	private Activity mCtx;
	protected LayoutInflater mInflater;
	private MyImageUtil mMyImage;

	private MyApp mApp;

	public ImageCursorAdapter(Activity ctx, int layout, Cursor c, String[] from, int[] to, boolean isFromFavorite, String playlistName) {
		super(ctx, layout, MediaType.PHOTO, from, to, 0, isFromFavorite, playlistName);
		this.row = layout;
		this.mCtx = ctx;
		mApp = MyApp.getInstance();
		mInflater = LayoutInflater.from(ctx);
		mMyImage = MyApp.getInstance().getMyImageUtil();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(row, null);
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		super.bindView(row, context, cursor);

		ImageButton menuToggleButton = (ImageButton) row.findViewById(R.id.menuButton);
		menuToggleButton.setImageResource(MyTheme.menu);

		TextView songText = (TextView) row.findViewById(R.id.title);
		ImageView imageView = (ImageView) row.findViewById(R.id.image);
		ImageView menuExtract = (ImageView) row.findViewById(R.id.menuExtract);
		ImageView menuEdit = (ImageView) row.findViewById(R.id.menuEdit);
		final String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
		final String file = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		// Width and height are read as strings and joined as "WxH"; for example, 640 and 480
		// become "640x480", which the editor receives as EXTRA_GIF_WIDTH. A null column appears as
		// "null" in that text.
		final String w = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
		final String h = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
		String trackName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));

		songText.setText(trackName);
		menuToggleButton.setTag(id);
		menuToggleButton.setOnClickListener(this);
		menuEdit.setTag(Pair.create(file, w + "x" + h));
		menuEdit.setOnClickListener(this);

		// The image is displayed from its file path, not loaded through the MediaStore id.
		mMyImage.displayImage(file, imageView);

		// The row tag holds the id and path, and setSelected lets the base class style the row for
		// this id.
		row.setTag(Pair.create(id, file));
		setSelected(id, row);

		// The check is case-insensitive, so "clip.GIF" also shows the extract action. Because
		// views are reused, the else branch must hide the button again for non-GIF images.
		if (file.toLowerCase().endsWith(".gif")) {
			menuExtract.setVisibility(View.VISIBLE);

			// A new listener is attached on each bind so it captures this row's file path.
			menuExtract.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (CreateGifService.isRunning()) {
						Toast.makeText(mCtx, R.string.please_wait_creating_gif, Toast.LENGTH_SHORT).show();
					} else {
						mCtx.startActivity(new Intent(mCtx, TakePicturesFromGifActivity.class).putExtra("EXTRA_INDEX", file));
					}
				}
			});
		} else {
			menuExtract.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The menu button's tag is the image id string set in bindView.
		if (v.getId() == R.id.menuButton) {
			final String trackId = (String) v.getTag();
			mCtx.startActivity(new Intent(mCtx, MenuImageActivity.class).putExtra("EXTRA_TRACK", trackId)
					.putExtra("EXTRA_IS_FAVORITE", mIsFromFavorite).putExtra("EXTRA_PLAYLIST_NAME", mPlaylistName));
		} else if (v.getId() == R.id.menuEdit) {
			// Editing is refused with a toast while GIF creation is running; otherwise the tagged
			// path and size text are passed to the editor.
			if (CreateGifService.isRunning()) {
				Toast.makeText(mCtx, R.string.please_wait_creating_gif, Toast.LENGTH_SHORT).show();
			} else {
				@SuppressWarnings("unchecked")
				Pair<String, String> val = (Pair<String, String>) v.getTag();
				final String path = val.first;
				final String wh = val.second;

				mCtx.startActivity(new Intent(mCtx, ImageEditActivity.class).putExtra("EXTRA_INDEX", path).putExtra("EXTRA_GIF_WIDTH", wh));
			}
		}
	}
}
