/*
 * Shows FolderModel folders as list rows or, when the folder layout setting is non-zero, as a
 * grid, and tracks a multi-selection of folders keyed by folder path. The constructor infers one
 * media type for the whole list from the first folder and picks a matching icon. In grid mode
 * getView uses that type to show a photo or video preview from the folder's first file. A long
 * click switches on selection mode and shows the main fragment's submenu, and each later click
 * toggles a folder in mSelectedIds. getSelectedInfo merges the selected folders' file maps for
 * bulk actions, and clearSelection ends the mode and redraws.
 */
package com.telrilio.mymediapro.adapter;

import android.app.Fragment;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.MainBase;
import com.telrilio.mymediapro.model.FolderModel;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.MultiSelectInfoFolder;
import com.telrilio.mymediapro.util.MyImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FoldersAdapter extends FilteredAdapter<FolderModel> {

	private final static String TAG = "FoldersAdapter";

	private Context ctx;
	/**
	 * The list given to the constructor; its items are added to the adapter with addAll, and
	 * getView reads rows back through getItem.
	 */
	private ArrayList<FolderModel> data;
 
	protected MyApp app;
	protected LayoutInflater mInflater;

	private boolean isGrid;

	/**
	 * Layout for list rows, replaced by the grid layout in the constructor when
	 * MySettings.layoutFolders is non-zero.
	 */
	private int mLayoutId = R.layout.row_folders;

	private final MyImageUtil mMyImageUtil;

	/**
	 * Icon drawn in grid mode for folders that get no preview. It stays -1, meaning no icon is
	 * set, for ALL_TYPES, a null type, a null first item or an empty list.
	 */
	private int mImageRow = -1;
	
	/**
	 * Media type inferred from the first folder. getView uses it to choose between photo previews,
	 * video previews and the fixed icon, and getSelectedInfo reports it.
	 */
	private MediaType mMediaType;

	protected int mSelectedRowResource = R.color.blue_opacity;
	protected int mUnSelectedRowResource = R.drawable.selector_row;
	protected int mWhiteColor;
	protected int mBlueColor;
	/**
	 * Selected folders keyed by folder path (FolderModel.getData()), the same key stored as the
	 * first element of each row's tag.
	 */
	protected HashMap<String/* id */, FolderModel> mSelectedIds = new HashMap<String, FolderModel>();

	/**
	 * Set by a long click and cleared by clearSelection; isSelectedMode() exposes it to callers.
	 */
	protected AtomicBoolean isSelectedMode = new AtomicBoolean(false);

	public boolean isSelectedMode() {
		return isSelectedMode.get();
	}

	public FoldersAdapter(Context context, ArrayList<FolderModel> map) {
		super(context, 0);

		ctx = context;
		mInflater = LayoutInflater.from(context);
		app = MyApp.getInstance();

		data = map;
		mMyImageUtil = app.getMyImageUtil();

		mWhiteColor = context.getResources().getColor(R.color.white);
		mBlueColor = context.getResources().getColor(R.color.blue_light);
		isGrid = MySettings.layoutFolders != 0;

		if (isGrid) {
			mLayoutId = R.layout.row_folders_grid;
		}

		// The first folder decides the type for every row, so a list whose first item is PHOTO
		// makes the grid preview images for all folders, whatever their own types.
		if (map == null || map.isEmpty()) {
			mMediaType = MediaType.ALL_TYPES;
		}
		else {
			FolderModel item = map.get(0);

			if (item == null) {
				mMediaType = MediaType.ALL_TYPES;
			}
			else {

				MediaType type = item.getType();
				if (type != null) {
					switch (type) {
					case VIDEO:
						mMediaType = MediaType.VIDEO;
						mImageRow = R.drawable.ic_video;
						break;
					case MUSIC:
						mMediaType = MediaType.MUSIC;
						mImageRow = R.drawable.ic_song;
						break;
					case PHOTO:
						mMediaType = MediaType.PHOTO;
						mImageRow = R.drawable.ic_photos;
						break;
					case FILES:
						mMediaType = MediaType.FILES;
						mImageRow = R.drawable.ic_files;
						break;
					case ALL_TYPES:
						mMediaType = MediaType.ALL_TYPES;
						break;
					default:
						mMediaType = MediaType.ALL_TYPES;
					}
				}
			}
		}

		addAll(data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every call inflates a new row, so no state from an earlier row carries over into this
		// one.
		View row = mInflater.inflate(mLayoutId, parent, false);

		TextView songText = (TextView) row.findViewById(R.id.title);
		TextView desc = (TextView) row.findViewById(R.id.desc);
		TextView timeText = (TextView) row.findViewById(R.id.number);
		TextView lengthText = (TextView) row.findViewById(R.id.length);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		ImageView thumbs = (ImageView) row.findViewById(R.id.thumbs);

		// Grid thumbnails start cleared and hidden; only photo and video folders make them visible
		// again below.
		if (isGrid && thumbs != null) {
			thumbs.setImageBitmap(null);
			thumbs.setVisibility(View.GONE);
		}

		FolderModel data = getItem(position);
		row.setTag(Pair.create(data.getData(), data));
		songText.setText(data.getName());

		// Layouts without a separate length view get count and length in one string; for example,
		// a count of 12 with length text L shows "12 (L)".
		if (lengthText == null) {
			timeText.setText(data.getCount() + " (" + data.getLengthString() + ")");
		}
		else {
			timeText.setText(data.getCount() + "");
			lengthText.setText(data.getLengthString());
		}

		// Only list rows take the theme text colour and show the folder path as description; grid
		// rows keep the layout's styling.
		if (!isGrid) {
			songText.setTextColor(MyTheme.currentColor);

			if (desc != null) {
				desc.setText(data.getData());
			}
		}

		if (isGrid) {
			if (mMediaType == MediaType.PHOTO) {
				if (thumbs != null) {
					thumbs.setVisibility(View.VISIBLE);
				}
				// preview the first file of the folder
				Map.Entry<String, String> entry = data.getMap().entrySet().iterator().next();

				String path = entry.getValue();

				if (!TextUtils.isEmpty(path)) {
					mMyImageUtil.displayImage(path, thumbs);
				}
			}
			else if (mMediaType == MediaType.VIDEO) {
				if (thumbs != null) {
					thumbs.setVisibility(View.VISIBLE);
				}
				// Video folders use the same first-entry lookup as photos but load the preview
				// with loadImageLocalVideo.
				Map.Entry<String, String> entry = data.getMap().entrySet().iterator().next();

				String path = entry.getValue();

				if (!TextUtils.isEmpty(path)) {
					mMyImageUtil.loadImageLocalVideo(path, thumbs);
				}
			}

			else if (mImageRow != -1) {
				image.setImageResource(mImageRow);
			}
		}

		// Selection styling is reapplied from mSelectedIds on every bind, so it survives scrolling
		// and notifyDataSetChanged.
		if (mSelectedIds.containsKey(data.getData())) {
			setSelected(row);
		} else {
			setUnSelected(row);
		}

		return row;
	}

	@Override
	protected String getFilterableString(FolderModel object) {
		return object.getName();
	}

	protected void setSelected(String folder, View row) {
		if (mSelectedIds.containsKey(folder)) {
			setSelected(row);
		} else {
			setUnSelected(row);
		}
	}

	/**
	 * Selected rows get 5-pixel padding and the light blue background, and unselected rows get no
	 * padding and white. Toggling therefore changes the row's inset as well as its colour.
	 */
	protected void setSelected(View row) {
		row.setPadding(5, 5, 5, 5);
		row.setBackgroundColor(mBlueColor);
	}

	protected void setUnSelected(View row) {
		row.setPadding(0, 0, 0, 0);
		row.setBackgroundColor(mWhiteColor);
	}

	/**
	 * Only turns on selection mode and asks the main fragment, when it is a MainBase, to show its
	 * submenu; no folder is added to mSelectedIds here. The context must be a BaseActivity or the
	 * cast throws.
	 */
	public void setSelectedRowOnLongClick(View row) {
		isSelectedMode.set(true);
		row.setBackgroundColor(mWhiteColor);

		Fragment frag = ((BaseActivity) ctx).getFragmentManager().findFragmentById(R.id.main);
		if (frag instanceof MainBase) {
			((MainBase) frag).showSubMenu();
		}
	}

	public void setSelectedRowOnClick(View row) {
		// Get the ID corresponding to this list item
		@SuppressWarnings("unchecked")
		Pair<String, FolderModel> value = (Pair<String, FolderModel>) row.getTag();
		String folderPath = value.first;
		FolderModel folder = value.second;

		Log.i(TAG, "setSelectedRow OnClick " + folderPath);

		// A click on a folder that is already selected deselects it; otherwise the folder is added
		// and highlighted.
		if (mSelectedIds.containsKey(folderPath)) {
			mSelectedIds.remove(folderPath);
			setUnSelected(row);
			return;
		}

		mSelectedIds.put(folderPath, folder);
		setSelected(row);
	}

	public void clearSelection() {
		isSelectedMode.set(false);
		mSelectedIds.clear();
		notifyDataSetChanged();
	}

	/**
	 * Each selected folder's file map is merged into one map, so a key present in two selected
	 * folders appears once, holding the value put last. The folders themselves are keyed by path.
	 * The result is marked as folder-based and not a favourite, has no playlist, and carries the
	 * media type inferred in the constructor.
	 */
	public MultiSelectInfoFolder getSelectedInfo() {
		MultiSelectInfoFolder info = new MultiSelectInfoFolder();
		HashMap<String, String> selectedMap = new HashMap<String, String>();
		HashMap<String, FolderModel> foldersMap = new HashMap<String, FolderModel>();

		for (FolderModel item : mSelectedIds.values()) {
			foldersMap.put(item.getData(), item);
			selectedMap.putAll(item.getMap());
		}

		info.setmSelectedIds(selectedMap);
		info.setmIsFavorite(false);
		info.setFolder(true);
		info.setmPlaylistName(null);
		info.setmMediaType(mMediaType);
		info.setmSelectedFolders(foldersMap);

		return info;
	}

}
