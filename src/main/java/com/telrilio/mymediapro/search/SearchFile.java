/*
 * A search screen listing external files whose title contains the query while excluding rows whose
 * MIME type starts with video, audio or image. The query arrives through the creation arguments
 * and is read in onCreate before the base class asks for the loader.
 */
package com.telrilio.mymediapro.search;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.telrilio.mymediapro.files.FilesMedia;

public class SearchFile extends FilesMedia {

    private String mQuery = "";

    /**
     * The key, with its trailing space, must match the one read in onCreate.
     */
    public static SearchFile createInstance(String query) {
        SearchFile frag = new SearchFile();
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
        // In SQL, NOT LIKE on a NULL mime_type yields NULL, so rows without a MIME type are
        // excluded as well.
        String filter = "mime_type NOT LIKE ? AND mime_type NOT LIKE ? AND mime_type NOT LIKE ? AND title LIKE ?";
        String[] selArg = new String[] {"video%", "audio%", "image%", "%" + mQuery + "%"};

        return new CursorLoader(getActivity(), MediaStore.Files.getContentUri("external"), null, filter, selArg,  getSortFiels());
    }
}
