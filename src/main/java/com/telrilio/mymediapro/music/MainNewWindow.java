/*
 * Reuses the music page for a single artist, album or genre, given as a page kind plus a Track
 * from createInstance. It swaps in its own layout, header text and icon, and replaces the spinner
 * with one fixed song list. It also offers a bookmark button backed by MySql. Because showSort
 * rebuilds through createSongsPage, a new sort order here reloads this same filtered list.
 */
package com.telrilio.mymediapro.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.model.Track;

/**
 * Page of NewWindowActivity: the songs of one artist, album or genre, with its name in the header
 * and a button that bookmarks the page, shown only while no bookmark of it exists.
 */
public class MainNewWindow extends MainMusic {
	/**
	 * Which kind of group this page shows; it picks the icon, the song filter and the bookmark
	 * type.
	 */
	private Constant.Pages mPage;
	/**
	 * Only its id and name are read: the id filters the songs and the name titles the page.
	 */
	private Track mTrack;
	private ImageButton mBookmarkButton;

	public static MainNewWindow createInstance(Constant.Pages page, Track track) {
		MainNewWindow frag = new MainNewWindow();
		Bundle bundle = new Bundle();
		bundle.putSerializable("EXTRA_PAGE", page);
		bundle.putParcelable("EXTRA_TRACK", track);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mPage = (Constant.Pages) args.getSerializable("EXTRA_PAGE");
		// Both arguments must have been set by createInstance; a missing Track fails when the
		// header is filled.
		mTrack = args.getParcelable("EXTRA_TRACK");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Assigned before super.onCreateView, which inflates it.
		mLayout = R.layout.fragment_main_new_window;
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		TextView logo = (TextView) rootView.findViewById(R.id.logo);
		// The header shows the group's name, taken from the Track built by the clicked group row.
		logo.setText(mTrack.getName());
		switch (mPage) {
		case MEDIA_ARTIST:
			mMenuButton.setImageResource(R.drawable.ic_artist);
			break;
		case MEDIA_ALBUM:
			mMenuButton.setImageResource(R.drawable.ic_album);
			break;
		// Genre, and any other page kind, gets the genre icon.
		default:
			mMenuButton.setImageResource(R.drawable.ic_genre);
			break;
		}

		mBookmarkButton = (ImageButton) rootView.findViewById(R.id.bookmarkButton);
		// Checked once when the view is built, so a bookmark added elsewhere shows only after the
		// view is rebuilt.
		if (MySql.checkIfBookmarkExist(getActivity(), mPage, mTrack)) {
			mBookmarkButton.setVisibility(View.GONE);
		}
		mBookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity context = getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.add_to_bookmark_title);
				// The name is appended straight after the message string and followed by " ?".
				builder.setMessage(context.getString(R.string.add_to_bookmark_msg) + mTrack.getName() + " ?");
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Hidden at once; the insert runs off the UI thread.
						mBookmarkButton.setVisibility(View.GONE);
						new Thread(new Runnable() {
							@Override
							public void run() {
								MySql.addToBookmark(context, mPage, mTrack);
							}
						}).start();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		return rootView;
	}

	/**
	 * There is no type spinner here: the page opens the songs of its artist, album or genre.
	 */
	@Override
	protected void initSpinnerType() {
		// Called from the inherited onCreateView, so the song list opens as soon as the view is
		// built.
		changePage(createSongsPage());
	}

	/**
	 * SongsMedia lists one artist, album or genre at positions 1, 2 and 3, by its id.
	 */
	@Override
	protected Fragment createSongsPage() {
		// Anything but artist or album is treated as a genre. For example, a genre with id "42"
		// gives SongsMedia(3, "42"), which reads the members of genre 42.
		int type = 3;
		if (mPage == Constant.Pages.MEDIA_ARTIST) {
			type = 1;
		} else if (mPage == Constant.Pages.MEDIA_ALBUM) {
			type = 2;
		}
		// The id goes where the main page passes the spinner label, because SongsMedia filters
		// types 1 to 3 by that value.
		return SongsMedia.createInstance(type, mTrack.getId());
	}
}
