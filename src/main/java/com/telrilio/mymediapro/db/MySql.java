/*
 * Runs the app's content-resolver work. It deletes and renames MediaStore entries along with their
 * files on disk, and keeps the app's own favorite, playlist, bookmark, saved-search and
 * scanned-book rows in step with them. All methods are static, take a Context and hold no state
 * between calls; most build a selection with "?" arguments, or with an inlined comma list of ids,
 * and call query, insert, update or delete on a MediaStore URI or a MyProvider URI. Favorite
 * changes are mirrored into the favorite map kept by MyApp and announced with an
 * ACTION_UPDATE_MAIN_FAVORITE broadcast. Several methods do their work on a new Thread and return
 * before it finishes. The rescan methods delete scanned-book rows and, when any were removed,
 * empty the private index directory for that kind of document.
 */
package com.telrilio.mymediapro.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.layout.MoveToPlaylistBatchActivity;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.model.FolderModel;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.MultiSelectInfo;
import com.telrilio.mymediapro.model.SearchInWebModel;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.search_text.FileModel;
import com.telrilio.mymediapro.util.MyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MySql {

    /**
     * Returns true only when the path is non-empty, names an existing file and File.delete
     * succeeds; an empty path or a missing file gives false without touching the disk.
     */
    private static boolean deleteFile(String path) {
        boolean result = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file != null && file.exists()) {
                result = file.delete();
            }
        }
        return result;
    }

    /**
     * Picks the MediaStore table and id column from the media type and deletes the file at data
     * first. Only when that succeeds does it remove the MediaStore row with this id, and only when
     * a row went does it drop the favorite rows. A file that cannot be deleted therefore leaves
     * the row and the favorites in place and returns false.
     */
    public static boolean removeMedia(Context ctx, MediaType type,
                                      String trackId, String data) {
        Uri uri = null;
        String idStr = null;
        // FILES and ALL_TYPES share the generic "external" files table, whose _ID values cover
        // audio, video and image rows too.
        switch (type) {
            case MUSIC:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                idStr = MediaStore.Audio.Media._ID;
                break;
            case VIDEO:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                idStr = MediaStore.Video.Media._ID;
                break;
            case PHOTO:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                idStr = MediaStore.Images.Media._ID;
                break;
            case FILES:
            case ALL_TYPES:
                uri = MediaStore.Files.getContentUri("external");
                idStr = MediaStore.Files.FileColumns._ID;
                break;
        }
        boolean result = deleteFile(data);
        if (result) {
            // The id is bound as a "?" argument; the count of deleted rows is the result, so an id
            // with no row gives false even though the file is already gone.
            result = ctx.getContentResolver().delete(uri, idStr + "=?", new String[]{trackId}) > 0;
            if (result) {
                // A null playlist name makes removeFavorite delete this id from every playlist,
                // not from one.
                removeFavorite(ctx, trackId, null, type.name());
            }
        }
        return result;
    }

    /**
     * Works in two modes. With isRenameFile, the file is renamed on disk in its own directory with
     * its extension kept, and the row gets both the new title and the new path; the result
     * reflects only the rename. Without it, only the title column is updated, and the result is
     * whether any row with this id changed. FILES and ALL_TYPES use the generic files table.
     */
    public static boolean renameMedia(Context ctx, MediaType type, String id,
                                      String newTitle, String newFilename, String data,
                                      boolean isRenameFile) {
        Uri uri = null;
        String titleStr = null;
        String dataStr = null;
        String idStr = null;
        switch (type) {

            case MUSIC:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                titleStr = MediaStore.Audio.Media.TITLE;
                dataStr = MediaStore.Audio.Media.DATA;
                idStr = MediaStore.Audio.Media._ID;
                break;
            case VIDEO:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                titleStr = MediaStore.Video.Media.TITLE;
                dataStr = MediaStore.Video.Media.DATA;
                idStr = MediaStore.Video.Media._ID;
                break;
            case PHOTO:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                titleStr = MediaStore.Images.Media.TITLE;
                dataStr = MediaStore.Images.Media.DATA;
                idStr = MediaStore.Images.Media._ID;
                break;
            case FILES:
            case ALL_TYPES:
                uri = MediaStore.Files.getContentUri("external");
                titleStr = MediaStore.Files.FileColumns.TITLE;
                dataStr = MediaStore.Files.FileColumns.DATA;
                idStr = MediaStore.Files.FileColumns._ID;
                break;
        }
        boolean isSuccess = false;
        if (isRenameFile) {
            // The target path is dir + "/" + name + "." + format; for example, dir
            // "/sdcard/Music", name "b" and format "mp3" give "/sdcard/Music/b.mp3".
            String dir = MyUtils.getFileDir(data);
            String fileFormat = MyUtils.getFileFormat(data);
            File oldFile = new File(data);
            // Both names are cleaned before use, so the stored title matches what the file rename
            // used.
            newTitle = MyUtils.cleanFilename(newTitle);
            newFilename = MyUtils.cleanFilename(newFilename);
            File newFile = new File(dir + "/" + newFilename + "." + fileFormat);
            // Existence is checked once: a taken name gets "_" plus the millisecond clock before
            // the extension, as in "b_" + millis + ".mp3", and that second name is not checked
            // again.
            if (newFile.exists())
                newFile = new File(dir + "/" + newFilename + "_"
                        + System.currentTimeMillis() + "." + fileFormat);
            // File.renameTo reports failure by returning false, so a failed rename leaves both the
            // file and the row unchanged and returns false.
            isSuccess = oldFile.renameTo(newFile);
            if (isSuccess) {
                ContentValues valuesMedia = new ContentValues();
                valuesMedia.put(titleStr, newTitle);
                valuesMedia.put(dataStr, newFile.getAbsolutePath());
                // the file was renamed, so the result stays successful whatever the update returns
                ctx.getContentResolver().update(uri, valuesMedia,
                        idStr + "=?", new String[]{id});
            }
        } else {
            ContentValues valuesMedia = new ContentValues();
            valuesMedia.put(titleStr, newTitle);
            // Only the title changes here, so the DATA column keeps pointing at the unchanged
            // file.
            int c = ctx.getContentResolver().update(uri, valuesMedia,
                    idStr + "=?", new String[]{id});
            if (c > 0) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Audio-only variant that always uses the audio table. It builds a single update from
     * whichever of new path, title, artist and album are present. The result is true when the file
     * was renamed; otherwise it is true only when the update changed a row. With nothing to set,
     * no update is issued and false is returned.
     */
    public static boolean renameMediaMusic(Context ctx, MediaType type, String id,
                                           String newTitle, String newFilename, String data, boolean isRenameFile,
                                           String artist, String album) {
        Uri uri = null;
        boolean isSuccess = false;
        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String titleStr = MediaStore.Audio.Media.TITLE;
        String dataStr = MediaStore.Audio.Media.DATA;
        String idStr = MediaStore.Audio.Media._ID;
        String artistStr = MediaStore.Audio.Media.ARTIST;
        String albumStr = MediaStore.Audio.Media.ALBUM;


        File newFile = null;
        // An empty new filename skips the disk rename even when isRenameFile is set, so only the
        // tag columns can change.
        if (isRenameFile && !TextUtils.isEmpty(newFilename)) {
            Log.i("renameMediaMusic()", "" + newFilename);
            String dir = MyUtils.getFileDir(data);
            String fileFormat = MyUtils.getFileFormat(data);
            File oldFile = new File(data);
            // The title is cleaned only on this path; when no file rename happens, newTitle is
            // stored as given.
            newTitle = MyUtils.cleanFilename(newTitle);
            newFilename = MyUtils.cleanFilename(newFilename);
            newFile = new File(dir + "/" + newFilename + "." + fileFormat);
            if (newFile.exists())
                newFile = new File(dir + "/" + newFilename + "_"
                        + System.currentTimeMillis() + "." + fileFormat);
            Log.i("renameMediaMusic()", "" + newFile.getAbsolutePath());
            Log.i("renameMediaMusic()", "" + oldFile.getAbsolutePath());
            isSuccess = oldFile.renameTo(newFile);
            Log.i("renameMediaMusic()", "" + isSuccess);
        }
        // Tracks whether at least one column was put, because the update is issued only when there
        // is something to write.
        boolean isPass = false;
        ContentValues valuesMedia = new ContentValues();

        // The DATA column is written only after a successful rename, so the row never points at a
        // file that was not moved.
        if (isSuccess && newFile != null) {
            valuesMedia.put(dataStr, newFile.getAbsolutePath());
            isPass = true;
        }

        // Empty strings count as absent, so a blank title, artist or album leaves that column
        // unchanged instead of clearing it.
        if (!TextUtils.isEmpty(newTitle)) {
            valuesMedia.put(titleStr, newTitle);
            isPass = true;
        }

        if (!TextUtils.isEmpty(artist)) {
            valuesMedia.put(artistStr, artist);
            isPass = true;
        }

        if (!TextUtils.isEmpty(album)) {
            valuesMedia.put(albumStr, album);
            isPass = true;
        }

        if (isPass) {
            int c = ctx.getContentResolver().update(uri, valuesMedia,
                    idStr + "=?", new String[]{id});
            // After a successful rename the result stays true whatever the update returns.
            // Otherwise the update count decides: only artist "X" given and one row changed gives
            // true, and zero rows gives false.
            if (!isSuccess) {
                if (c > 0) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            }
        }
        return isSuccess;
    }

    /**
     * Writes newTitle to the favorite rows of the track's id, in one playlist when a name is
     * given; true when at least one row changed.
     */
    public static boolean renameFavorite(Context ctx, Track track,
                                         String playlistName, String newTitle) {
        boolean success = true;
        ContentValues values = new ContentValues(1);
        values.put("other", newTitle); // table_favorite has no track_name column; nothing reads other back
        ContentResolver resolver = ctx.getContentResolver();
        String where = "track_id = ?";
        String[] arg = new String[]{track.getId()};
        // Without a playlist name, every favorite row for this track id is updated.
        if (!TextUtils.isEmpty(playlistName)) {
            where += " AND playlist_name = ?";
            arg = new String[]{track.getId(), playlistName};
        }
        int result = resolver.update(MyProvider.FAVORITE_URI, values, where,
                arg);
        if (result <= 0) {
            success = false;
        }
        return success;
    }

    /**
     * A null or empty new name returns false without touching the database. Favorites are renamed
     * only if the playlist row changed. True when the playlist row changed, even with no favorites.
     */
    public static boolean renamePlaylist(Context ctx, String oldName,
                                         String name) {
        boolean success = true;
        if (name == null || name.length() <= 0) {
            success = false;
        } else {
            Uri uri = MyProvider.PLAYLIST_URI;
            ContentResolver resolver = ctx.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put("playlist_name", name);
            String where = "playlist_name = ?";
            String[] selArg = new String[]{oldName};
            int res = resolver.update(uri, values, where, selArg);
            // The same values and where are reused on the favorite table, since both tables key on
            // playlist_name, so favorite rows follow the playlist to its new name.
            if (res > 0) {
                resolver.update(MyProvider.FAVORITE_URI, values, where,
                        selArg);
            }
            if (res <= 0) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Deletes the favorite rows for id, limited to one playlist when name is non-empty. On any
     * deletion it removes the id from MyApp's favorite map and broadcasts
     * ACTION_UPDATE_MAIN_FAVORITE. Returns whether any row went.
     */
    public static boolean removeFavorite(Context ctx, String id,
                                         String name, String type) {
        ContentResolver cr = ctx.getContentResolver();
        String where = "track_id = ?";
        // A growable list lets the argument array hold one or two entries to match the number of
        // "?" placeholders in where.
        ArrayList<String> arg = new ArrayList<>();
        arg.add(id);
        if (!TextUtils.isEmpty(name)) {
            where += " AND playlist_name = ?";
            arg.add(name);
        }
        int res = cr.delete(MyProvider.FAVORITE_URI, where,
                arg.toArray(new String[0]));
        if (res > 0) {
            MyApp.getInstance().removeFromFavoriteMap(id);
            ctx.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
        }
        return res > 0;
    }

    /**
     * ids is a comma-separated list placed straight into IN (...), so it must already be valid SQL
     * values. For example, ids "3,7", name "Road" and type "MUSIC" give "track_id IN (3,7) AND
     * playlist_name = ?  AND type = ?" with args ["Road", "MUSIC"]. An empty type or ALL_TYPES
     * adds no type filter.
     */
    public static boolean removeFavoriteBatch(Context ctx, String ids,
                                              String name, String type) {
        Log.i("removeFavoriteBatch", ids);
        ContentResolver cr = ctx.getContentResolver();
        String where = "track_id IN (" + ids + ")";
        ArrayList<String> arg = new ArrayList<>();
        if (!TextUtils.isEmpty(name)) {
            where += " AND playlist_name = ?";
            arg.add(name);
        }
        if (!TextUtils.isEmpty(type)) {
            // ALL_TYPES means any type, so it adds no type condition, just as an empty type does.
            if (!MediaType.ALL_TYPES.name().equals(type)) {
                where += "  AND type = ?";
                arg.add(type);
            }
        }
        int res = cr.delete(MyProvider.FAVORITE_URI, where,
                arg.toArray(new String[0]));
        if (res > 0) {
            try {
                MyApp app = MyApp.getInstance();
                // The same list is split and each piece trimmed for the map, so "3, 7" removes "3"
                // and "7".
                String[] split = ids.split(",");
                if (split != null) {
                    for (String s : split) {
                        // The inner try keeps one failing map removal from stopping the rest of
                        // the ids.
                        try {
                            app.removeFromFavoriteMap(s.trim());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The broadcast goes out whenever rows were deleted, even if map updates threw.
            ctx.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
        }
        return res > 0;
    }

    /**
     * An empty name returns false with no queries. Favorite rows are deleted only if the playlist
     * row existed. True when the playlist row was deleted, even with no favorites.
     */
    public static boolean removePlaylist(Context ctx, String name) {
        boolean success = true;
        boolean result = false;
        if (!TextUtils.isEmpty(name)) {
            ContentResolver cr = ctx.getContentResolver();
            String where = "playlist_name = ? ";
            String[] selArg = new String[]{name};
            int res = cr.delete(MyProvider.PLAYLIST_URI, where, selArg);
            if (res > 0) {
                // The same where and argument apply to the favorite table, so every favorite row
                // filed under this playlist is deleted with it.
                cr.delete(MyProvider.FAVORITE_URI, where, selArg);
            }
            if (res <= 0) {
                success = false;
            }
            result = success;
        }
        return result;
    }

    /**
     * Deletes the playlist row but keeps its tracks as favorites: when the playlist was found
     * beforehand, favorite rows of that playlist get playlist_name set to "" instead of being
     * deleted. An empty name returns false with no queries. The result is whether the playlist
     * delete removed a row.
     */
    public static boolean removePlaylistWithoutElements(Context ctx, String name) {
        boolean result = false;
        if (!TextUtils.isEmpty(name)) {
            ContentResolver cr = ctx.getContentResolver();
            String where = "playlist_name = ? ";
            String[] selArg = new String[]{name};
            Cursor c = cr.query(MyProvider.PLAYLIST_URI, null, where, selArg,
                    null);
            // A cursor may run its query only on first use, so the row is read before the delete.
            boolean found = c != null && c.moveToFirst();
            // The delete is counted for the result even if the earlier query found nothing.
            int res = cr.delete(MyProvider.PLAYLIST_URI, where, selArg);
            result = res > 0;
            if (found) {
                try {
                    // The update runs once per matching playlist row; each pass uses the same
                    // where and values, so after the first pass the later ones find no rows with
                    // the old name.
                    do {
                        ContentValues values = new ContentValues();
                        values.put("playlist_name", "");
                        cr.update(MyProvider.FAVORITE_URI, values, where,
                                selArg);
                    } while (c.moveToNext());
                } catch (Exception e) {
                }
            }
            // The cursor is closed after the loop, whether or not it held rows.
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * True when the insert returns a row Uri; a null Uri or any exception from the provider gives
     * false.
     */
    public static boolean createPlaylist(Context ctx, String name) {
        boolean created = false;
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("playlist_name", name);
        try {
            Uri uri = cr.insert(MyProvider.PLAYLIST_URI, values);
            if (uri != null) {
                created = true;
            }
        } catch (Exception e) {
        }
        return created;
    }

    /**
     * Inserts the query on a background thread and returns at once; failures are swallowed, so the
     * caller never learns whether it was saved.
     */
    public static void saveSearchQuery(final Context ctx, final String query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = MyProvider.SEARCH_URI;
                    ContentResolver resolver = ctx.getContentResolver();
                    ContentValues values = new ContentValues(1);
                    values.put("title", query);
                    resolver.insert(uri, values);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Background batch delete driven by the selection map: keys are MediaStore ids and values are
     * file paths. Favorite rows go first when the selection came from favorites. Next the
     * MediaStore rows are deleted in one IN query, and only when rows went are the files removed
     * from disk and folder views told to refresh.
     */
    public static void removeMedia(final Context ctx, final MultiSelectInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                try {
                    MediaType type = info.getmMediaType();
                    HashMap<String, String> set = info.getmSelectedIds();
                    StringBuilder sb = new StringBuilder();
                    int setSize = set.size();
                    int count = 0;
                    // The count check leaves out the comma after the last key; for example, keys 4
                    // and 8 give "4,8".
                    for (String string : set.keySet()) {
                        count++;
                        sb.append(string);
                        if (count != setSize) {
                            sb.append(",");
                        }
                    }
                    final String ids = sb.toString();
                    Log.i("removeMedia", ids);
                    // The files table's _ID column is the shared "_id" column of every MediaStore
                    // table, so this where works with any uri the switch picks.
                    String where = MediaStore.Files.FileColumns._ID + " IN (" + ids
                            + ")";
                    boolean isFavorite = info.ismIsFavorite();
                    if (isFavorite) {
                        removeFavoriteBatch(ctx, ids, info.getmPlaylistName(),
                                type.name());
                    }
                    switch (type) {

                        case MUSIC:
                            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case VIDEO:
                            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case PHOTO:
                            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case FILES:
                        case ALL_TYPES:
                            uri = MediaStore.Files.getContentUri("external");
                            break;
                    }
                    // Null arguments suffice because the ids are inlined in where.
                    int cnt = ctx.getContentResolver().delete(uri, where, null);
                    if (cnt > 0) {
                        // Each selected path is deleted from disk; deleteFile returns false for
                        // empty or missing paths and that result is ignored.
                        for (String path : set.values()) {
                            deleteFile(path);
                        }
                        if (isFavorite) {
                            removeFavoriteBatch(ctx, ids,
                                    info.getmPlaylistName(), type.name());
                        }
                        // Intent.setAction replaces the action given to the constructor, so the
                        // broadcast carries only the
                        // com.telrilio.mymediapro.ACTION_UPDATE_FOLDERS action.
                        ctx.sendBroadcast(
                                new Intent("ACTION_UPDATE_MAIN_FOLDERS")
                                        .setAction("com.telrilio.mymediapro.ACTION_UPDATE_FOLDERS"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Branches on where the selection came from. From favorites, it asks for confirmation in a
     * dialog and on OK runs removeFavoriteBatch on a new thread with the application context.
     * Otherwise it opens MoveToPlaylistBatchActivity with the selected ids and the type name as
     * extras. The dialog and the activity start need a context that can show windows, such as an
     * Activity. Exceptions are printed and swallowed.
     */
    public static void removeAddFavoriteBatch(final Context ctx, final MultiSelectInfo info) {
        try {
            final MediaType type = info.getmMediaType();
            HashMap<String, String> set = info.getmSelectedIds();
            StringBuilder sb = new StringBuilder();
            int setSize = set.size();
            int count = 0;
            for (String string : set.keySet()) {
                count++;
                sb.append(string);
                if (count != setSize) {
                    sb.append(",");
                }
            }
            final String ids = sb.toString();
            Log.i("removeMedia", ids);
            String where = MediaStore.Files.FileColumns._ID + " IN (" + ids + ")";
            boolean isFavorite = info.ismIsFavorite();
            if (isFavorite) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                final String str = ctx.getString(R.string.remove_from_favorite);
                builder.setTitle(str);
                // The message joins the remove_from_favorite string, the number of selected ids
                // and the items string, ending in " ?".
                builder.setMessage(str + " " + set.size() + " " + ctx.getString(R.string.items) + " ?");

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs off the main thread; removeFavoriteBatch also sends its
                                // broadcast through the application context it is given.
                                MySql.removeFavoriteBatch(ctx.getApplicationContext(), ids, info.getmPlaylistName(), type.name());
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
            } else {
                // A HashMap key set is not Serializable, so the keys are copied into an ArrayList
                // that can travel as the EXTRA_TRACK extra.
                ArrayList<String> list = new ArrayList<>();
                for (String id : set.keySet()) {
                    list.add(id);
                }
                ctx.startActivity(new Intent(ctx, MoveToPlaylistBatchActivity.class)
                        .putExtra("EXTRA_TRACK", list)
                        .putExtra("EXTRA_TYPE", type.name()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves every favorite row of the track's id into playlistName, so a track filed under several
     * playlists ends up with all its rows in the target. True when rows changed; an exception
     * gives false.
     */
    public static boolean moveToPlaylist(Context ctx, Track track,
                                         String playlistName) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("playlist_name", playlistName);
        String where = "track_id = ?";
        String[] arg = new String[]{track.getId()};
        try {
            int res = cr.update(MyProvider.FAVORITE_URI, values, where, arg);
            if (res > 0) {
                ctx.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
            }
            return res > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Batch form of moveToPlaylist: ids is inlined in IN (...) with null arguments, so it must be
     * a ready comma list such as "3,7". True only when rows changed; exceptions are swallowed and
     * give false. One broadcast follows any change.
     */
    public static boolean moveToPlaylistBatch(Context ctx, String ids,
                                              String type, String playlistName) {
        boolean success = false;
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("playlist_name", playlistName);
        String where = "track_id IN (" + ids + ")";
        String[] arg = null;
        try {
            int res = cr.update(MyProvider.FAVORITE_URI, values, where, arg);
            if (res > 0) {
                ctx.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
            }
            if (res > 0) {
                success = true;
            }
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Inserts one favorite row per id with its type resolved by setMimeType. Only inserts that
     * return a Uri are counted and added to MyApp's favorite map, and an id whose insert or lookup
     * throws is skipped. For example, three ids with one failure return 2, followed by a single
     * broadcast.
     */
    public static int addToPlaylistBatch(Context ctx, List<String> ids,
                                         String playlistName, String type) {
        ContentResolver cr = ctx.getContentResolver();
        int count = 0;
        for (String id : ids) {
            try {
                ContentValues cv = new ContentValues(3);
                cv.put("track_id", id);
                cv.put("playlist_name", playlistName);
                setMimeType(cr, cv, id, type);
                boolean hasInserted = cr.insert(MyProvider.FAVORITE_URI, cv) != null;
                if (hasInserted) {
                    count++;
                    MyApp.getInstance().addToFavoriteMap(id);
                }
            } catch (Exception e) {
            }
        }
        if (count > 0) {
            ctx.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
        }
        return count;
    }

    /**
     * For ALL_TYPES and FILES it reads the file's MIME type from the MediaStore files table by id
     * and stores a concrete type: "video/" gives VIDEO, "audio/" gives MUSIC, "image/" gives PHOTO
     * and any other MIME gives FILES. An empty MIME or a missing row keeps the given type, and
     * other types are stored as given. For example, "audio/mpeg" stores MUSIC. Long.valueOf throws
     * NumberFormatException for an id that is not a number.
     */
    private static void setMimeType(ContentResolver cr, ContentValues values,
                                    String id, String type) {
        if (MediaType.ALL_TYPES.name().equals(type) || MediaType.FILES.name().equals(type)) {
            // getContentUri with an id appends it to the table Uri, so the query targets that
            // single row and needs no selection.
            Uri uri = MediaStore.Files.getContentUri("external", Long.valueOf(id));
            String col = MediaStore.Files.FileColumns.MIME_TYPE;
            Cursor c = cr.query(uri, new String[]{col}, null, null, null);
            if (c != null && c.moveToFirst()) {
                String mime = c.getString(c.getColumnIndex(col));
                Log.i("setMimeType()", "" + type);
                Log.i("setMimeType()", "" + mime);
                if (TextUtils.isEmpty(mime)) {
                    values.put("type", type);
                } else {
                    if (mime.startsWith("video/")) {
                        values.put("type", MediaType.VIDEO.name());
                    } else if (mime.startsWith("audio/")) {
                        values.put("type", MediaType.MUSIC.name());
                    } else if (mime.startsWith("image/")) {
                        values.put("type", MediaType.PHOTO.name());
                    } else {
                        values.put("type", MediaType.FILES.name());
                    }
                }
            } else {
                values.put("type", type);
            }

        } else {
            values.put("type", type);
        }
    }

    /**
     * Adds one track to a playlist as a favorite row. setMimeType runs before the try, so a lookup
     * failure reaches the caller, while an insert failure returns false. On success the id is
     * added to MyApp's favorite map and ACTION_UPDATE_MAIN_FAVORITE is broadcast.
     */
    public static boolean addToPlaylist(Context ctx, Track track,
                                        String playlistName) {
        boolean added = false;
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("playlist_name", playlistName);
        values.put("track_id", track.getId());
        String type = track.getType();
        Log.i("addToPlaylist()", "" + type);
        setMimeType(cr, values, track.getId(), type);
        try {
            Uri uri = cr.insert(MyProvider.FAVORITE_URI, values);
            if (uri != null) {
                MyApp.getInstance().addToFavoriteMap(track.getId());
                ctx.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
                added = true;
            }
        } catch (Exception e) {
        }
        return added;
    }

    /**
     * Finds the files-table row whose DATA equals path and points the favorite rows from the
     * track's current id to that row's _ID. When no row matches, nothing changes; exceptions are
     * printed and swallowed.
     */
    public static void updateFavoriteAfterMovedToFolder(Activity ctx,
                                                        Track track, String path) {
        ContentResolver cr = ctx.getContentResolver();
        try {
            String filter = MediaStore.Files.FileColumns.DATA + " = ?";
            // Appending "" turns a null path into the text "null" instead of passing a null
            // argument.
            String[] filterArg = new String[]{path + ""};
            Cursor c = cr.query(MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.Files.FileColumns._ID}, filter,
                    filterArg, null);
            if (c != null && c.moveToFirst()) {
                String newId = c.getString(c
                        .getColumnIndex(MediaStore.Files.FileColumns._ID));
                ContentValues values = new ContentValues();
                values.put("track_id", newId + "");
                String where = "track_id = ?";
                String[] selArg = new String[]{track.getId() + ""};
                cr.update(MyProvider.FAVORITE_URI, values, where, selArg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Track bookmarks are keyed by the track name plus the page name in the type column; true when
     * at least one such row exists.
     */
    public static boolean checkIfBookmarkExist(Activity ctx, Constant.Pages page,
                                               Track track) {
        boolean result = false;
        ContentResolver cr = ctx.getContentResolver();
        String where = "name = ? AND type = ?";
        String[] args = new String[]{track.getName(), page.name()};
        Cursor cursor = cr.query(MyProvider.BOOKMARK_URI, null, where, args,
                null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Folder bookmarks are keyed by the folder's data path in the id column plus a folder page
     * name. The page name comes from the media type: MUSIC gives FOLDER_MUSIC, VIDEO gives
     * FOLDER_VIDEO, PHOTO gives FOLDER_IMAGE, FILES gives FOLDER_DOCUMENT and ALL_TYPES gives
     * FOLDER_ALL. Any other type leaves it empty.
     */
    public static boolean checkIfBookmarkFolderExist(Activity ctx, FolderModel fm) {
        boolean result = false;
        String type = fm.getType().name();
        String folderType = "";
        if (MediaType.MUSIC.name().equals(type)) {
            folderType = Constant.Pages.FOLDER_MUSIC.name();
        } else if (MediaType.VIDEO.name().equals(type)) {
            folderType = Constant.Pages.FOLDER_VIDEO.name();
        } else if (MediaType.PHOTO.name().equals(type)) {
            folderType = Constant.Pages.FOLDER_IMAGE.name();
        } else if (MediaType.FILES.name().equals(type)) {
            folderType = Constant.Pages.FOLDER_DOCUMENT.name();
        } else if (MediaType.ALL_TYPES.name().equals(type)) {
            folderType = Constant.Pages.FOLDER_ALL.name();
        }
        ContentResolver cr = ctx.getContentResolver();
        String where = "id = ? AND type = ?";
        String[] args = new String[]{fm.getData(), folderType};
        Cursor cursor = cr.query(MyProvider.BOOKMARK_URI, null, where, args,
                null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Stores name, id and the page name as type, the same keys that checkIfBookmarkExist and
     * removeFromBookmark match on. Appending "" turns a null name or id into the text "null".
     */
    public static boolean addToBookmark(Activity ctx, Constant.Pages page, Track track) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", track.getName() + "");
        values.put("id", track.getId() + "");
        values.put("type", page.name());
        return cr.insert(MyProvider.BOOKMARK_URI, values) != null;
    }

    /**
     * Uses the same type-to-page mapping as checkIfBookmarkFolderExist, so a stored bookmark is
     * found again by that check. The "other" column keeps fm.getIds() as text.
     */
    public static boolean addToBookmarkFolder(Activity ctx, FolderModel fm) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", fm.getName() + "");
        values.put("id", fm.getData() + "");
        String type = fm.getType().name();
        String folderType = "";
        if (MediaType.MUSIC.name().equals(type)) {
            folderType = Constant.Pages.FOLDER_MUSIC.name();
        } else if (MediaType.VIDEO.name().equals(type)) {
            folderType = Constant.Pages.FOLDER_VIDEO.name();
        } else if (MediaType.PHOTO.name().equals(type)) {
            folderType = Constant.Pages.FOLDER_IMAGE.name();
        } else if (MediaType.FILES.name().equals(type)) {
            folderType = Constant.Pages.FOLDER_DOCUMENT.name();
        } else if (MediaType.ALL_TYPES.name().equals(type)) {
            folderType = Constant.Pages.FOLDER_ALL.name();
        }
        values.put("type", folderType + "");
        values.put("other", fm.getIds() + "");
        return cr.insert(MyProvider.BOOKMARK_URI, values) != null;
    }

    /**
     * Matches rows written by addToBookmark when type is the page name and title is the track
     * name.
     */
    public static boolean removeFromBookmark(Context ctx, String type,
                                             String title) {
        ContentResolver cr = ctx.getContentResolver();
        String where = "type = ? AND name = ?";
        String[] args = new String[]{type, title};
        return cr.delete(MyProvider.BOOKMARK_URI, where, args) > 0;
    }

    /**
     * Matches folder bookmarks, whose id column holds the folder's data path.
     */
    public static boolean removeFromBookmarkFolder(Context ctx, String type,
                                                   String id) {
        ContentResolver cr = ctx.getContentResolver();
        String where = "type = ? AND id = ?";
        String[] args = new String[]{type, id};
        return cr.delete(MyProvider.BOOKMARK_URI, where, args) > 0;
    }

    /**
     * Returns null when no favorite row has this id. Otherwise it returns a Track built from the
     * first row only: its track_id and type, with the row's playlist name placed in the track's
     * name field.
     */
    public static Track isFavorite(Activity ctx, String id) {
        Track track = null;
        ContentResolver cr = ctx.getContentResolver();
        String where = "track_id = ?";
        String[] args = new String[]{id};
        Cursor cursor = cr.query(MyProvider.FAVORITE_URI, null, where, args,
                null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String oldId = cursor.getString(cursor
                        .getColumnIndex("track_id"));
                String playlist_name = cursor.getString(cursor
                        .getColumnIndex("playlist_name"));
                String type = cursor.getString(cursor
                        .getColumnIndex("type"));
                track = new Track();
                track.setId(oldId);
                track.setName(playlist_name);
                track.setType(type);
            }
            cursor.close();
        }
        return track;
    }

    /**
     * Suffix match on DATA: "%" + title finds "/x/a.txt" for "a.txt" but also "/x/ba.txt", and "%"
     * or "_" inside title act as wildcards. The first row in the provider's order wins; null when
     * nothing matches.
     */
    public static String getTxtPath(Context ctx, String title) {
        String path = null;
        String col1 = MediaStore.Files.FileColumns.MIME_TYPE;
        String col2 = MediaStore.Files.FileColumns._ID;
        String col3 = MediaStore.Files.FileColumns.TITLE;
        String col4 = MediaStore.Files.FileColumns.DATA;
        String col5 = MediaStore.Files.FileColumns.DATE_ADDED;
        String[] projection = new String[]{col1, col2, col3, col4, col5};
        ArrayList<String> list = new ArrayList<>();
        String selection = MediaStore.Files.FileColumns.DATA + " LIKE ?";
        String[] arg = new String[]{"%" + title};
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor c = ctx.getContentResolver().query(uri, projection, selection,
                arg, null);
        if (c != null && c.moveToFirst()) {
            path = c.getString(c.getColumnIndex(col4));
        }
        return path;
    }

    /**
     * Exact match on both MIME type "application/pdf" and TITLE; returns the DATA path of the
     * first matching row, or null.
     */
    public static String getPdfPath(Context ctx, String title) {
        String path = null;
        String col1 = MediaStore.Files.FileColumns.MIME_TYPE;
        String col2 = MediaStore.Files.FileColumns._ID;
        String col3 = MediaStore.Files.FileColumns.TITLE;
        String col4 = MediaStore.Files.FileColumns.DATA;
        String col5 = MediaStore.Files.FileColumns.DATE_ADDED;
        String[] projection = new String[]{col1, col2, col3, col4, col5};
        ArrayList<String> list = new ArrayList<>();
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ? AND "
                + MediaStore.Files.FileColumns.TITLE + " = ?";
        String[] arg = new String[]{"application/pdf", title};
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor c = ctx.getContentResolver().query(uri, projection, selection,
                arg, null);
        if (c != null && c.moveToFirst()) {
            path = c.getString(c.getColumnIndex(col4));
        }
        return path;
    }

    /**
     * Deletes every scanned-book row and, only when some were deleted, removes each file in the
     * private "index" directory so the search index is rebuilt.
     */
    public static void rescan(Context ctx, int type) {
        int result = ctx.getContentResolver().delete(MyProvider.SCANNING_BOOKS_URI,
                null, null);
        if (result > 0) {
            final File indexDir = ctx.getDir("index", Context.MODE_PRIVATE);
            if (indexDir != null) {
                if (indexDir.exists()) {
                    File[] list = indexDir.listFiles();
                    for (File file : list) {
                        file.delete();
                        Log.i("rescan", file.getName() + "");
                    }
                }
            }
        }
    }

    /**
     * Inserts the saved web search on a background thread, then posts a "saved" or "cannot save"
     * message through handler, so the message runs on the handler's thread.
     */
    public static void saveSearchInWeb(final Context ctx, final SearchInWebModel m,
                                       final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("query", m.query);
                values.put("exclude", m.exclude);
                values.put("filetype", m.filetype);
                values.put("site", m.site);
                values.put("is_define", m.isDefine);
                values.put("is_phrase", m.isPhrase);
                values.put("is_weather", m.isWeather);
                values.put("time", m.time);
                values.put("type", m.type);
                final Uri uri = ctx.getContentResolver().insert(MyProvider.WEB_SEARCH_URI, values);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uri != null) {
                            MyUtils.showShortMsg(ctx, R.string.saved);
                        } else {
                            MyUtils.showShortMsg(ctx, R.string.cannot_save);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes one saved web search by its _id; true when a row went.
     */
    public static boolean deleteSearchInWeb(Context ctx, String id) {
        ContentResolver resolver = ctx.getContentResolver();
        String where = "_id = ?";
        String[] arg = new String[]{id};
        return resolver.delete(MyProvider.WEB_SEARCH_URI, where, arg) > 0;
    }

    /**
     * Records one file as already scanned; getScanningBookList reads these rows and the rescan
     * methods delete them.
     */
    public static void addScanningBook(Context ctx, FileModel bookModel) {
        ContentValues values = new ContentValues();
        values.put("id", bookModel.getId());
        values.put("title", bookModel.getTitle());
        values.put("data", bookModel.getData());
        values.put("mime", bookModel.getMime());
        ctx.getContentResolver().insert(MyProvider.SCANNING_BOOKS_URI, values);
    }

    /**
     * Lists documents from the MediaStore files table sorted by title. searchType 0 matches DATA
     * against each extension in MyApp's text-type set; 1, 2 and 3 match the MIME types
     * "application/pdf", "text/html" and "application/msword".
     */
    public static ArrayList<FileModel> getBookList(Context ctx, int searchType) {
        String col1 = MediaStore.Files.FileColumns.MIME_TYPE;
        String col2 = MediaStore.Files.FileColumns._ID;
        String col3 = MediaStore.Files.FileColumns.TITLE;
        String col4 = MediaStore.Files.FileColumns.DATA;
        String col5 = MediaStore.Files.FileColumns.DATE_ADDED;
        String[] projection = new String[]{col1, col2, col3, col4, col5};
        ArrayList<FileModel> list = new ArrayList<>();
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ?";
        String[] arg = null;
        if (searchType == 0) {
            selection = "";
            HashSet<String> set = MyApp.getInstance().getTextTypeScan();
            ArrayList<String> args = new ArrayList<>();
            // For example, extensions {txt, md} give "_data LIKE ? OR _data LIKE ? OR " with args
            // "%.txt" and "%.md" before the trim below.
            for (String item : set) {
                selection += MediaStore.Files.FileColumns.DATA + " LIKE ? OR ";
                args.add("%." + item);
            }
            if (!TextUtils.isEmpty(selection)) {
                // Cutting at the last " OR" drops the trailing " OR ", leaving "_data LIKE ? OR
                // _data LIKE ?".
                selection = selection.substring(0, selection.lastIndexOf(" OR"));
            }
            arg = args.toArray(new String[0]);
        } else if (searchType == 1) {
            arg = new String[]{"application/pdf"};
        } else if (searchType == 2) {
            arg = new String[]{"text/html"};
        } else if (searchType == 3) {
            arg = new String[]{"application/msword"};
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor c = ctx.getContentResolver().query(uri, projection, selection,
                arg, col3);
        if (c != null && c.moveToFirst()) {
            do {
                String data = c.getString(c.getColumnIndex(col4));
                String title = c.getString(c.getColumnIndex(col3));
                String id = c.getString(c.getColumnIndex(col2));
                String mime = c.getString(c.getColumnIndex(col1));
                // For text files the title becomes the file name with its extension, taken after
                // the last slash: "/sdcard/notes/a.txt" gives "a.txt".
                if (searchType == 0) {
                    title = data.substring(data.lastIndexOf("/") + 1,
                            data.length());
                }
                FileModel bm = new FileModel();
                bm.setId(id);
                bm.setData(data);
                bm.setTitle(title);
                bm.setMime(mime);
                list.add(bm);
            } while (c.moveToNext());
            c.close();
        }
        return list;
    }

    /**
     * Lists rows from the app's scanned-book table. For searchType 0 it reads every row and keeps
     * those whose file name MyApp.isTextTypesScan accepts, titling each by that name. For 1, 2 and
     * 3 it filters the mime column by pdf, html or msword and keeps the stored title.
     */
    public static ArrayList<FileModel> getScanningBookList(Context ctx, int searchType) {
        String col1 = "data";
        String col2 = "title";
        String col3 = "id";
        String col4 = "mime";
        ArrayList<FileModel> list = new ArrayList<>();
        String selection = "mime = ?";
        String[] arg = null;
        if (searchType == 0) {
            MyApp app = MyApp.getInstance();
            Cursor c = ctx.getContentResolver().query(MyProvider.SCANNING_BOOKS_URI,
                    null, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    String path = c.getString(c.getColumnIndex(col1));
                    String name = path.substring(path.lastIndexOf("/") + 1,
                            path.length());
                    if (app.isTextTypesScan(name)) {
                        String id = c.getString(c.getColumnIndex(col3));
                        String mime = c.getString(c.getColumnIndex(col4));
                        FileModel bm = new FileModel();
                        bm.setId(id);
                        bm.setData(path);
                        bm.setTitle(name);
                        bm.setMime(mime);
                        list.add(bm);
                    }
                } while (c.moveToNext());
                c.close();
            }
        } else {
            if (searchType == 1) {
                arg = new String[]{"application/pdf"};
            } else if (searchType == 2) {
                arg = new String[]{"text/html"};
            } else if (searchType == 3) {
                arg = new String[]{"application/msword"};
            }
            Cursor c = ctx.getContentResolver().query(MyProvider.SCANNING_BOOKS_URI,
                    null, selection, arg, null);
            if (c != null && c.moveToFirst()) {
                do {
                    String data = c.getString(c.getColumnIndex(col1));
                    String title = c.getString(c.getColumnIndex(col2));
                    String id = c.getString(c.getColumnIndex(col3));
                    String mime = c.getString(c.getColumnIndex(col4));
                    FileModel bm = new FileModel();
                    bm.setId(id);
                    bm.setData(data);
                    bm.setTitle(title);
                    bm.setMime(mime);
                    list.add(bm);
                } while (c.moveToNext());
                c.close();
            }
        }
        return list;
    }

    /**
     * Exact match on MIME type and TITLE in the files table; returns the first row's DATA path, or
     * null when nothing matches.
     */
    public static String getPathFormTitle(Context ctx, String title, String mime) {
        String path = null;
        String col1 = MediaStore.Files.FileColumns.MIME_TYPE;
        String col2 = MediaStore.Files.FileColumns._ID;
        String col3 = MediaStore.Files.FileColumns.TITLE;
        String col4 = MediaStore.Files.FileColumns.DATA;
        String col5 = MediaStore.Files.FileColumns.DATE_ADDED;
        String[] projection = new String[]{col1, col2, col3, col4, col5};
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ? AND "
                + MediaStore.Files.FileColumns.TITLE + " = ?";
        String[] arg = new String[]{mime, title};
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor c = ctx.getContentResolver().query(uri, projection, selection,
                arg, null);
        if (c != null && c.moveToFirst()) {
            path = c.getString(c.getColumnIndex(col4));
            c.close();
        }
        return path;
    }

    /**
     * Suffix match on DATA with "%" + title, like getTxtPath; the mime argument is not part of the
     * query.
     */
    public static String getPathFormTitleText(Context ctx, String title, String mime) {
        String path = null;
        String col1 = MediaStore.Files.FileColumns.MIME_TYPE;
        String col2 = MediaStore.Files.FileColumns._ID;
        String col3 = MediaStore.Files.FileColumns.TITLE;
        String col4 = MediaStore.Files.FileColumns.DATA;
        String col5 = MediaStore.Files.FileColumns.DATE_ADDED;
        String[] projection = new String[]{col1, col2, col3, col4, col5};
        String selection = MediaStore.Files.FileColumns.DATA + " LIKE ?";
        String[] arg = new String[]{"%" + title};
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor c = ctx.getContentResolver().query(uri, projection, selection,
                arg, null);
        if (c != null && c.moveToFirst()) {
            path = c.getString(c.getColumnIndex(col4));
            c.close();
        }
        return path;
    }

    /**
     * Returns the MediaStore documents of the given kind that have no scanned-book entry.
     * removeAll drops each entry equal, by FileModel.equals, to any scanned entry, so how two
     * models compare decides what counts as scanned.
     */
    public static ArrayList<FileModel> getNotScanningBooks(Context ctx, int searchType) {
        ArrayList<FileModel> list = getBookList(ctx, searchType);
        ArrayList<FileModel> listScanning = getScanningBookList(ctx, searchType);
        list.removeAll(listScanning);
        return list;
    }

    /**
     * Deletes only the scanned-book rows whose file name is a text type, one by one by data path,
     * leaving pdf, html and doc rows in place. The "index" directory is emptied only if at least
     * one row was deleted.
     */
    public static void rescanText(Context ctx) {
        MyApp app = MyApp.getInstance();
        Cursor c = ctx.getContentResolver().query(MyProvider.SCANNING_BOOKS_URI,
                null, null, null, null);
        boolean result = false;
        if (c != null && c.moveToFirst()) {
            do {
                String path = c.getString(c.getColumnIndex("data"));
                String name = path.substring(path.lastIndexOf("/") + 1,
                        path.length());
                if (app.isTextTypesScan(name)) {
                    String where = "data = ?";
                    String[] arg = new String[]{path};
                    int deleted = ctx.getContentResolver().delete(MyProvider.SCANNING_BOOKS_URI, where, arg);
                    if (deleted > 0) {
                        result = true;
                    }
                }
            } while (c.moveToNext());
            c.close();
        }
        if (result) {
            final File indexDir = ctx.getDir("index", Context.MODE_PRIVATE);
            if (indexDir != null) {
                if (indexDir.exists()) {
                    File[] list = indexDir.listFiles();
                    for (File file : list) {
                        file.delete();
                        Log.i("rescan", file.getName() + "");
                    }
                }
            }
        }
    }

    /**
     * Deletes the pdf scanned-book rows and, when any went, empties "index_book". Each kind of
     * document has its own directory: text uses "index", pdf "index_book", doc "index_doc" and
     * html "index_html".
     */
    public static void rescanPdf(Context ctx) {
        String where = "mime = ?";
        String[] arg = new String[]{"application/pdf"};
        int result = ctx.getContentResolver().delete(MyProvider.SCANNING_BOOKS_URI,
                where, arg);
        if (result > 0) {
            final File indexDir = ctx.getDir("index_book", Context.MODE_PRIVATE);
            if (indexDir != null) {
                if (indexDir.exists()) {
                    File[] list = indexDir.listFiles();
                    for (File file : list) {
                        file.delete();
                        Log.i("rescan", file.getName() + "");
                    }
                }
            }
        }
    }

    /**
     * Same as rescanPdf for "application/msword" rows, emptying "index_doc".
     */
    public static void rescanDoc(Context ctx) {
        String where = "mime = ?";
        String[] arg = new String[]{"application/msword"};
        int result = ctx.getContentResolver().delete(MyProvider.SCANNING_BOOKS_URI,
                where, arg);
        if (result > 0) {
            final File indexDir = ctx.getDir("index_doc", Context.MODE_PRIVATE);
            if (indexDir != null) {
                if (indexDir.exists()) {
                    File[] list = indexDir.listFiles();
                    for (File file : list) {
                        file.delete();
                        Log.i("rescan", file.getName() + "");
                    }
                }
            }
        }
    }

    /**
     * Same as rescanPdf for "text/html" rows, emptying "index_html".
     */
    public static void rescanHtml(Context ctx) {
        String where = "mime = ?";
        String[] arg = new String[]{"text/html"};
        int result = ctx.getContentResolver().delete(MyProvider.SCANNING_BOOKS_URI,
                where, arg);
        if (result > 0) {
            final File indexDir = ctx.getDir("index_html", Context.MODE_PRIVATE);
            if (indexDir != null) {
                if (indexDir.exists()) {
                    File[] list = indexDir.listFiles();
                    for (File file : list) {
                        file.delete();
                        Log.i("rescan", file.getName() + "");
                    }
                }
            }
        }
    }
}
