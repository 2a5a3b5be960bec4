/*
 * Binds music tracks from a MediaStore audio cursor into list or grid rows on top of the selection
 * handling in MultiplySelectableCursorAdapter. Each bind fills title, artist, album and duration,
 * loads cover art, tags the menu button with the track id so the base onClick can open the track
 * menu, and tags the row with an (id, path) Pair for selection clicks. The row background is then
 * chosen from the selection map and from whether the app reports the track as playing.
 */
package com.telrilio.mymediapro.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.AudioColumns;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.util.MyUtils;

/**
 * Manage Music list adapter
 *
 */
public class MusicCursorAdapter extends MultiplySelectableCursorAdapter {
	private MyApp mApp = MyApp.getInstance();
	private int row = R.layout.row_music;
	private final MyImageUtil mMyImageUtil;
	protected LayoutInflater mInflater;
	private final boolean isGrid;
	private final Activity mContext;

	public MusicCursorAdapter(Activity c, String[] from, int[] to, boolean isFromFavorite, String playlistName, boolean isGrid) {
		// Rows are inflated from the row field in newView, so the layout passed to the base class
		// is replaced by row_music_grid in grid mode.
		super(c, R.layout.row_music, MediaType.MUSIC, from, to, 0, isFromFavorite, playlistName);
		mContext = c;
		mMyImageUtil = MyApp.getInstance().getMyImageUtil();
		mInflater = LayoutInflater.from(c);
		this.isGrid = isGrid;
		if(isGrid) {
			row = R.layout.row_music_grid;
		}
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
		TextView timeText = (TextView) row.findViewById(R.id.time);
		TextView songText = (TextView) row.findViewById(R.id.title);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		TextView artistText = (TextView) row.findViewById(R.id.desc);
		TextView desc2 = (TextView) row.findViewById(R.id.desc2);
		songText.setTextColor(MyTheme.currentColor);
		ImageView playImageView = (ImageView) row.findViewById(R.id.playImageView);

		String artistName = cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST));
		String albumName = cursor.getString(cursor.getColumnIndex(AudioColumns.ALBUM));
		String albumId = cursor.getString(cursor.getColumnIndex(AudioColumns.ALBUM_ID));
		String file = cursor.getString(cursor.getColumnIndex(AudioColumns.DATA));
		String id = cursor.getString(cursor.getColumnIndex(AudioColumns._ID));
		String trackName = cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE));
		Long duration = cursor.getLong(cursor.getColumnIndex(AudioColumns.DURATION));

		artistText.setText(artistName);
		desc2.setText(albumName);
		songText.setText(trackName);
		
		// Tracks whose album is exactly "Recorder" get a fixed recording icon instead of loaded
		// art; the isEmpty check also keeps a null album out of equals.
		if (!TextUtils.isEmpty(albumName) && albumName.equals("Recorder")) {
			image.setImageResource(R.drawable.ic_recording_audio);
		} else {
			mMyImageUtil.loadImageLocalAudio(artistName, albumId, image);
		}

		// DURATION is in milliseconds and is divided by 1000 first, so 215000 is passed on as
		// "215" seconds.
		timeText.setText(MyUtils.secondsToString(String.valueOf(duration / 1000)));
		menuToggleButton.setTag(id);
		menuToggleButton.setOnClickListener(this);
		// save id and path
		row.setTag(Pair.create(id, file));
		// The play marker is hidden first because rows are recycled and a reused row may still
		// show it from another track.
		playImageView.setVisibility(View.GONE);

		// Selection wins over the playing state: a selected track that is also playing shows the
		// blue selected background and no play marker.
		if (mSelectedIds.containsKey(id)) {
			setSelected(row);
		} else if (mApp.isPlayingSongLocal(id)) {
			playImageView.setVisibility(View.VISIBLE);
			row.setBackgroundResource(R.drawable.drop_shadow_row);
		} else {
			setUnSelected(row);
		}
	}
}
