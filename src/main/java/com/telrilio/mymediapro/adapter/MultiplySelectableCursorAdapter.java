/*
 * Keeps a multi-row selection for cursor-backed lists, keyed by row id with the file path as
 * value. Rows carry an (id, path) Pair tag; setSelectedRowOnClick toggles that id in mSelectedIds
 * and repaints the row, and subclasses repaint recycled rows from the same map when binding. A
 * long press switches selected mode on and asks the MainBase fragment in R.id.main to show its
 * submenu, while clearSelection ends the mode, empties the map and forces every visible row to
 * rebind. getSelectedInfo hands a snapshot of the selection, media type, favorite flag and
 * playlist name to callers.
 */
package com.telrilio.mymediapro.adapter;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.MainBase;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.MultiSelectInfo;
import com.telrilio.mymediapro.submenu.MenuMusicActivity;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manage row selection
 *
 */
public class MultiplySelectableCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener {
	public static final String ACTION_SHOW_MULTIPLY_BAR = "ACTION_SHOW_MULTIPLY_BAR";
	protected static final String TAG = "MultiplySelectableCursorAdapter";

	protected Context ctx;
	protected int mSelectedRowResource = R.color.blue_opacity;
	protected int mUnSelectedRowResource = R.drawable.selector_row;
	protected int mWhiteColor;
	protected int mBlueColor;

	/**
	 * Selected list, contains id and path
	 */
	protected HashMap<String, String> mSelectedIds = new HashMap<String, String>();
	/**
	 * Set to true only by a long press and back to false only by clearSelection; other code reads
	 * it through isSelectedMode().
	 */
	protected AtomicBoolean isSelectedMode = new AtomicBoolean(false);
	private MediaType mMediaType;
	protected String mPlaylistName;
	protected boolean mIsFromFavorite;

	public MultiplySelectableCursorAdapter(Context context, int row, MediaType type,
			String[] from, int[] to, int flags, boolean isFromFavorite, String playlistName) {
		// No cursor is given here, so the list stays empty until a cursor is supplied to the
		// adapter later.
		super(context, row, null, from, to, flags);
		this.ctx = context;

		this.mMediaType = type;
		this.mIsFromFavorite = isFromFavorite;
		this.mPlaylistName = playlistName;

		mWhiteColor = context.getResources().getColor(R.color.white);
		mBlueColor = context.getResources().getColor(R.color.blue_light);
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick");

		// Only the row's menu button is handled; its tag is the track id string that the subclass
		// sets in bindView.
		if (v.getId() == R.id.menuButton) {
			String id = (String) v.getTag();
			ctx.startActivity(new Intent(ctx, MenuMusicActivity.class)
			.putExtra("EXTRA_TRACK", id)
			.putExtra("EXTRA_IS_FAVORITE", mIsFromFavorite)
			.putExtra("EXTRA_PLAYLIST_NAME", mPlaylistName));
		}
	}

	/**
	 * Check if selected mode
	 * 
	 * @return true if in selected mode
	 */
	public boolean isSelectedMode() {
		return isSelectedMode.get();
	}

	/**
	 * Select row on it hold
	 * 
	 * @param v
	 */
	public void setSelectedRowOnLongClick(View v) {
		isSelectedMode.set(true);
		// The long-pressed row is painted white here but is not added to mSelectedIds, so it only
		// counts as selected after a click.
		v.setBackgroundColor(mWhiteColor);
		// The cast requires ctx to be a BaseActivity; any other context throws ClassCastException.
		Fragment frag = ((BaseActivity)ctx).getFragmentManager().findFragmentById(R.id.main);
		if(frag instanceof MainBase) {
			((MainBase)frag).showSubMenu();
		}
	}

	/**
	 * If current id exists in mSelectedIds, set row background color
	 * 
	 * @param id
	 * @param view
	 */
	protected void setSelected(String id, View view) {
		if (mSelectedIds.containsKey(id)) {
			setSelected(view);
		} else {
			setUnSelected(view);
		}
	}

	/**
	 * Set selected row background color
	 * 
	 * @param view
	 */
	protected void setSelected(View view) {
		view.setPadding(5, 5, 5, 5);// set padding
		view.setBackgroundColor(mBlueColor);
	}

	/**
	 * Set unselected row background color
	 * 
	 * @param view
	 */
	protected void setUnSelected(View view) {
		view.setPadding(0, 0, 0, 0);// set padding
		view.setBackgroundColor(mWhiteColor);
	}

	/**
	 * Manage row selection
	 * 
	 * @param v
	 */
	public void setSelectedRowOnClick(View v) {
		@SuppressWarnings("unchecked")
		Pair<String, String> pair = (Pair<String, String>) v.getTag();
		String id = pair.first;
		String path = pair.second;
		
		Log.i(TAG, "setSelectedRow OnClick " + id);

		// Toggle: clicking a row with id "12" adds ("12", path) and paints it blue with 5px
		// padding; a second click removes "12" and restores white with no padding.
		if (mSelectedIds.containsKey(id)) {
			mSelectedIds.remove(id);
			setUnSelected(v);
		} else {
			mSelectedIds.put(id, path);
			setSelected(v);
		}
	}
	
	public void clearSelection() {
		isSelectedMode.set(false);
		mSelectedIds.clear();
		// Rebinding makes every visible row redraw from the now empty map, which removes the blue
		// highlight.
		notifyDataSetChanged();
	}

	public MultiSelectInfo getSelectedInfo() {
		MultiSelectInfo info = new MultiSelectInfo();
		// The map is copied, so later toggles do not change the info already handed out.
		info.setmSelectedIds(new HashMap<String, String>(mSelectedIds));
		info.setmIsFavorite(this.mIsFromFavorite);
		info.setmPlaylistName(this.mPlaylistName);
		info.setmMediaType(mMediaType);
		
		return info;
	}
	
	
}
