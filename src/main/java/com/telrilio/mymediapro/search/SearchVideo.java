/*
 * A search screen listing videos from external storage whose title contains the query, sorted by
 * the inherited video order. createInstance puts the query into the arguments, and onCreate reads
 * it back into mQuery before the base class asks for the loader.
 */
package com.telrilio.mymediapro.search;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.telrilio.mymediapro.video.VideosMedia;

public class SearchVideo extends VideosMedia {

    private String mQuery = "";

    /**
     * The key, with its trailing space, must match the one read in onCreate.
     */
    public static SearchVideo createInstance(String query) {
        SearchVideo frag = new SearchVideo();
        Bundle args = new Bundle();
        args.putString("EXTRA_QUERY ", query);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            mQuery = arg.getString("EXTRA_QUERY ");
        }
    }

    @Override
    protected Loader<Cursor> getCursorLoader(int id, Bundle args) {
        // The query is bound as an argument between percent signs, giving a substring match on the
        // video title; an empty query matches every title.
        String where = MediaStore.Video.Media.TITLE + " LIKE ?";
        String[] selArg = new String[] {"%" + mQuery + "%"};
        return new CursorLoader(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, selArg, getSortVideo());
    }
}
