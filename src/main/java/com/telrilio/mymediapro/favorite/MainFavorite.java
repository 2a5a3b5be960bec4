/*
 * Hosts the favorites screen, where a type spinner and a playlist spinner decide which favorites
 * fragment fills the page area. Selecting a type rebuilds the playlist spinner from the app's
 * playlist table. Selecting a playlist creates the Favorite fragment for that type with the
 * playlist name and passes it to changePage. Both spinner positions are saved to preferences and
 * restored whenever a spinner is built. The "ACTION_UPDATE_MAIN_FAVORITE" broadcast, registered in
 * onCreate and unregistered in onDestroy, rebuilds the spinners once the fragment is visible.
 */
package com.telrilio.mymediapro.favorite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter_spinner.SpinnerFolderAdapter;
import com.telrilio.mymediapro.base.MainBase;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.submenu.ActionFavoriteActivity;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;

public class MainFavorite extends MainBase {


    /**
     * Holds the MediaType name of the selected type, which is passed to ActionFavoriteActivity. It
     * stays null until a type is selected.
     */
    private String mCurrentType;
    /**
     * Null while the first playlist entry, all favorites, is selected.
     */
    private String mCurrentPlaylistName;
    private ImageButton mActionButton;

    private Spinner mLayoutSpinner;

    private ArrayAdapter<String> mAdapterLayout;
    private Context mCtx;

    /**
     * Runs the delayed reload posted by the broadcast receiver.
     */
    private Handler mHandler = new Handler();

    private IntentFilter mBroadcastFilterUpdate = new IntentFilter("ACTION_UPDATE_MAIN_FAVORITE");

    @Override
    public void onDestroy() {
        // This pairs with the registerReceiver call in onCreate. Each fragment instance registers
        // once and unregisters once.
        getActivity().unregisterReceiver(mOnResponceRequestUpdate);
        // Drops any pending reload runnable so none calls initSpinnerType after the fragment is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate rather than onCreateView keeps the receiver alive across view
        // recreation until onDestroy.
        getActivity().registerReceiver(mOnResponceRequestUpdate, mBroadcastFilterUpdate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is assigned before the superclass call so it is in place when that call runs.
        mLayout = R.layout.fragment_main_favorite;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mMenuButton = (ImageButton) rootView.findViewById(R.id.menuButton);
        mMenuButton.setImageResource(R.drawable.ic_like);
        mMenuButton.setOnClickListener(this);

        mTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerType);
        mLayoutSpinner = (Spinner) rootView.findViewById(R.id.spinnerLayout);
        initSpinnerType();

        mActionButton = (ImageButton) rootView.findViewById(R.id.actionButton);
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current playlist name, which is null while all favorites is selected,
                // and the current type name.
                startActivityForResult(
                        new Intent(getActivity(),ActionFavoriteActivity.class)
                                .putExtra("EXTRA_PLAYLIST_NAME", mCurrentPlaylistName)
                                .putExtra("EXTRA_TYPE", mCurrentType), 30);
            }
        });
        return rootView;
    }



    @Override
    protected void showSort() {

    }


    // spinner type
    protected void initSpinnerType() {

        // The entry order must match both switches, here and in initSpinnerPlaylist: index 0 is
        // music, 1 video, 2 images, 3 documents and 4 all files.
        String[] data = {   getString(R.string.music),
                            getString(R.string.video),
                            getString(R.string.images),
                            getString(R.string.document),
                            getString(R.string.all_files)};
        mAdapterType = new SpinnerFolderAdapter(getActivity(), data);
        mAdapterType.setDropDownViewResource(R.layout.row_spinner_image_dropdown);
        mTypeSpinner.setAdapter(mAdapterType);
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position outside 0 to 4 leaves mCurrentType unchanged, but the playlist
                // spinner is still rebuilt for that position.
                switch (position) {
                    case 0:
                        mCurrentType = MediaType.MUSIC.name();
                        break;
                    case 1:
                        mCurrentType = MediaType.VIDEO.name();
                        break;
                    case 2:
                        mCurrentType = MediaType.PHOTO.name();
                        break;
                    case 3:
                        mCurrentType = MediaType.FILES.name();
                        break;
                    case 4:
                        mCurrentType = MediaType.ALL_TYPES.name();
                        break;
                    default:
                        break;
                }
                // This saved position is read back at the end of this method the next time the
                // spinners are built.
                MyUtils.putPrefInt(getActivity(), "SPINNER_POSITION_FAVORITE", position);
                initSpinnerPlaylist(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // A stored index beyond the adapter's count falls back to 0. For example, a stored 7 with
        // five entries selects music.
        int typePosition = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_FAVORITE", 0); // default 0
        mTypeSpinner.setSelection(typePosition);
        if (typePosition < mAdapterType.getCount()) {
            mTypeSpinner.setSelection(typePosition);
        } else {
            mTypeSpinner.setSelection(0);
        }
    }

    // spinner layout (playlist name)
    protected void initSpinnerPlaylist(final int positionType) {

        // Index 0 is always the all-favorites entry, so playlist rows start at index 1.
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.all_favorite));
        String[] projection = new String[]{   "playlist_name" };
        // Every playlist is listed whatever type is selected, because the query has no selection.
        Cursor cursor = getActivity().getContentResolver().query(MyProvider.PLAYLIST_URI, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String playListName = cursor.getString(cursor.getColumnIndex("playlist_name"));
                list.add(playListName);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        mAdapterLayout = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        mAdapterLayout.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLayoutSpinner.setAdapter(mAdapterLayout);
        mLayoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String playlistName = null;
                // Position 0 hides the action button and passes a null name, which the fragments'
                // loaders treat as no playlist filter.
                if (position == 0) {
                    mCurrentPlaylistName = null;
                    mActionButton.setVisibility(View.GONE);
                }
                else {
                     playlistName = (String) parent.getItemAtPosition(position);
                    mCurrentPlaylistName = playlistName;
                    mActionButton.setVisibility(View.VISIBLE);
                }
                // One saved playlist position is shared by all types, so it is restored against
                // whichever playlist list is built next.
                MyUtils.putPrefInt(getActivity(), "SPINNER_POSITION_TYPE_FAVORITE_INT", position);
                // positionType is captured when this listener is created, so each rebuild opens
                // the fragment class for the type that was selected then.
                switch (positionType) {
                    case 0:
                        changePage(FavoriteMusic.createInstance(playlistName));
                        break;
                    case 1:
                        changePage(FavoriteVideo.createInstance(playlistName));
                        break;
                    case 2:
                        changePage(FavoriteImage.createInstance(playlistName));
                        break;
                    case 3:
                        changePage(FavoriteFiles.createInstance(playlistName));
                        break;
                    case 4:
                        changePage(FavoriteAllTypes.createInstance(playlistName));
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Falls back to 0 when the saved index is past the end of the list. For example, index 3
        // is saved but only the all entry and two playlists exist.
        int playlistPosition = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_TYPE_FAVORITE_INT", 0); // default 0
        if (playlistPosition < mAdapterLayout.getCount()) {
            mLayoutSpinner.setSelection(playlistPosition);
        } else {
            mLayoutSpinner.setSelection(0);
        }
    }


    // Reloads the spinners once the fragment is visible again
    private BroadcastReceiver mOnResponceRequestUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Waits one second before checking whether the fragment is visible.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isVisible()) {
                        // initSpinnerType sets a fresh type adapter and restores the saved
                        // selection, and selecting a type rebuilds the playlist list from the
                        // current table.
                        initSpinnerType();
                    } else {
                        // Reposts itself every second until isVisible() returns true or
                        // onDestroy drops it.
                        mHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000); // 1 second
        }
    };

}
