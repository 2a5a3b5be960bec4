/*
 * A search screen that lists images from external storage whose title contains the query, using
 * the image sort order inherited from the base class. The query travels through the fragment
 * arguments: createInstance stores it and onCreate reads it back before the loader is built.
 */
package com.telrilio.mymediapro.search;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.telrilio.mymediapro.image.ImagesMedia;

public class SearchImage extends ImagesMedia {

    private String mQuery = "";

    /**
     * The key, with its trailing space, must match the one read in onCreate.
     */
    public static SearchImage createInstance(String query) {
        SearchImage frag = new SearchImage();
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
        // The query is passed as a bound argument, so the percent signs wrap it as a substring
        // match and the query text itself is never spliced into the SQL string.
        String where = MediaStore.Images.Media.TITLE + " LIKE ?";
        String[] selArg = new String[] {"%" + mQuery + "%"};
        return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, selArg, getSortImages());
    }
}
