package com.android.providers.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

/**
 * Stand-in for the device's media library (the "media" content provider behind
 * android.provider.MediaStore) for Robolectric runs, where no such provider exists.
 *
 * Usage: the app's manifest does not declare it; a test (or the test start) registers it with
 *   Robolectric.setupContentProvider(MediaProvider.class, "media");
 * then puts files under Environment.getExternalStorageDirectory(). Each call rescans that folder
 * when its listing (paths, sizes, times) changed, and indexes the files into an in-memory SQLite
 * table. Audio and video tags come from MediaMetadataRetriever, which a test fills with
 * ShadowMediaMetadataRetriever.addMetadata(path, key, value); with no tags the title is the file
 * name and the artist "<unknown>". Album art is the retriever's embedded picture, else an
 * AlbumArt.jpg, cover.jpg or folder.jpg beside the track.
 *
 * URIs (volume "external" or "external_primary"): file, audio/media, video/media, images/media
 * (and their /#), audio/albums, audio/artists, audio/artists/#/albums, audio/genres,
 * audio/genres/#/members, audio/media/#/genres, and audio/albumart/# (openFile only).
 * Projection, selection, arguments and sort order pass through to SQLite. delete() and update()
 * work on the media rows as indexed (never on the files, and without a rescan, as on a device where
 * a file deleted or renamed by the app keeps its row until the app deletes or updates it) and
 * notify every collection URI of the volume; an update of _data (a renamed file) carries the
 * file's listing entry, so the next scan keeps the row's values.
 */
public class MediaProvider extends ContentProvider {

    private static final String[] VOLUMES = { "external", "external_primary" };
    private static final String[] COLLECTIONS = { "file", "audio/media", "video/media",
            "images/media", "audio/albums", "audio/artists", "audio/genres" };
    private static final String[] ALBUM_ART_NAMES = { "AlbumArt.jpg", "cover.jpg", "folder.jpg" };

    private static final int FILES = 1, FILES_ID = 2, AUDIO = 3, AUDIO_ID = 4, VIDEO = 5,
            VIDEO_ID = 6, IMAGES = 7, IMAGES_ID = 8, ALBUMS = 9, ALBUMS_ID = 10, ARTISTS = 11,
            ARTISTS_ID = 12, ARTIST_ALBUMS = 13, GENRES = 14, GENRES_ID = 15,
            GENRE_MEMBERS = 16, AUDIO_GENRES = 17, ALBUM_ART = 18;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (String v : VOLUMES) {
            sMatcher.addURI("media", v + "/file", FILES);
            sMatcher.addURI("media", v + "/file/#", FILES_ID);
            sMatcher.addURI("media", v + "/audio/media", AUDIO);
            sMatcher.addURI("media", v + "/audio/media/#", AUDIO_ID);
            sMatcher.addURI("media", v + "/audio/media/#/genres", AUDIO_GENRES);
            sMatcher.addURI("media", v + "/video/media", VIDEO);
            sMatcher.addURI("media", v + "/video/media/#", VIDEO_ID);
            sMatcher.addURI("media", v + "/images/media", IMAGES);
            sMatcher.addURI("media", v + "/images/media/#", IMAGES_ID);
            sMatcher.addURI("media", v + "/audio/albums", ALBUMS);
            sMatcher.addURI("media", v + "/audio/albums/#", ALBUMS_ID);
            sMatcher.addURI("media", v + "/audio/artists", ARTISTS);
            sMatcher.addURI("media", v + "/audio/artists/#", ARTISTS_ID);
            sMatcher.addURI("media", v + "/audio/artists/#/albums", ARTIST_ALBUMS);
            sMatcher.addURI("media", v + "/audio/genres", GENRES);
            sMatcher.addURI("media", v + "/audio/genres/#", GENRES_ID);
            sMatcher.addURI("media", v + "/audio/genres/#/members", GENRE_MEMBERS);
            sMatcher.addURI("media", v + "/audio/albumart/#", ALBUM_ART);
        }
    }

    /** Extensions MimeTypeMap may not know (it is empty under Robolectric). */
    private static final Map<String, String> MIME = new HashMap<>();
    static {
        String[] pairs = { "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac",
                "ogg", "audio/ogg", "oga", "audio/ogg", "wav", "audio/x-wav", "flac", "audio/flac",
                "amr", "audio/amr", "mid", "audio/midi", "wma", "audio/x-ms-wma",
                "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska",
                "webm", "video/webm", "avi", "video/avi", "mov", "video/quicktime", "wmv", "video/x-ms-wmv",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/x-ms-bmp", "webp", "image/webp",
                "pdf", "application/pdf", "txt", "text/plain", "htm", "text/html", "html", "text/html",
                "xml", "text/xml", "doc", "application/msword",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel", "ppt", "application/vnd.ms-powerpoint",
                "rtf", "application/rtf", "epub", "application/epub+zip",
                "apk", "application/vnd.android.package-archive", "zip", "application/zip",
                "rar", "application/x-rar-compressed" };
        for (int i = 0; i < pairs.length; i += 2) {
            MIME.put(pairs[i], pairs[i + 1]);
        }
    }

    /** The retriever tags read per audio or video file. */
    private static final int[] TAG_KEYS = { MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_YEAR,
            MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
            MediaMetadataRetriever.METADATA_KEY_COMPOSER, MediaMetadataRetriever.METADATA_KEY_GENRE,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT };

    private SQLiteOpenHelper mHelper;
    /** path -> "size:lastModified" of the files at the last scan. */
    private Map<String, String> mListing = new HashMap<>();

    @Override
    public boolean onCreate() {
        // The null name gives an in-memory database, so the index starts empty with each provider
        // instance and is refilled by the first scan that finds files; the device's media provider
        // keeps its database on disk across runs.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Each file row holds a single genre_id, so a track belongs to at most one genre
                // here and audio/media/#/genres yields at most one row, whereas the device's
                // provider links tracks to genres through a separate map table that allows several
                // genres per track.
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT UNIQUE, title TEXT, _display_name TEXT, mime_type TEXT,"
                        + " _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " bucket_id INTEGER, bucket_display_name TEXT, width INTEGER,"
                        + " height INTEGER, resolution TEXT, media_type INTEGER, artist TEXT,"
                        + " artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER,"
                        + " track INTEGER, year INTEGER, composer TEXT, genre TEXT,"
                        + " genre_id INTEGER, is_music INTEGER, is_ringtone INTEGER,"
                        + " is_alarm INTEGER, is_notification INTEGER, is_podcast INTEGER)");
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1");
                db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2");
                db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = 3");
                db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album,"
                        + " artist, artist_id, COUNT(*) AS numsongs, MIN(year) AS minyear,"
                        + " MAX(year) AS maxyear FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums,"
                        + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW genre_info AS SELECT _id, name FROM genres"
                        + " WHERE _id IN (SELECT genre_id FROM audio)");
                db.execSQL("CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio"
                        + " WHERE genre_id IS NOT NULL");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = sMatcher.match(uri);
        String table = viewOf(match);
        if (table == null) {
            return null;
        }
        syncWithStorage();
        String[] where = where(uri, match, selection, selectionArgs);
        Cursor c = mHelper.getReadableDatabase().query(table, projection, where[0],
                args(where, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        String table = mediaViewOf(match);
        if (table == null) {
            return 0;
        }
        String[] where = where(uri, match, selection, selectionArgs);
        int count = mHelper.getWritableDatabase().delete("files", inView(table, where[0]),
                args(where, selectionArgs));
        if (count > 0) {
            notifyVolume(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        String table = mediaViewOf(match);
        if (table == null) {
            return 0;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        if (v.containsKey("artist")) {
            v.put("artist_id", idOf(db, "artists", v.getAsString("artist")));
        }
        if (v.containsKey("album")) {
            v.put("album_id", idOf(db, "albums", v.getAsString("album")));
        }
        String[] where = where(uri, match, selection, selectionArgs);
        if (v.containsKey("_data")) {
            moveListing(db, inView(table, where[0]), args(where, selectionArgs), v.getAsString("_data"));
        }
        int count = db.update("files", v, inView(table, where[0]), args(where, selectionArgs));
        if (count > 0) {
            notifyVolume(uri);
        }
        return count;
    }

    /** No caller in the app inserts into the media library. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /** No caller in the app asks for a type. */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** audio/albumart/#: the embedded picture of a track of the album, else a cover file beside it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album art URIs open here and every other URI throws FileNotFoundException, whereas
        // the device's provider also opens the media files themselves through their content URIs.
        if (sMatcher.match(uri) != ALBUM_ART) {
            throw new FileNotFoundException(uri.toString());
        }
        syncWithStorage();
        String albumId = uri.getLastPathSegment();
        Cursor c = mHelper.getReadableDatabase().query("audio", new String[] { "_data" },
                "album_id = ?", new String[] { albumId }, null, null, "_id");
        try {
            while (c.moveToNext()) {
                File art = albumArt(new File(c.getString(0)), albumId);
                if (art != null) {
                    return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } finally {
            c.close();
        }
        throw new FileNotFoundException("No album art for " + uri);
    }

    private File albumArt(File track, String albumId) {
        byte[] picture = null;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(track.getAbsolutePath());
            picture = r.getEmbeddedPicture();
        } catch (RuntimeException e) {
            // not a readable media file: no embedded picture
        } finally {
            release(r);
        }
        if (picture != null) {
            File out = new File(getContext().getCacheDir(), "albumart_" + albumId);
            try (FileOutputStream os = new FileOutputStream(out)) {
                os.write(picture);
                return out;
            } catch (IOException e) {
                return null;
            }
        }
        File[] siblings = track.getParentFile().listFiles();
        if (siblings != null) {
            for (String name : ALBUM_ART_NAMES) {
                for (File f : siblings) {
                    if (f.isFile() && f.getName().equalsIgnoreCase(name)) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    private static String viewOf(int match) {
        switch (match) {
            case ALBUMS:
            case ALBUMS_ID:
            case ARTIST_ALBUMS:
                return "album_info";
            case ARTISTS:
            case ARTISTS_ID:
                return "artist_info";
            case GENRES:
            case GENRES_ID:
            case AUDIO_GENRES:
                return "genre_info";
            case GENRE_MEMBERS:
                return "genre_members";
            default:
                return mediaViewOf(match);
        }
    }

    private static String mediaViewOf(int match) {
        switch (match) {
            case FILES:
            case FILES_ID:
                return "files";
            case AUDIO:
            case AUDIO_ID:
                return "audio";
            case VIDEO:
            case VIDEO_ID:
                return "video";
            case IMAGES:
            case IMAGES_ID:
                return "images";
            default:
                return null;
        }
    }

    /** The caller's selection joined with the URI's id condition: {where, idArg or null}. */
    private static String[] where(Uri uri, int match, String selection, String[] selectionArgs) {
        String idWhere = null;
        String id = null;
        switch (match) {
            case FILES_ID:
            case AUDIO_ID:
            case VIDEO_ID:
            case IMAGES_ID:
            case ALBUMS_ID:
            case ARTISTS_ID:
            case GENRES_ID:
                idWhere = "_id = ?";
                id = uri.getLastPathSegment();
                break;
            case ARTIST_ALBUMS:
                idWhere = "album_id IN (SELECT album_id FROM audio WHERE artist_id = ?)";
                id = uri.getPathSegments().get(3);
                break;
            case GENRE_MEMBERS:
                idWhere = "genre_id = ?";
                id = uri.getPathSegments().get(3);
                break;
            case AUDIO_GENRES:
                idWhere = "_id IN (SELECT genre_id FROM files WHERE _id = ?)";
                id = uri.getPathSegments().get(3);
                break;
            default:
                break;
        }
        if (idWhere == null) {
            return new String[] { selection, null };
        }
        if (TextUtils.isEmpty(selection)) {
            return new String[] { idWhere, id };
        }
        return new String[] { idWhere + " AND (" + selection + ")", id };
    }

    private static String[] args(String[] where, String[] selectionArgs) {
        if (where[1] == null) {
            return selectionArgs;
        }
        ArrayList<String> all = new ArrayList<>();
        all.add(where[1]);
        if (selectionArgs != null) {
            all.addAll(Arrays.asList(selectionArgs));
        }
        return all.toArray(new String[0]);
    }

    private static String inView(String view, String where) {
        return "_id IN (SELECT _id FROM " + view
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + ")";
    }

    private void notifyVolume(Uri uri) {
        String volume = uri.getPathSegments().get(0);
        for (String collection : COLLECTIONS) {
            getContext().getContentResolver().notifyChange(
                    Uri.parse("content://media/" + volume + "/" + collection), null);
        }
    }

    /** Gives the listing entries of the rows' old paths to their new path. */
    private synchronized void moveListing(SQLiteDatabase db, String where, String[] args, String path) {
        Cursor c = db.query("files", new String[] { "_data" }, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                String entry = mListing.remove(c.getString(0));
                if (entry != null) {
                    mListing.put(path, entry);
                }
            }
        } finally {
            c.close();
        }
    }

    /** Rescans external storage when its listing changed since the last call. */
    private synchronized void syncWithStorage() {
        TreeMap<String, File> onDisk = new TreeMap<>();
        list(Environment.getExternalStorageDirectory(), onDisk);
        Map<String, String> listing = new HashMap<>();
        for (File f : onDisk.values()) {
            listing.put(f.getAbsolutePath(), f.length() + ":" + f.lastModified());
        }
        if (listing.equals(mListing)) {
            return;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor c = db.query("files", new String[] { "_id", "_data" }, null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    String[] id = { c.getString(0) };
                    String path = c.getString(1);
                    File f = onDisk.remove(path);
                    if (f == null) {
                        db.delete("files", "_id = ?", id);
                    } else if (!listing.get(path).equals(mListing.get(path))) {
                        db.update("files", describe(db, f), "_id = ?", id);
                    }
                }
            } finally {
                c.close();
            }
            for (File f : onDisk.values()) {
                ContentValues v = describe(db, f);
                // date_added takes the file's modification time in seconds, not the time of the
                // scan as on a device, so a file indexed later keeps the same date_added.
                v.put("date_added", f.lastModified() / 1000);
                db.insert("files", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        mListing = listing;
    }

    private static void list(File dir, Map<String, File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                list(f, out);
            } else {
                out.put(f.getAbsolutePath(), f);
            }
        }
    }

    private ContentValues describe(SQLiteDatabase db, File f) {
        String path = f.getAbsolutePath();
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = MIME.get(ext);
        if (mime == null && !ext.isEmpty()) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        File parent = f.getParentFile();
        int type = 0;
        if (mime != null) {
            type = mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2
                    : mime.startsWith("video/") ? 3 : 0;
        }
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_display_name", name);
        v.put("title", dot > 0 ? name.substring(0, dot) : name);
        v.put("mime_type", mime);
        v.put("_size", f.length());
        v.put("date_modified", f.lastModified() / 1000);
        v.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", parent.getName());
        v.put("media_type", type);
        if (type == 1) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // a stream of our own: decodeFile closes through Robolectric's descriptor interceptor
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            } catch (IOException e) {
                // unreadable: no size
            }
            if (o.outWidth > 0) {
                v.put("width", o.outWidth);
                v.put("height", o.outHeight);
            }
        } else if (type == 2 || type == 3) {
            describeMedia(db, f, type, v);
        }
        return v;
    }

    /** Tags of an audio or video file from MediaMetadataRetriever. */
    private void describeMedia(SQLiteDatabase db, File f, int type, ContentValues v) {
        Map<Integer, String> t = new HashMap<>();
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(f.getAbsolutePath());
            for (int key : TAG_KEYS) {
                t.put(key, r.extractMetadata(key));
            }
        } catch (RuntimeException e) {
            // unreadable file: indexed with the fallbacks below
        } finally {
            release(r);
        }
        if (t.get(MediaMetadataRetriever.METADATA_KEY_TITLE) != null) {
            v.put("title", t.get(MediaMetadataRetriever.METADATA_KEY_TITLE));
        }
        String artist = t.get(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = t.get(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = artist != null ? artist : "<unknown>";
        album = album != null ? album : f.getParentFile().getName();
        v.put("artist", artist);
        v.put("artist_id", idOf(db, "artists", artist));
        v.put("album", album);
        v.put("album_id", idOf(db, "albums", album));
        v.put("duration", number(t.get(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        v.put("year", number(t.get(MediaMetadataRetriever.METADATA_KEY_YEAR)));
        v.put("track", number(t.get(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)));
        v.put("composer", t.get(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
        String genre = t.get(MediaMetadataRetriever.METADATA_KEY_GENRE);
        v.put("genre", genre);
        v.put("genre_id", genre != null ? idOf(db, "genres", genre) : null);
        if (type == 2) {
            String p = f.getAbsolutePath().toLowerCase(Locale.ROOT);
            boolean ringtone = p.contains("/ringtones/");
            boolean alarm = p.contains("/alarms/");
            boolean notification = p.contains("/notifications/");
            boolean podcast = p.contains("/podcasts/");
            v.put("is_ringtone", ringtone ? 1 : 0);
            v.put("is_alarm", alarm ? 1 : 0);
            v.put("is_notification", notification ? 1 : 0);
            v.put("is_podcast", podcast ? 1 : 0);
            v.put("is_music", ringtone || alarm || notification || podcast ? 0 : 1);
        } else {
            Long w = number(t.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            Long h = number(t.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            v.put("width", w);
            v.put("height", h);
            v.put("resolution", w != null && h != null ? w + "x" + h : null);
        }
    }

    /** The leading digits of a tag ("3/12" -> 3, "2011-05" -> 2011), or null. */
    private static Long number(String s) {
        if (s == null) {
            return null;
        }
        int end = 0;
        String trimmed = s.trim();
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
            end++;
        }
        return end == 0 ? null : Long.valueOf(trimmed.substring(0, end));
    }

    /** The row id of a name in artists, albums or genres, added when new. */
    private static long idOf(SQLiteDatabase db, String table, String name) {
        Cursor c = db.query(table, new String[] { "_id" }, "name = ?", new String[] { name },
                null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("name", name);
        return db.insert(table, null, v);
    }

    private static void release(MediaMetadataRetriever r) {
        try {
            r.release();
        } catch (IOException | RuntimeException e) {
            // nothing held
        }
    }
}
