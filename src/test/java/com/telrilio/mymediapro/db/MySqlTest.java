/*
 * Tests of MySql's static helpers for favourites, playlists, bookmarks and search history. A bare
 * Activity supplies the context, and results are checked either through the helpers' own return
 * values or by reading MyProvider's uris with the column helper. One test also registers
 * Robolectric's MediaProvider, so a real media-store row can back a favourite.
 */
package com.telrilio.mymediapro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.model.FolderModel;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favourites, playlists, bookmarks and search history as MySql stores them through MyProvider. */
@RunWith(RobolectricTestRunner.class)
public class MySqlTest {
    private Activity ctx;
    private ContentResolver cr;

    @Before
    public void setUp() {
        // Any Activity will do here; it only supplies a context and a content resolver.
        ctx = Robolectric.buildActivity(Activity.class).setup().get();
        cr = ctx.getContentResolver();
    }

    /**
     * Only id and type are set, because these tests key favourites on them.
     */
    private static Track track(String id, String type) {
        Track t = new Track();
        t.setId(id);
        t.setType(type);
        return t;
    }

    /** Values of one column, row by row, of the rows matching the selection. */
    private List<String> column(Uri uri, String col, String where, String... args) {
        List<String> out = new ArrayList<>();
        // With no arguments, the selection args are passed as null rather than as an empty array.
        try (Cursor c = cr.query(uri, null, where, args.length == 0 ? null : args, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndex(col)));
            }
        }
        return out;
    }

    @Test
    public void favouritesMoveBetweenPlaylistsAreRenamedAndRemoved() {
        assertTrue(MySql.createPlaylist(ctx, "Road"));
        assertTrue(MySql.createPlaylist(ctx, "Home"));
        Track song = track("5", MediaType.MUSIC.name());
        assertTrue(MySql.addToPlaylist(ctx, song, "Road"));
        // The same track and type cannot be a favourite in a second playlist.
        assertFalse("a track is a favourite once per type", MySql.addToPlaylist(ctx, song, "Home"));
        assertEquals("Road", MySql.isFavorite(ctx, "5").getName());

        assertTrue(MySql.moveToPlaylist(ctx, song, "Home"));
        assertEquals("Home", MySql.isFavorite(ctx, "5").getName());
        assertTrue(MySql.renameFavorite(ctx, song, "Home", "Morning"));
        // Renaming a favourite writes the new name into the favourite row's "other" column.
        assertEquals(Arrays.asList("Morning"), column(MyProvider.FAVORITE_URI, "other", "track_id = ?", "5"));
        // Fails because the track sits in Home, not in Road.
        assertFalse("no row in another playlist", MySql.renameFavorite(ctx, song, "Road", "x"));

        assertTrue(MySql.renamePlaylist(ctx, "Home", "Away"));
        // An empty new name is refused.
        assertFalse(MySql.renamePlaylist(ctx, "Away", ""));
        // Renaming the playlist carries the favourite with it.
        assertEquals("Away", MySql.isFavorite(ctx, "5").getName());
        assertTrue(MySql.removeFavorite(ctx, "5", "Away", MediaType.MUSIC.name()));
        assertNull(MySql.isFavorite(ctx, "5"));
        // A second removal finds no row and returns false.
        assertFalse(MySql.removeFavorite(ctx, "5", "Away", MediaType.MUSIC.name()));
    }

    @Test
    public void removingAPlaylistKeepsOrDropsItsItems() {
        MySql.createPlaylist(ctx, "Road");
        MySql.addToPlaylist(ctx, track("7", MediaType.VIDEO.name()), "Road");
        assertTrue(MySql.removePlaylistWithoutElements(ctx, "Road"));
        assertEquals(new ArrayList<String>(), column(MyProvider.PLAYLIST_URI, "playlist_name", null));
        // The favourite survives with an empty playlist name once its playlist is gone.
        assertEquals(Arrays.asList(""), column(MyProvider.FAVORITE_URI, "playlist_name", "track_id = ?", "7"));

        MySql.createPlaylist(ctx, "Gym");
        MySql.moveToPlaylistBatch(ctx, "7", MediaType.VIDEO.name(), "Gym");
        // This removal also deletes the items in the playlist, so the favourite is gone as well.
        assertTrue(MySql.removePlaylist(ctx, "Gym"));
        assertNull(MySql.isFavorite(ctx, "7"));
        assertFalse(MySql.removePlaylist(ctx, "Gym"));
    }

    @Test
    public void aFileAddedAsAnyTypeIsStoredUnderItsMediaType() throws Exception {
        // Registering MediaProvider under the "media" authority lets MediaStore uris be queried
        // during the test.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File mp3 = new File(Environment.getExternalStorageDirectory(), "a.mp3");
        try (FileOutputStream out = new FileOutputStream(mp3)) {
            out.write(1);
        }
        // The id is looked up by the file's path in the external files table.
        String id = column(MediaStore.Files.getContentUri("external"), "_id", "_data = ?", mp3.getPath()).get(0);
        // an id that is not a number is skipped; the others go in
        assertEquals(1, MySql.addToPlaylistBatch(ctx, Arrays.asList("x", id), "", MediaType.ALL_TYPES.name()));
        // Although the batch asked for any type, the stored type comes from the media store: MUSIC
        // for this mp3.
        assertEquals(MediaType.MUSIC.name(), MySql.isFavorite(ctx, id).getType());
    }

    @Test
    public void foldersAndArtistsAreBookmarkedAndRemoved() {
        FolderModel folder = new FolderModel();
        folder.setType(MediaType.MUSIC);
        folder.setData("/sdcard/Music");
        folder.setName("Music");
        folder.addId("3", "/sdcard/Music/a.mp3");
        assertFalse(MySql.checkIfBookmarkFolderExist(ctx, folder));
        assertTrue(MySql.addToBookmarkFolder(ctx, folder));
        assertTrue(MySql.checkIfBookmarkFolderExist(ctx, folder));
        // Folder bookmarks are stored under the type "FOLDER_MUSIC", with the folder's ids in
        // "other".
        assertEquals(Arrays.asList("3"), column(MyProvider.BOOKMARK_URI, "other", "type = ?", "FOLDER_MUSIC"));

        Track artist = new Track();
        artist.setId("9");
        artist.setName("Queen");
        assertTrue(MySql.addToBookmark(ctx, Constant.Pages.MEDIA_ARTIST, artist));
        assertTrue(MySql.checkIfBookmarkExist(ctx, Constant.Pages.MEDIA_ARTIST, artist));
        // Bookmarks are kept per page, so the same artist is not bookmarked under the album page.
        assertFalse(MySql.checkIfBookmarkExist(ctx, Constant.Pages.MEDIA_ALBUM, artist));

        // Removal goes by the page name and the artist's name, and for folders by type and path.
        assertTrue(MySql.removeFromBookmark(ctx, "MEDIA_ARTIST", "Queen"));
        assertTrue(MySql.removeFromBookmarkFolder(ctx, "FOLDER_MUSIC", "/sdcard/Music"));
        assertFalse(MySql.checkIfBookmarkFolderExist(ctx, folder));
        assertFalse(MySql.checkIfBookmarkExist(ctx, Constant.Pages.MEDIA_ARTIST, artist));
    }

    @Test
    public void aQueryIsKeptOnceInTheSearchHistory() throws Exception {
        MySql.saveSearchQuery(ctx, "cats");
        MySql.saveSearchQuery(ctx, "cats");
        MySql.saveSearchQuery(ctx, "dogs");
        List<String> history = column(MyProvider.SEARCH_URI, "title", null);
        // Polls every 20 ms, for at most 100 rounds, until both queries appear, since the rows may
        // be written after the calls return.
        for (int i = 0; i < 100 && history.size() < 2; i++) {
            Thread.sleep(20);
            history = column(MyProvider.SEARCH_URI, "title", null);
        }
        // An extra wait gives any late duplicate insert time to land before the final read.
        Thread.sleep(100);
        history = column(MyProvider.SEARCH_URI, "title", null);
        // Sorted because only the contents are asserted, not their order.
        java.util.Collections.sort(history);
        assertEquals(Arrays.asList("cats", "dogs"), history);
    }
}
