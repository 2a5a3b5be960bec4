/*
 * Builds the music page, made of a type spinner that swaps the fragment in the container and a
 * sort dialog. The spinner's choice is saved to preferences as a position and a label before the
 * page changes. createSongsPage reads those back so that a new sort order can rebuild the same
 * song list. Subclasses can override initSpinnerType and createSongsPage to replace both the
 * spinner and the rebuilt page.
 */
package com.telrilio.mymediapro.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter_spinner.SpinnerMusicAdapter;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.MainBase;
import com.telrilio.mymediapro.bookmarks.BookmarksMusic;
import com.telrilio.mymediapro.favorite.FavoriteMusic;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.util.MyUtils;

/**
 * Music page. The type spinner opens songs, artists, albums, genres, ringtones, alarms,
 * recordings, favourites or the saved artist/album/genre bookmarks in R.id.conteiner.
 */
public class MainMusic extends MainBase {

	@Override
	public void showSort() {
		final Activity ctx = getActivity();
		// The position picked in this array is what setCurrentSortMusic stores.
		String[] data = getResources().getStringArray(R.array.entries_media_sort_music);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Reuses the plain list layout; its R.id.grid view serves as the single-choice list.
		View view = LayoutInflater.from(ctx).inflate(R.layout.fragment_list, null);
		ListView list = (ListView) view.findViewById(R.id.grid);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_single_choice, data);
		// Captured before any click, so picking the order already in use only closes the dialog.
		final int oldPos = MySettings.sortPositionMusic;

		builder.setTitle(getString(R.string.order_audio));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog alertDialog = builder.setView(view).create();
		alertDialog.show();
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The choice is saved even when it equals the current one; only the page rebuild
				// depends on a change.
				MySettings.instance.setCurrentSortMusic(ctx, position);

				// Only a plain song list is rebuilt; favourites keep their own order.
				if(oldPos != position) {
					Fragment frag = getFragmentManager().findFragmentById(R.id.conteiner);
					// An exact class match, so a subclass of SongsMedia in the container is not
					// replaced.
					if(frag != null && frag.getClass() == SongsMedia.class) {
						// createSongsPage may be overridden, so a subclass page rebuilds its own
						// filtered list here.
						changePage(createSongsPage());
					}
				}
				alertDialog.dismiss();
			}
		});
		// Guards against a saved sort position beyond the array. Such a value leaves nothing
		// checked instead of failing.
		if(MySettings.sortPositionMusic < adapter.getCount()) {
			list.setItemChecked(MySettings.sortPositionMusic, true);
		}
	}

	/**
	 * The song list for the saved spinner type; used to rebuild the list in a new order.
	 */
	protected Fragment createSongsPage() {
		// These keys are written by the spinner listener in initSpinnerType. Before any choice,
		// the defaults give all music with an empty label.
		int pos = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_TYPE_MUSIC_INT", 0);
		String name = MyUtils.getPrefString(getActivity(), "SPINNER_POSITION_TYPE_MUSIC_STRING", "");
		return SongsMedia.createInstance(pos, name);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class builds the root view; mTypeSpinner is then looked up inside it.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		mTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerType);
		mMenuButton.setImageResource(R.drawable.ic_song);

		// Overridable; MainNewWindow replaces the spinner setup with a fixed page.
		initSpinnerType();
		return rootView;
	}

	/**
	 * Positions: 0 music, 1 artists, 2 albums, 3 genres, 4 ringtones, 5 alarms, 6 recordings,
	 * 7 favourites, 8 bookmarks. SpinnerMusicAdapter picks its icons by the same positions.
	 */
	protected void initSpinnerType() {
		String[] data = { getString(R.string.music), getString(R.string.artists), getString(R.string.albums),
				getString(R.string.genres), getString(R.string.rington), getString(R.string.alarm),
				getString(R.string.recorded_audio), getString(R.string.favorite), getString(R.string.bookmarks) };
		mAdapterType = new SpinnerMusicAdapter(getActivity(), data);
		mAdapterType.setDropDownViewResource(R.layout.row_spinner_image_dropdown);
		mTypeSpinner.setAdapter(mAdapterType);
		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position and label are saved before the page changes, so createSongsPage and the
				// next start see this choice.
				String name = (String) parent.getItemAtPosition(position);
				MyUtils.putPrefInt(getActivity(), "SPINNER_POSITION_TYPE_MUSIC_INT", position);
				MyUtils.putPrefString(getActivity(), "SPINNER_POSITION_TYPE_MUSIC_STRING", name);
				Log.i("onItemSelected music", position + "\t" + name);

				// For example, position 2 opens the album list, and position 5 falls to default
				// and opens SongsMedia with mId 5, which lists alarm sounds.
				switch (position) {
				case 1:
					changePage(GroupsMedia.createInstance(Constant.Pages.MEDIA_ARTIST));
					break;
				case 2:
					changePage(GroupsMedia.createInstance(Constant.Pages.MEDIA_ALBUM));
					break;
				case 3:
					changePage(GroupsMedia.createInstance(Constant.Pages.MEDIA_GENRE));
					break;
				case 7:
					changePage(FavoriteMusic.createInstance(""));
					break;
				case 8:
					changePage(new BookmarksMusic());
					break;
				default:
					// 0, 4, 5 and 6 are song lists; SongsMedia narrows them by the position.
					changePage(SongsMedia.createInstance(position, name));
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// A saved position past the last entry falls back to all songs.
		int typePosition = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_TYPE_MUSIC_INT", 0);
		if (typePosition < mAdapterType.getCount()) {
			// The spinner's listener then fires for the restored position and opens its page.
			mTypeSpinner.setSelection(typePosition);
		} else {
			mTypeSpinner.setSelection(0);
		}
	}
}
