/*
 * Base fragment shared by the media screens: it turns the stored sort choice for video, music,
 * images and files into a column-and-direction order string, starts playback of a track list from
 * a chosen position, and swaps or stacks fragments in the host's R.id.main and R.id.conteiner
 * views. The sort methods read MySettings on each call, so they follow the current choice. The
 * navigation helpers go through getActivity() and getFragmentManager(), so they need the fragment
 * to be attached.
 */
package com.telrilio.mymediapro.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_music.MyPlaylist;

import java.util.List;

public class BaseFragment extends Fragment {
    protected final String TAG = getClass().getSimpleName();
    /**
     * Default order: newest additions first.
     */
    protected final static String sort = "date_added DESC";

    /**
     * Each index maps to a column and direction, e.g. 6 gives "_size ASC"; video puts duration at
     * 4 and 5, so size sits at 6 and 7. An index outside 0..7 leaves _sort null.
     */
    protected String getSortVideo() {

        String _sort = null;
        switch (MySettings.sortPositionVideo) {
            case 0:
                _sort = "title ASC";
                break;
            case 1:
                _sort = "title DESC";
                break;
            case 2:
                _sort = "date_added DESC";
                break;
            case 3:
                _sort = "date_added ASC";
                break;
            case 4:
                _sort = "duration ASC";
                break;
            case 5:
                _sort = "duration DESC";
                break;
            case 6:
                _sort = "_size ASC";
                break;
            case 7:
                _sort = "_size DESC";
                break;
        }
        // Logs the text "null" when no case matched.
        Log.i("|||", "" + _sort);
        return _sort;
    }

    /**
     * Music has ten choices, 0..9: year at 6 and 7 pushes size to 8 and 9, so index 6 means "year
     * DESC" here but "_size ASC" for video. Any other index returns null.
     */
    protected String getSortMusic() {

        String _sort = null;
        switch (MySettings.sortPositionMusic) {
            case 0:
                _sort = "title ASC";
                break;
            case 1:
                _sort = "title DESC";
                break;
            case 2:
                _sort = "date_added DESC";
                break;
            case 3:
                _sort = "date_added ASC";
                break;
            case 4:
                _sort = "duration ASC";
                break;
            case 5:
                _sort = "duration DESC";
                break;
            case 6:
                _sort = "year DESC";
                break;
            case 7:
                _sort = "year ASC";
                break;
            case 8:
                _sort = "_size ASC";
                break;
            case 9:
                _sort = "_size DESC";
                break;
        }
        Log.i("|||", "" + _sort);
        return _sort;
    }

    /**
     * Images use a six-entry table, 0..5, with no duration or year; 6 or more, or a negative
     * index, returns null.
     */
    protected String getSortImages() {

        String _sort = null;
        switch (MySettings.sortPositionImage) {
            case 0:
                _sort = "title ASC";
                break;
            case 1:
                _sort = "title DESC";
                break;
            case 2:
                _sort = "date_added DESC";
                break;
            case 3:
                _sort = "date_added ASC";
                break;
            case 4:
                _sort = "_size ASC";
                break;
            case 5:
                _sort = "_size DESC";
                break;
        }
        Log.i("|||", "" + _sort);
        return _sort;
    }

    /**
     * Same table as getSortImages, keyed by the files setting instead.
     */
    protected String getSortFiels() {

        String _sort = null;
        switch (MySettings.sortPositionFiles) {
            case 0:
                _sort = "title ASC";
                break;
            case 1:
                _sort = "title DESC";
                break;
            case 2:
                _sort = "date_added DESC";
                break;
            case 3:
                _sort = "date_added ASC";
                break;
            case 4:
                _sort = "_size ASC";
                break;
            case 5:
                _sort = "_size DESC";
                break;
        }
        Log.i("|||", "" + _sort);
        return _sort;
    }

    /**
     * Builds a playlist rotated so the chosen track comes first and the earlier tracks follow at
     * the end. It opens that playlist in the player engine before sending the play action to the
     * service.
     */
    protected void runPlayer(List<Track> tracks, int position) {
        final MyPlaylist playlist = new MyPlaylist();
        // Position 0 needs no split because the list already starts at the chosen track.
        if (position == 0) {
            playlist.addTracks(tracks);
        } else {
            // Example: tracks A,B,C,D with position 2 give subTwo C,D and subOne A,B, so the
            // playlist is C,D,A,B. subList throws IndexOutOfBoundsException for a position below 0
            // or above tracks.size().
            final List<Track> subOne = tracks.subList(0, position);
            final List<Track> subTwo = tracks.subList(position, tracks.size());
            playlist.addTracks(subTwo);
            playlist.addTracks(subOne);
        }
        MyApp.getInstance().getPlayerEngine().openPlaylist(playlist);

        getActivity().startService(new Intent(getActivity(), MyPlayerService.class).setAction("com.telrilio.mymediapro.player.play"));
    }

    protected void startPage(Constant.Pages page, Track track) {
        // getActivity() is null once the fragment is detached, so this must run while attached;
        // the extras match BaseActivity.startPage.
        final Activity ctx = getActivity();
        ctx.startActivity(new Intent(ctx, NewWindowActivity.class)
                .putExtra("EXTRA_PAGE", page)
                .putExtra("EXTRA_TRACK", (Parcelable) track));
        ctx.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    protected void changePage(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fm = getFragmentManager();
            // Replaces the host's whole page in R.id.main, with no back-stack entry.
            fm.beginTransaction()
                    .replace(R.id.main, fragment)
                    .commit();
        }
    }

    protected void addPageContainer(Fragment fragment, String ids) {
        if (fragment != null) {
            FragmentManager fm = getFragmentManager();
            // Adds on top of what R.id.conteiner already holds and records the transaction, so
            // Back pops this fragment and shows the one beneath again.
            fm.beginTransaction()
                    .addToBackStack(null)
                    .add(R.id.conteiner, fragment)
                    .commit();
        }
    }

    protected void changePageContainer(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fm = getFragmentManager();
            // Replaces the container content without a back-stack entry, so Back does not restore
            // the previous one.
            fm.beginTransaction()
                    .replace(R.id.conteiner, fragment)
                    .commit();
        }
    }
}
