/*
 * Shows favorites drawn from every file in external MediaStore storage. getCursorLoader first
 * reads track_id values from the app's favorite table, limited to one playlist when a name is set.
 * It joins those IDs into mIds and loads the MediaStore file rows whose _id is in that list,
 * sorted by title. getNames searches those rows by title using the same mIds, so its results
 * follow the list built by the latest getCursorLoader call.
 */
package com.telrilio.mymediapro.favorite;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.files.FilesMedia;
import com.telrilio.mymediapro.model.MediaType;

public class FavoriteAllTypes extends FilesMedia {

    /**
     * Both queries sort by the title column, in SQL's default ascending order.
     */
    private String sortFavorite = MediaStore.MediaColumns.TITLE;
    private String mIds;

    public static FavoriteAllTypes createInstance(String name) {
        FavoriteAllTypes instance = new FavoriteAllTypes();
        Bundle bundle = new Bundle();
        // This key must match the one read in onCreate, including the trailing space. A null name
        // means no playlist filter.
        bundle.putString("EXTRA_QUERY ", name);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    protected MediaType getType() {
        return MediaType.ALL_TYPES;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            mPlaylistName = arg.getString("EXTRA_QUERY ");
        }
        mIsFavorite = true;
    }

    protected Cursor getNames(String name) {
        Log.i("getNames",name);
        String filter = MediaStore.Files.FileColumns.TITLE + " LIKE ? AND _id IN " + "(" + mIds + ")";
        // The term is bound as an argument and wrapped in %, so LIKE matches it anywhere in the
        // title: "rock" becomes "%rock%".
        String[] selArg = {"%" + name + "%"};
        return getActivity().getContentResolver().query(MediaStore.Files.getContentUri("external"), null, filter, selArg, sortFavorite);
    }

    @Override
    protected Loader<Cursor> getCursorLoader(int loaderId, Bundle args) {

        // No type condition is applied here, so favorites of every type are included. Without a
        // playlist name the selection stays null and every favorite row matches.
        String filter = null;
        String[] selArg = null;

        if (!TextUtils.isEmpty(mPlaylistName)) {
            filter = "playlist_name = ?";
            selArg = new String[]{mPlaylistName};
        }
        StringBuilder builder = new StringBuilder();
        Cursor cursor = getActivity().getContentResolver().query(MyProvider.FAVORITE_URI, null, filter, selArg, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String trackId = cursor.getString(cursor.getColumnIndex("track_id"));
                builder.append(trackId);
                // A comma goes after every row except the last, so track_ids 12, 40 and 7 give
                // "12,40,7".
                if (!cursor.isLast()) {
                    builder.append(",");
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        mIds = builder.toString();
        // The IDs are inlined into the SQL text because a single ? binds only one value. With no
        // favorites, mIds is empty and the clause reads "_id IN ()".
        String where = MediaStore.Files.FileColumns._ID + " IN " + "(" + mIds + ")";
        return new CursorLoader(getActivity(), MediaStore.Files.getContentUri("external"), null, where , null, sortFavorite);
    }
}
