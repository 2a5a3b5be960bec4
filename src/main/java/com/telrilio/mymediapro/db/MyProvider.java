/*
 * Serves one SQLite database of six tables (playlists, favorites, saved searches, bookmarks,
 * scanned books and web searches) through an Android content provider. Each request URI is first
 * mapped by sUriMatcher to an integer code, which picks the table and, for a URI ending in a
 * number, adds a single-row filter. Insert, update and delete work on the writable database from
 * the nested open helper and then notify observers of the request URI, while query registers that
 * same URI on its cursor so open cursors hear those changes. mDatabase is set in onCreate, which
 * the platform runs before any request method, and the helper builds every table on first open and
 * again on upgrade.
 */
package com.telrilio.mymediapro.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Every public method begins with the same match of the URI against sUriMatcher, so adding a table
 * means adding its path to the matcher and a case to getType, delete, insert, query and update.
 */
public class MyProvider extends ContentProvider {
    private final static String TAG = "AppProvider";
    /**
     * Each URI below is built from this authority, and it has to equal the authority the provider
     * is registered under for the resolver to route requests here.
     */
    public static final String AUTHORITY = "com.telrilio.mymediapro.sql.my_provider";
    /**
     * Root URI with no table path; sUriMatcher has no entry for it, but insert uses it as the base
     * of the URI it returns.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY +"/");
    public static final Uri PLAYLIST_URI = Uri.parse("content://" + AUTHORITY + "/table_playlist");
    public static final Uri FAVORITE_URI = Uri.parse("content://" + AUTHORITY + "/table_favorite");
    public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/table_search");
    public static final Uri BOOKMARK_URI = Uri.parse("content://" + AUTHORITY + "/table_bookmark");
    public static final Uri SCANNING_BOOKS_URI = Uri.parse("content://" + AUTHORITY + "/table_scanning_books");
    public static final Uri WEB_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/table_web_search");

    /**
     * Each table name equals the path segment of its URI, so a path such as table_playlist serves
     * both as the URI route and as the SQL table.
     */
    private static final String TABLE_PLAYLIST = "table_playlist";
    private static final String TABLE_FAVORITE = "table_favorite";
    private static final String TABLE_SEARCH = "table_search";
    private static final String TABLE_SCANNING_BOOKS = "table_scanning_books";
    private static final String TABLE_BOOKMARK = "table_bookmark";
    private static final String TABLE_WEB_SEARCH = "table_web_search";

    /**
     * Row key shared by all six tables; numbered URIs filter on it, except for favorite deletes
     * and updates.
     */
    private static final String _ID = "_id";
    private static final String TRACK_ID = "track_id";
    private static final String PLAYLIST_ID = "playlist_id";

    // Uri Matcher
    public static final int ALL_FAVORITE = 1;
    public static final int SINGLE_FAVORITE = 2;
    public static final int ALL_PLAYLIST = 3;
    public static final int SINGLE_PLAYLIST = 4;
    public static final int ALL_SEARCH = 5;
    public static final int SINGLE_SEARCH = 6;
    public static final int ALL_BOOKMARK = 7;
    public static final int SINGLE_BOOKMARK = 8;
    public static final int ALL_SCANNING = 9;
    public static final int SINGLE_SCANNING = 10;
    public static final int ALL_WEB_SEARCH = 11;
    public static final int SINGLE_WEB_SEARCH = 12;
    /**
     * Codes come in pairs per table, the odd one for the whole table and the even one for a single
     * row; a path matching no pattern returns NO_MATCH and falls to the default branch, which
     * throws.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The "#" wildcard matches only a numeric segment, so the last path segment used later as
        // a row filter is always made of digits.
        sUriMatcher.addURI(AUTHORITY, "table_favorite", ALL_FAVORITE);
        sUriMatcher.addURI(AUTHORITY, "table_favorite/#", SINGLE_FAVORITE);
        sUriMatcher.addURI(AUTHORITY, "table_playlist", ALL_PLAYLIST);
        sUriMatcher.addURI(AUTHORITY, "table_playlist/#", SINGLE_PLAYLIST);
        sUriMatcher.addURI(AUTHORITY, "table_search", ALL_SEARCH);
        sUriMatcher.addURI(AUTHORITY, "table_search/#", SINGLE_SEARCH);
        sUriMatcher.addURI(AUTHORITY, "table_bookmark", ALL_BOOKMARK);
        sUriMatcher.addURI(AUTHORITY, "table_bookmark/#", SINGLE_BOOKMARK);
        sUriMatcher.addURI(AUTHORITY, "table_scanning_books", ALL_SCANNING);
        sUriMatcher.addURI(AUTHORITY, "table_scanning_books/#", SINGLE_SCANNING);
        sUriMatcher.addURI(AUTHORITY, "table_web_search", ALL_WEB_SEARCH);
        sUriMatcher.addURI(AUTHORITY, "table_web_search/#", SINGLE_WEB_SEARCH);
    }

    /**
     * Created in onCreate and shared by all requests; the open helper opens the file lazily on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    private AppDB mDatabase;

    @Override
    public String getType(Uri uri) {
        final String result;

        switch (sUriMatcher.match(uri)) {
            case ALL_FAVORITE:
                result = "vnd.android.cursor.dir/vnd.endcodedev.all_favorite";
                break;
            case SINGLE_FAVORITE:
                result = "vnd.android.cursor.item/vnd.endcodedev.single_favorite";
                break;
            case ALL_PLAYLIST:
                result = "vnd.android.cursor.dir/vnd.endcodedev.all_playlist";
                break;
            case SINGLE_PLAYLIST:
                result = "vnd.android.cursor.item/vnd.endcodedev.single_playlist";
                break;
            case ALL_SEARCH:
                result = "vnd.android.cursor.dir/vnd.endcodedev.all_search";
                break;
            case SINGLE_SEARCH:
                result = "vnd.android.cursor.item/vnd.endcodedev.single_search";
                break;
            case ALL_BOOKMARK:
                result = "vnd.android.cursor.dir/vnd.endcodedev.all_bookmark";
                break;
            case SINGLE_BOOKMARK:
                result = "vnd.android.cursor.item/vnd.endcodedev.single_bookmark";
                break;
            case ALL_SCANNING:
                result = "vnd.android.cursor.dir/vnd.endcodedev.all_scanning";
                break;
            case SINGLE_SCANNING:
                result = "vnd.android.cursor.item/vnd.endcodedev.single_scanning";
                break;
            case ALL_WEB_SEARCH:
                result = "vnd.android.cursor.dir/vnd.endcodedev.all_web_search";
                break;
            case SINGLE_WEB_SEARCH:
                result = "vnd.android.cursor.item/vnd.endcodedev.single_web_search";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        switch (sUriMatcher.match(uri)) {
            case ALL_FAVORITE:
                table = TABLE_FAVORITE;

                break;
            case SINGLE_FAVORITE:
                table = TABLE_FAVORITE;
                // For favorites, the number in the URI is compared with track_id, not _id, so one
                // call can remove several rows: with UNIQUE (track_id, type), track 7 may exist
                // once per type.
                String trackItem = uri.getLastPathSegment();
                // The caller's selection is kept and narrowed with AND; for example
                // table_playlist/5 with "playlist_name = ?" becomes "playlist_name = ? AND _id =
                // 5", and with no selection only "_id = 5" remains.
                if (TextUtils.isEmpty(selection)) {
                    selection = TRACK_ID + " = "
                            + trackItem;
                } else {
                    selection += " AND " + TRACK_ID + " = "
                            + trackItem;
                }
                break;
            case ALL_PLAYLIST:
                table = TABLE_PLAYLIST;
                break;
            case SINGLE_PLAYLIST:
                table = TABLE_PLAYLIST;
                String playlistItem = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = _ID + " = "
                            + playlistItem;
                } else {
                    selection += " AND " + _ID + " = "
                            + playlistItem;
                }
                break;
            case ALL_SEARCH:
                table = TABLE_SEARCH;
                break;
            case SINGLE_SEARCH:
                table = TABLE_SEARCH;
                String search = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = _ID + " = "
                            + search;
                } else {
                    selection += " AND " + _ID + " = "
                            + search;
                }
                break;
             case ALL_BOOKMARK:
                table = TABLE_BOOKMARK;
                break;
            case SINGLE_BOOKMARK:
                table = TABLE_BOOKMARK;
                String book = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = _ID + " = "
                            + book;
                } else {
                    selection += " AND " + _ID + " = "
                            + book;
                }
                break;
             case ALL_SCANNING:
                table = TABLE_SCANNING_BOOKS;
                break;
            case SINGLE_SCANNING:
                table = TABLE_SCANNING_BOOKS;
                String scan = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = _ID + " = "
                            + scan;
                } else {
                    selection += " AND " + _ID + " = "
                            + scan;
                }
                break;
            case ALL_WEB_SEARCH:
                table = TABLE_WEB_SEARCH;
                break;
            case SINGLE_WEB_SEARCH:
                table = TABLE_WEB_SEARCH;
                String query = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = _ID + " = "
                            + query;
                } else {
                    selection += " AND " + _ID + " = "
                            + query;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // The table is only known after the switch, so the database is opened here and only for
        // URIs that matched.
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        final int cnt = db.delete(table, selection, selectionArgs);
        // Observers of the request URI are notified even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "on create DB");
        // Only the helper object is built here, so a failure to open or create the database shows
        // up on the first request, not at provider start.
        mDatabase = new AppDB(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newUri = null;
        // Checked before the URI is matched, so a null value set fails with NullPointerException
        // even for an unknown URI.
        if (values == null) {
            throw new NullPointerException();
        }
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        long id = 0;
        final String tableName;
        // Numbered and whole-table URIs insert alike; the number in a numbered URI is ignored and
        // SQLite chooses the new _id.
        switch (sUriMatcher.match(uri)) {
            case ALL_FAVORITE:
                tableName = TABLE_FAVORITE;
                break;
            case SINGLE_FAVORITE:
                tableName = TABLE_FAVORITE;
                break;
            case ALL_PLAYLIST:
                tableName = TABLE_PLAYLIST;
                break;
            case SINGLE_PLAYLIST:
                tableName = TABLE_PLAYLIST;
                break;
            case ALL_SEARCH:
                tableName = TABLE_SEARCH;
                break;
            case SINGLE_SEARCH:
                tableName = TABLE_SEARCH;
                break;
            case ALL_BOOKMARK:
                tableName = TABLE_BOOKMARK;
                break;
            case SINGLE_BOOKMARK:
                tableName = TABLE_BOOKMARK;
                break;
            case ALL_SCANNING:
                tableName = TABLE_SCANNING_BOOKS;
                break;
            case SINGLE_SCANNING:
                tableName = TABLE_SCANNING_BOOKS;
                break;
            case ALL_WEB_SEARCH:
                tableName = TABLE_WEB_SEARCH;
                break;
            case SINGLE_WEB_SEARCH:
                tableName = TABLE_WEB_SEARCH;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri: " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure, such as a second playlist with an existing
        // playlist_name breaking its UNIQUE rule, so the check sends failures to the null return
        // without notifying anyone.
        id = db.insert(tableName, null, values);
        if (id > 0) {
            newUri = ContentUris.withAppendedId(CONTENT_URI, id);
            getContext().getContentResolver().notifyChange(uri, null);
            Log.d(TAG, "INSERTED");
        }else{
            Log.d(TAG, "NOT INSERTED");
        }
        return newUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String groupBy = null;
        // Every matched case sets the table again and the default throws, so this starting value
        // never reaches setTables.
        String tableName = TABLE_FAVORITE;
        switch (sUriMatcher.match(uri)) {
            case ALL_FAVORITE:
                tableName = TABLE_FAVORITE;
                // Grouping on track_id returns one row per track even when the same track is saved
                // under several types.
                groupBy = TRACK_ID;
                break;
            case SINGLE_FAVORITE:
                tableName = TABLE_FAVORITE;
                // Declared inside the first numbered case and reassigned in the later ones, which
                // share the switch block's scope.
                String id = uri.getLastPathSegment();
                // Here a numbered URI selects by _id, while delete and update select favorites by
                // track_id. A URI that reads a row may therefore touch different rows when passed
                // to delete or update.
                queryBuilder.appendWhere(_ID + "=" + id);
                break;
            case ALL_PLAYLIST:
                tableName = TABLE_PLAYLIST;
                break;
            case SINGLE_PLAYLIST:
                tableName = TABLE_PLAYLIST;
                id = uri.getLastPathSegment();
                queryBuilder.appendWhere(_ID + "=" + id);
                break;
            case ALL_SEARCH:
                tableName = TABLE_SEARCH;
                break;
            case SINGLE_SEARCH:
                tableName = TABLE_SEARCH;
                id = uri.getLastPathSegment();
                queryBuilder.appendWhere(_ID + "=" + id);
                break;
            case ALL_BOOKMARK:
                tableName = TABLE_BOOKMARK;
                break;
            case SINGLE_BOOKMARK:
                tableName = TABLE_BOOKMARK;
                id = uri.getLastPathSegment();
                queryBuilder.appendWhere(_ID + "=" + id);
                break;
            case ALL_SCANNING:
                tableName = TABLE_SCANNING_BOOKS;
                break;
            case SINGLE_SCANNING:
                tableName = TABLE_SCANNING_BOOKS;
                id = uri.getLastPathSegment();
                queryBuilder.appendWhere(_ID + "=" + id);
                break;
            case ALL_WEB_SEARCH:
                tableName = TABLE_WEB_SEARCH;
                break;
            case SINGLE_WEB_SEARCH:
                tableName = TABLE_WEB_SEARCH;
                id = uri.getLastPathSegment();
                queryBuilder.appendWhere(_ID + "=" + id);
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri: " + uri);
        }
        // The table is set after the switch because only then is it known which case ran.
        queryBuilder.setTables(tableName);
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        // No HAVING clause is passed, and groupBy stays null except for the whole favorites table.
        Cursor cursor = queryBuilder.query(
                db, projection,
                selection, selectionArgs,
                groupBy, null, sortOrder);
        // Registers the request URI so that a later notifyChange from insert, update or delete on
        // that URI tells this cursor its data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;
        // Search URIs have no case here, so table_search and table_search/# reach the default and
        // throw.
        switch (sUriMatcher.match(uri)) {
            case ALL_FAVORITE:
                table = TABLE_FAVORITE;
                break;
            case SINGLE_FAVORITE:
                table = TABLE_FAVORITE;
                // As in delete, a numbered favorite URI is matched on track_id, so every row with
                // that track is changed whatever its type.
                String key = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = TRACK_ID + " = "
                            + key;
                } else {
                    selection += " AND " + TRACK_ID + " = "
                            + key;
                }
                break;
            case ALL_PLAYLIST:
                table = TABLE_PLAYLIST;
                break;
            case SINGLE_PLAYLIST:
                table = TABLE_PLAYLIST;
                // key is declared in the favorite case and reused here through the shared switch
                // scope.
                key = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = _ID + " = "
                            + key;
                } else {
                    selection += " AND " + _ID + " = "
                            + key;
                }
                break;
            case ALL_BOOKMARK:
                table = TABLE_BOOKMARK;
                break;
            case SINGLE_BOOKMARK:
                table = TABLE_BOOKMARK;
                key = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = _ID + " = "
                            + key;
                } else {
                    selection += " AND " + _ID + " = "
                            + key;
                }
                break;
            case ALL_SCANNING:
                table = TABLE_SCANNING_BOOKS;
                break;
            case SINGLE_SCANNING:
                table = TABLE_SCANNING_BOOKS;
                key = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = _ID + " = "
                            + key;
                } else {
                    selection += " AND " + _ID + " = "
                            + key;
                }
                break;
            case ALL_WEB_SEARCH:
                table = TABLE_WEB_SEARCH;
                break;
            case SINGLE_WEB_SEARCH:
                table = TABLE_WEB_SEARCH;
                key = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = _ID + " = "
                            + key;
                } else {
                    selection += " AND " + _ID + " = "
                            + key;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // Returns the count of changed rows; a whole-table URI with no selection changes every row
        // in the table.
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        final int cnt = db.update(table, values, selection, selectionArgs);
        // Notifies the request URI whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    /**
     * Opens the database file named below and builds the schema on first use; the table names and
     * _ID come from the outer class.
     */
    private static class AppDB extends SQLiteOpenHelper{
        public static final String DATABASE_NAME = "my_media_files_pro";
        /**
         * Raising this number makes the helper call onUpgrade on the next open of an existing
         * database.
         */
        public static final int DATABASE_VERSION = 3;

        public AppDB(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each statement uses CREATE TABLE IF NOT EXISTS, so running them again over an
            // existing database leaves present tables and their rows as they are.
            final String BOOKMARK = "CREATE TABLE IF NOT EXISTS " + TABLE_BOOKMARK + " ( "
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id INTEGER VARCHAR, "
                    + "name VARCHAR, "
                    + "desc VARCHAR, "
                    + "other VARCHAR, "
                    + "type name );";

            // UNIQUE on title makes an insert of a title already stored fail, and insert then
            // returns null.
            final String SEARCH = "CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH + " ( "
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "title VARCHAR UNIQUE);";

            final String PLAYLIST = "CREATE TABLE IF NOT EXISTS " + TABLE_PLAYLIST + " ( "
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "playlist_name VARCHAR UNIQUE);";

            // date_added is filled by SQLite when a row omits it, and the pair (track_id, type)
            // may occur only once.
            final String FAVORITE = "CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITE + " ( "
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "playlist_name VARCHAR, "
                    + "other VARCHAR, "
                    + "type VARCHAR, "
                    + "track_id VARCHAR, "
                    + "date_added DATETIME DEFAULT CURRENT_TIMESTAMP,"
                    + "UNIQUE (track_id,type));";
            // UNIQUE on data lets each scanned entry be stored only once, so a second insert of
            // the same data fails.
            final String SCANNING_LIST = "CREATE TABLE IF NOT EXISTS " + TABLE_SCANNING_BOOKS + " ( "
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id VARCHAR,"
                    + "data VARCHAR UNIQUE,"
                    + "mime VARCHAR,"
                    + "title VARCHAR);";
            // Only _id is constrained here, so the same query can be stored many times.
            final String WEB_SEARCH = "CREATE TABLE IF NOT EXISTS " + TABLE_WEB_SEARCH + " ( "
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "query VARCHAR,"
                    + "type VARCHAR,"
                    + "is_phrase INTEGER,"
                    + "is_define INTEGER,"
                    + "is_weather INTEGER,"
                    + "time INTEGER,"
                    + "filetype VARCHAR,"
                    + "site VARCHAR,"
                    + "exclude VARCHAR,"
                    + "other VARCHAR);";
            // Run in this order on one connection; the tables do not refer to one another, so the
            // order does not matter.
            db.execSQL(BOOKMARK);
            db.execSQL(SEARCH);
            db.execSQL(PLAYLIST);
            db.execSQL(FAVORITE);
            db.execSQL(SCANNING_LIST);
            db.execSQL(WEB_SEARCH);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "on upgrade table");
            // Reruns the create statements, which only add tables that are missing; columns of
            // tables that already exist are not changed.
            onCreate(db);
        }
    }
}
