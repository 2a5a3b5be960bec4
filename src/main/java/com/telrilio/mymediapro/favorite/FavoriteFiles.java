/*
 * Shows favorites whose stored type is FILES, drawn from MediaStore's external files table.
 * getCursorLoader reads matching track_id values from the app's favorite table, optionally
 * narrowed to one playlist, and joins them into mIds. It then loads the file rows with those IDs,
 * sorted by title. getNames reuses mIds to filter the same rows by title, so it depends on a prior
 * getCursorLoader call.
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

public class FavoriteFiles extends FilesMedia {

    private String sortFavorite = MediaStore.MediaColumns.TITLE;
    private String mIds;


    public static FavoriteFiles createInstance(String name) {
        FavoriteFiles instance = new FavoriteFiles();
        Bundle bundle = new Bundle();
        // The same key, trailing space included, is read back in onCreate. A null name leaves
        // mPlaylistName null.
        bundle.putString("EXTRA_QUERY ", name);
        instance.setArguments(bundle);
        return instance;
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
        // Surrounding % signs make this a substring match: "memo" becomes "%memo%".
        String[] selArg = {"%" + name + "%"};
        return getActivity().getContentResolver().query(MediaStore.Files.getContentUri("external"), null, filter, selArg, sortFavorite);
    }

    @Override
    protected Loader<Cursor> getCursorLoader(int loaderId, Bundle args) {

        // The type is stored as the enum constant's name, so the selection compares against
        // "FILES".
        String filter = "type = ?";
        String[] selArg = {MediaType.FILES.name()};

        if (!TextUtils.isEmpty(mPlaylistName)) {
            // The playlist condition is added to the type condition, and the arguments follow the
            // same order as the placeholders.
            filter = "type = ?" + " AND " + "playlist_name = ?";
            selArg = new String[]{MediaType.FILES.name(), mPlaylistName};
        }

        StringBuilder builder = new StringBuilder();
        Cursor cursor = getActivity().getContentResolver().query(MyProvider.FAVORITE_URI, null, filter, selArg, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String trackId = cursor.getString(cursor.getColumnIndex("track_id"));
                builder.append(trackId);
                // This skips the trailing comma, so the rows 3 and 9 give "3,9".
                if (!cursor.isLast()) {
                    builder.append(",");
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        mIds = builder.toString();
        // The ID list is concatenated rather than bound because it must expand into several
        // values. An empty favorite set yields "_id IN ()".
        String where = MediaStore.Files.FileColumns._ID + " IN " + "(" + mIds + ")";
        return new CursorLoader(getActivity(), MediaStore.Files.getContentUri("external"), null, where , null, sortFavorite);
    }

}
