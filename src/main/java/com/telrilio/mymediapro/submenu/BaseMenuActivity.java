/*
 * Shows a small menu screen for one media item and runs the chosen action on it. onCreate reads
 * the item's id from the intent and looks up its row in the subclass's MediaStore table, then
 * fills the title and details and shows either the add or the remove and move favourite rows. A
 * click on a row goes through onClick to the matching action. Subclasses supply the table, the
 * layout, the share type and open(), and set mType, which the favourite, rename and delete actions
 * pass on to MySql.
 */
package com.telrilio.mymediapro.submenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.util.MyUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shared part of the per-item menus started from a row's menu button. EXTRA_TRACK is the
 * MediaStore _id (String) of the item, EXTRA_IS_FAVORITE and EXTRA_PLAYLIST_NAME tell whether the
 * row came from a favourites list and which playlist. The screen shows the item's title and
 * details and acts on that one item: open, share, add to favourites or a playlist, remove from
 * them, move to another playlist, rename and delete. The actions close the screen when done, but
 * open in the file, image and video menus leaves it up; the lists refresh through the MediaStore
 * and favourites notifications.
 */
abstract class BaseMenuActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * MediaStore _id of the item, kept as a String because it is used both as a query argument and
	 * as a favourites key.
	 */
	protected String mId;
	/**
	 * Set from the intent and also set to true in onCreate when MySql.isFavorite finds the item,
	 * so it decides which favourite rows are shown.
	 */
	protected boolean mIsFavorite;
	/**
	 * Playlist holding the favourite; it is left out of the move choices and passed to
	 * removeFavorite.
	 */
	protected String mPlaylistName;
	/**
	 * Set by each subclass before it calls super.onCreate; favourites, rename and delete pass its
	 * name or value to MySql, so it must not be null when those run.
	 */
	protected MediaType mType;
	protected String mTitle;
	/**
	 * File path of the item, used for sharing, renaming and deleting.
	 */
	protected String mData;
	protected String mMime;

	/** The MediaStore table the item's _id belongs to. */
	protected abstract Uri getUri();

	/**
	 * Layout resource; it must contain every view id that onCreate looks up.
	 */
	protected abstract int getLayout();

	/** Does what a click on the item's row does. */
	protected abstract void open();

	/** The type given to the share intent. */
	protected abstract String getShareType();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, which is why this comes
		// ahead of the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The layout is set before the lookup, so a subclass that calls findViewById after
		// super.onCreate still finds its views even when the item is missing and the screen is
		// finishing.
		setContentView(getLayout());
		Intent i = getIntent();
		mId = i.getStringExtra("EXTRA_TRACK");
		mIsFavorite = i.getBooleanExtra("EXTRA_IS_FAVORITE", false);
		mPlaylistName = i.getStringExtra("EXTRA_PLAYLIST_NAME");

		// The row may be gone (deleted meanwhile): nothing to act on.
		Cursor c = getContentResolver().query(getUri(), null, MediaStore.MediaColumns._ID + " = ?", new String[]{mId}, null);
		if (c == null || !c.moveToFirst()) {
			if (c != null) {
				c.close();
			}
			Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// These three fields are read before showDetails runs, so an override of showDetails can
		// already use mMime.
		mTitle = c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE));
		mData = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
		mMime = c.getString(c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
		showDetails(c);
		c.close();
		((TextView) findViewById(R.id.title)).setText(mTitle);

		// A row of a plain list can still be a favourite; the favourite row holds its playlist.
		if (!mIsFavorite) {
			Track favorite = MySql.isFavorite(this, mId);
			if (favorite != null) {
				mIsFavorite = true;
				mPlaylistName = favorite.getName();
			}
		}
		// Example: an item stored as a favourite hides the add row and its separator and shows the
		// remove and move rows; a plain item shows the reverse.
		int add = mIsFavorite ? View.GONE : View.VISIBLE;
		int remove = mIsFavorite ? View.VISIBLE : View.GONE;
		findViewById(R.id.addToFavorite).setVisibility(add);
		findViewById(R.id.addToFavoriteSep).setVisibility(add);
		findViewById(R.id.removeFavorite).setVisibility(remove);
		findViewById(R.id.removeFavoriteSep).setVisibility(remove);
		findViewById(R.id.moveFavorite).setVisibility(remove);
		findViewById(R.id.moveFavoriteSep).setVisibility(remove);

		// Only these shared rows are wired here; subclasses register their own extra rows after
		// super.onCreate.
		int[] ids = {R.id.open, R.id.share, R.id.addToFavorite, R.id.removeFavorite, R.id.moveFavorite,
				R.id.rename, R.id.delete, R.id.close};
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	/**
	 * Type, date added, size and, for pictures and videos, the resolution of the item.
	 */
	protected void showDetails(Cursor c) {
		// The type comes from mMime, which onCreate set before calling this.
		setDetail(R.id.mimeType, R.string.file_type, mMime);
		setDetail(R.id.date_added, R.string.date_added,
				MyUtils.getDateString(c.getLong(c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)), null));
		setDetail(R.id.size, R.string.size,
				MyUtils.getFileSizeString(c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE))));
		// getColumnIndex returns -1 when the table has no such column, and the first check handles
		// that before isNull is called.
		int w = c.getColumnIndex(MediaStore.MediaColumns.WIDTH);
		int h = c.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
		// Documents and music have no picture size.
		if (w < 0 || c.isNull(w) || c.isNull(h)) {
			findViewById(R.id.resolution).setVisibility(View.GONE);
		} else {
			// Example: a width of 1920 and a height of 1080 are shown as "1920x1080".
			setDetail(R.id.resolution, R.string.resolution, c.getInt(w) + "x" + c.getInt(h));
		}
	}

	/**
	 * The label is made bold and the value is HTML-escaped, so a title with < or & in it shows as
	 * typed; a null value shows as an empty string.
	 */
	protected void setDetail(int viewId, int labelId, String value) {
		((TextView) findViewById(viewId)).setText(Html.fromHtml(MyUtils.getBoldString(getString(labelId))
				+ TextUtils.htmlEncode(value == null ? "" : value)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.open:
				open();
				break;
			case R.id.share:
				share();
				break;
			case R.id.addToFavorite:
				addToFavorite();
				break;
			case R.id.removeFavorite:
				removeFavorite();
				break;
			case R.id.moveFavorite:
				moveFavorite();
				break;
			case R.id.rename:
				showRenameDialog();
				break;
			case R.id.delete:
				delete();
				break;
			case R.id.close:
				finish();
				break;
		}
	}

	private void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mData)));
		intent.setType(getShareType());
		if (MyUtils.isCanLaunchIntent(this, intent)) {
			startActivity(intent);
			finish();
		} else {
			Toast.makeText(this, R.string.cannot_share, Toast.LENGTH_SHORT).show();
		}
	}

	/** The item as the favourites code stores it: its id and its type's name. */
	protected Track getTrack() {
		// Only the id, title and type name are filled in; the favourites code needs nothing more.
		Track track = new Track();
		track.setId(mId);
		track.setName(mTitle);
		track.setType(mType.name());
		return track;
	}

	/**
	 * The playlists to choose from: "" (favourites without a playlist) first, then every
	 * playlist, leaving out the one named by except (null: none, as in "all favourites").
	 */
	private ArrayList<String> getPlaylists(String except) {
		ArrayList<String> names = new ArrayList<>();
		// Index 0 always stands for plain favourites; choosePlaylist shows it with the favourites
		// label.
		names.add("");
		Cursor c = getContentResolver().query(MyProvider.PLAYLIST_URI, new String[]{"playlist_name"}, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
			c.close();
		}
		if (except != null) {
			// remove(Object) drops the first equal entry. Example: with playlists Road and Gym and
			// except "Gym", the result is ["", "Road"]. With except "" the plain favourites entry
			// is dropped.
			names.remove(except);
		}
		return names;
	}

	private interface OnPlaylistChosen {
		void onChosen(String playlistName);
	}

	/**
	 * Builds the shown labels in the same order as names, so the index that was clicked maps
	 * straight back to the real name. A click on the favourites label hands "" to the listener,
	 * not the label text.
	 */
	private void choosePlaylist(int titleId, String except, final OnPlaylistChosen listener) {
		final ArrayList<String> names = getPlaylists(except);
		String[] items = new String[names.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = names.get(i).length() == 0 ? getString(R.string.favorite) : names.get(i);
		}
		new AlertDialog.Builder(this).setTitle(titleId).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onChosen(names.get(which));
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	private void addToFavorite() {
		// Passing null excludes nothing, so every playlist and plain favourites can be chosen.
		choosePlaylist(R.string.add_to_favotite, null, new OnPlaylistChosen() {
			@Override
			public void onChosen(String playlistName) {
				if (MySql.addToPlaylist(BaseMenuActivity.this, getTrack(), playlistName)) {
					Toast.makeText(BaseMenuActivity.this, R.string.added_in_playlist, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(BaseMenuActivity.this, R.string.cannot_add_into_playlist, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The current playlist is left out of the choices. When MySql.moveToPlaylist returns false,
	 * the menu stays open and no message is shown.
	 */
	private void moveFavorite() {
		choosePlaylist(R.string.move_to_playlist, mPlaylistName, new OnPlaylistChosen() {
			@Override
			public void onChosen(String playlistName) {
				if (MySql.moveToPlaylist(BaseMenuActivity.this, getTrack(), playlistName)) {
					Toast.makeText(BaseMenuActivity.this, R.string.moved_to_playlist, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	private void removeFavorite() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_delete_from_favorite_title)
				.setMessage(R.string.dialog_delete_from_favorite_body)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty playlist name removes the item from whichever playlist holds it.
						MySql.removeFavorite(BaseMenuActivity.this, mId, mPlaylistName, mType.name());
						finish();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** The rename dialog's view; music adds artist and album. */
	protected View inflateRenameView() {
		return LayoutInflater.from(this).inflate(R.layout.dialog_edit_title_filename, null);
	}

	/**
	 * The fields start filled with the current title and file name; the dialog closes on OK
	 * whatever the result, so a rejected input means opening it again.
	 */
	private void showRenameDialog() {
		final View view = inflateRenameView();
		((EditText) view.findViewById(R.id.titleEdit)).setText(mTitle);
		((EditText) view.findViewById(R.id.fileNameEdit)).setText(MyUtils.getFilename(mData));
		new AlertDialog.Builder(this).setTitle(R.string.rename).setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String title = ((EditText) view.findViewById(R.id.titleEdit)).getText().toString().trim();
						String filename = ((EditText) view.findViewById(R.id.fileNameEdit)).getText().toString().trim();
						boolean isRenameFile = ((CheckBox) view.findViewById(R.id.fileNameCheckbox)).isChecked();
						// The title must never be empty after trimming; the file name is checked
						// only when the file is also being renamed.
						if (title.length() == 0 || (isRenameFile && filename.length() == 0)) {
							Toast.makeText(BaseMenuActivity.this, R.string.msg_cannot_edit_empty_filed, Toast.LENGTH_SHORT).show();
						} else if (rename(view, title, filename, isRenameFile)) {
							finish();
						} else {
							Toast.makeText(BaseMenuActivity.this, R.string.cannot_rename_file, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * The music menu overrides this to add the artist and album read from the same dialog view.
	 */
	protected boolean rename(View view, String title, String filename, boolean isRenameFile) {
		return MySql.renameMedia(this, mType, mId, title, filename, mData, isRenameFile);
	}

	private void delete() {
		// The menu closes only after MySql.removeMedia reports success; on failure it stays open
		// with a message.
		new AlertDialog.Builder(this).setTitle(R.string.dialog_delete_from_media_title).setMessage(mTitle + " ?")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (MySql.removeMedia(BaseMenuActivity.this, mType, mId, mData)) {
							Toast.makeText(BaseMenuActivity.this, R.string.dialog_has_been_deleted, Toast.LENGTH_SHORT).show();
							// The folders page counts files by folder and reloads on this action.
							sendBroadcast(new Intent("com.telrilio.mymediapro.ACTION_UPDATE_FOLDERS"));
							finish();
						} else {
							Toast.makeText(BaseMenuActivity.this, R.string.dialog_has_been_deleted_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
