/*
 * Drives the music page under Robolectric. setUp writes six small files to external storage,
 * registers tag metadata for each with the metadata retriever shadow, and only then registers the
 * media provider. The helpers open MainActivity on a chosen spinner type through its saved
 * preferences, or open NewWindowActivity on an artist, album or genre page built from a bare
 * Track. Every open blocks in loaded until the list's CursorAdapter holds a cursor, because the
 * lists load asynchronously. The tests then read rows through that cursor, click rows and buttons,
 * and check the services and activities started, the dialogs, the player engine's playlist and the
 * bookmark table.
 */
package com.telrilio.mymediapro.music;

import static com.telrilio.mymediapro.PageHarness.content;
import static com.telrilio.mymediapro.PageHarness.grid;
import static com.telrilio.mymediapro.PageHarness.idle;
import static com.telrilio.mymediapro.PageHarness.row;
import static com.telrilio.mymediapro.PageHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.base.NewWindowActivity;
import com.telrilio.mymediapro.bookmarks.BookmarksMusic;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.favorite.FavoriteMusic;
import com.telrilio.mymediapro.loader.SqlLoader;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.submenu.MenuMusicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The music page: song lists of each type, artists/albums/genres and their new-window pages, and
 * music bookmarks, over songs put on storage and indexed by the media library stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMusicTest {

    @Before
    public void setUp() throws IOException {
        // The six files give four music songs (Alpha, Beta, Gamma, Memo), one ringtone and one
        // alarm. The counts the tests expect come from this set: 4 songs, 3 artists, 3 albums and
        // 2 genres.
        song("Music/a.mp3", "Alpha", "Ann", "First", "200000", "Rock");
        song("Music/b.mp3", "Beta", "Bob", "Second", "100000", "Jazz");
        song("Music/c.mp3", "Gamma", "Ann", "First", "300000", "Rock");
        song("Ringtones/r.mp3", "Ring", "Ann", "Tones", "5000", null);
        song("Alarms/w.mp3", "Wake", "Ann", "Tones", "5000", null);
        // Memo is the only file with no artist or album tags, so it is the row the artist list
        // shows as unknown.
        song("Recorder/m.mp3", "Memo", null, null, "9000", null);
        // registered once the tags are in place: MyApp's genre thread may query it at once
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Writes the path's own bytes so each file is non-empty and its content is distinct. Title and
     * duration are always tagged; artist and album are tagged together only when artist is
     * non-null; genre is tagged only when it is non-null. ms is a duration in milliseconds, as
     * METADATA_KEY_DURATION expects.
     */
    private static void song(String path, String title, String artist, String album, String ms, String genre)
            throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        // The return value of mkdirs is ignored, so a folder that already exists (Music is used
        // three times) is fine.
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(path.getBytes());
        }
        String p = f.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
        if (artist != null) {
            ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        }
        if (genre != null) {
            ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
        }
    }

    /** MainActivity opening the music page on spinner type {@code type}. */
    private static MainActivity openMusic(int type) {
        // Both values must be stored before the activity is built so that setup() opens straight
        // onto the music page at that spinner position. commit writes synchronously, unlike apply.
        // The tests use 0 for songs, 1 artists, 2 albums, 3 genres, 4 ringtones, 5 alarms, 6
        // recordings, 7 favourites and 8 bookmarks.
        RuntimeEnvironment.getApplication().getSharedPreferences("base.MainActivity", Context.MODE_PRIVATE).edit()
                .putInt("SELECTED_PAGE", 0).putInt("SPINNER_POSITION_TYPE_MUSIC_INT", type).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        loaded(a);
        return a;
    }

    private static String title(Activity a, int position) {
        // The adapter item is its cursor already moved to position, so this works only on lists
        // whose cursor has a title column.
        Cursor c = (Cursor) grid(a).getAdapter().getItem(position);
        return c.getString(c.getColumnIndex("title"));
    }

    private static NewWindowActivity openWindow(Constant.Pages page, String id, String name) {
        // The Track carries only an id and a name, which is all the page needs in order to query
        // its songs.
        Track t = new Track();
        t.setId(id);
        t.setName(name);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NewWindowActivity.class)
                .putExtra("EXTRA_PAGE", page).putExtra("EXTRA_TRACK", (android.os.Parcelable) t);
        NewWindowActivity a = Robolectric.buildActivity(NewWindowActivity.class, i).setup().get();
        loaded(a);
        return a;
    }

    /** The media library's id of the artist or album {@code name}. */
    private static String idOf(android.net.Uri uri, String column, String name) {
        // Matches by exact name and takes the first row. If there is no match, moveToFirst returns
        // false and getString fails.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, column + " = ?",
                new String[]{name}, null);
        c.moveToFirst();
        String id = c.getString(c.getColumnIndex("_id"));
        c.close();
        return id;
    }

    /** Waits for the list in R.id.conteiner to get its first cursor. */
    private static void loaded(Activity a) {
        // The cast means the list's adapter must be a CursorAdapter; a null cursor means the first
        // load has not finished yet.
        waitFor(() -> assertNotNull(((CursorAdapter) grid(a).getAdapter()).getCursor()));
    }

    // ---- jobs ----

    @Test
    public void songsListAndClickPlaysFromThatSong() {
        MainActivity a = openMusic(0);
        assertEquals(SongsMedia.class, content(a).getClass());
        assertTrue(grid(a) instanceof ListView);
        // is_music only: ringtones and alarms stay out; sorted by title (sort 0)
        assertEquals(4, grid(a).getAdapter().getCount());
        assertEquals("Alpha", title(a, 0));

        // Under title order the rows are Alpha, Beta, Gamma, Memo, so position 2 is Gamma.
        grid(a).performItemClick(row(a, 2), 2, 0);
        Intent service;
        do { // MainActivity has started SetupService before
            // Other services started earlier are skipped until the player service turns up.
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(MyPlayerService.class.getName()));
        assertEquals("com.telrilio.mymediapro.player.play", service.getAction());
        // The clicked song becomes track 0, while all four songs stay in the playlist.
        Track first = MyApp.getInstance().getPlayerEngine().getPlaylist().getTrack(0);
        assertEquals("Gamma", first.getName());
        // The duration tag of 300000 ms reaches the Track as "300", in seconds.
        assertEquals("300", first.getDuration());
        assertEquals(4, MyApp.getInstance().getPlayerEngine().getPlaylist().size());
    }

    @Test
    public void sortDialogReordersSongs() {
        MainActivity a = openMusic(0);
        Fragment songs = content(a);
        a.findViewById(R.id.sortButton).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = (ListView) d.findViewById(R.id.grid);
        // The sort dialog offers ten orders.
        assertEquals(10, list.getAdapter().getCount());
        // the order in use only closes the dialog
        list.performItemClick(null, 0, 0);
        idle();
        assertFalse(d.isShowing());
        // The same fragment instance is still shown, so choosing the current order did not rebuild
        // the page.
        assertTrue(songs == content(a));

        a.findViewById(R.id.sortButton).performClick();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        list = (ListView) d.findViewById(R.id.grid);
        list.performItemClick(null, 5, 0); // duration, longest first
        loaded(a);
        // The chosen position is stored in the static MySettings.sortPositionMusic.
        assertEquals(5, MySettings.sortPositionMusic);
        assertFalse(d.isShowing());
        // By duration the order is Gamma 300000, Alpha 200000, Beta 100000, Memo 9000, so Gamma
        // comes first and Memo is at index 3.
        assertEquals("Gamma", title(a, 0));
        assertEquals("Memo", title(a, 3));
    }

    @Test
    public void filterNarrowsSongsByTitle() {
        MainActivity a = openMusic(0);
        ((android.widget.EditText) a.findViewById(R.id.filterEdit)).setText("mm");
        waitFor(() -> assertEquals(1, grid(a).getAdapter().getCount()));
        assertEquals("Gamma", title(a, 0));
    }

    @Test
    public void longClickStartsMultiSelectAndMenuButtonOpensRowMenu() {
        MainActivity a = openMusic(0);
        View row = row(a, 0);
        // The listener is called directly with row 0's view, so the test does not depend on touch
        // handling.
        grid(a).getOnItemLongClickListener().onItemLongClick(grid(a), row, 0, 0);
        // the multi-select submenu is shown
        assertNotNull(a.findViewById(R.id.menuDelete));
        assertTrue(((SongsMedia) content(a)).getAdapter().isSelectedMode());
        // in select mode a click selects instead of playing
        grid(a).performItemClick(row, 0, 0);
        // The click that would otherwise play the song added one id to the selection.
        assertEquals(1, ((SongsMedia) content(a)).getAdapter().getSelectedInfo().getmSelectedIds().size());

        row.findViewById(R.id.menuButton).performClick();
        Intent menu = shadowOf(a).getNextStartedActivity();
        assertEquals(MenuMusicActivity.class.getName(), menu.getComponent().getClassName());
        // The track is passed to MenuMusicActivity as a string extra, not a Parcelable one.
        assertNotNull(menu.getStringExtra("EXTRA_TRACK"));
    }

    @Test
    public void playingRowIsRedrawnOnUpdate() {
        MainActivity a = openMusic(0);
        // A one-element array lets the anonymous observer flip a flag that the test can read
        // afterwards.
        final boolean[] changed = {false};
        grid(a).getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        Cursor c = (Cursor) grid(a).getAdapter().getItem(1);
        // Row 1's _id is marked as the current track before the update broadcast is sent.
        MyApp.getInstance().setmCurrentTrackId(c.getString(c.getColumnIndex("_id")));
        a.sendBroadcast(new Intent("ACTION_UPDATE_PLAYING_ROW"));
        idle();
        assertTrue(changed[0]);
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.playImageView).getVisibility());
        // Only the row whose id matches the current track shows the play icon.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.playImageView).getVisibility());
    }

    @Test
    public void windowBackLeavesMultiSelectFirst() {
        // Album First holds Alpha and Gamma, so the page has a row 0 to long-click.
        String first = idOf(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "album", "First");
        NewWindowActivity w = openWindow(Constant.Pages.MEDIA_ALBUM, first, "First");
        grid(w).getOnItemLongClickListener().onItemLongClick(grid(w), row(w, 0), 0, 0);
        assertTrue(((SongsMedia) content(w)).getAdapter().isSelectedMode());
        w.onBackPressed();
        // The first back only leaves select mode and does not finish the window.
        assertFalse(w.isFinishing());
        assertFalse(((SongsMedia) content(w)).getAdapter().isSelectedMode());
        for (int i = 0; i < 3 && !w.isFinishing(); i++) { // the player bar may close before
            w.onBackPressed();
        }
        assertTrue(w.isFinishing());
    }

    @Test
    public void ringtonesAlarmsRecordingsAndFavourites() {
        // Type 4 lists only the ringtone, 5 only the alarm and 6 only the Recorder file.
        MainActivity ring = openMusic(4);
        assertEquals(1, grid(ring).getAdapter().getCount());
        assertEquals("Ring", title(ring, 0));
        assertEquals("Wake", title(openMusic(5), 0));
        MainActivity rec = openMusic(6);
        assertEquals(1, grid(rec).getAdapter().getCount());
        assertEquals("Memo", title(rec, 0));
        assertEquals(FavoriteMusic.class, content(openMusic(7)).getClass());
    }

    @Test
    public void gridLayoutSetting() {
        // This is set before the activity is built because the layout is chosen when the list is
        // created.
        MySettings.layoutMusic = 2;
        MainActivity a = openMusic(0);
        assertTrue(grid(a) instanceof GridView);
        // Layout 2 gives a three-column GridView whose rows carry the extra desc2 field.
        assertEquals(3, ((GridView) grid(a)).getNumColumns());
        assertNotNull(row(a, 0).findViewById(R.id.desc2));
    }

    @Test
    public void artistsListOpensArtistPage() {
        // the genre map loads on a thread of MyApp: a new empty map is returned until it is set
        waitFor(() -> assertTrue(MyApp.getInstance().getGenreMap() == MyApp.getInstance().getGenreMap()));
        // the load may have run before the media library was registered: fill the map from it
        MyApp.getInstance().getGenreMap().putAll(SqlLoader.getGenresMap(RuntimeEnvironment.getApplication()));
        MainActivity a = openMusic(1);
        assertEquals(GroupsMedia.class, content(a).getClass());
        ListAdapter adapter = grid(a).getAdapter();
        // one row per artist of the music files: <unknown> (Memo), Ann, Bob
        assertEquals(3, adapter.getCount());
        // With unknown first, Ann sits at position 1.
        View ann = row(a, 1);
        assertEquals("Ann", ((android.widget.TextView) ann.findViewById(R.id.title)).getText().toString());
        // The genre shown is Rock, the genre of both of Ann's music songs (Alpha and Gamma).
        assertEquals("Rock", ((android.widget.TextView) ann.findViewById(R.id.desc)).getText().toString());
        grid(a).performItemClick(ann, 1, 0);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(NewWindowActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(Constant.Pages.MEDIA_ARTIST, page.getSerializableExtra("EXTRA_PAGE"));
        assertEquals("Ann", ((Track) page.getParcelableExtra("EXTRA_TRACK")).getName());
    }

    @Test
    public void albumsListOneRowPerMusicAlbumAndOpensAlbumPage() {
        MainActivity a = openMusic(2);
        // First, Recorder, Second: the Tones album holds no music
        assertEquals(3, grid(a).getAdapter().getCount());
        View second = row(a, 2);
        // Reads the album row's number field.
        assertEquals("3", ((android.widget.TextView) second.findViewById(R.id.number)).getText().toString());
        grid(a).performItemClick(second, 2, 0);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Constant.Pages.MEDIA_ALBUM, page.getSerializableExtra("EXTRA_PAGE"));
        Track album = page.getParcelableExtra("EXTRA_TRACK");
        assertEquals("Second", album.getName());
        // The window is opened from the id and name the click put in the intent; album Second
        // holds only Beta.
        NewWindowActivity w = openWindow(Constant.Pages.MEDIA_ALBUM, album.getId(), album.getName());
        assertEquals(1, grid(w).getAdapter().getCount());
        assertEquals("Beta", title(w, 0));
    }

    @Test
    public void artistPageListsItsSongsAndBookmarksOnce() {
        String annId = idOf(android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "artist", "Ann");
        NewWindowActivity a = openWindow(Constant.Pages.MEDIA_ARTIST, annId, "Ann");
        // Ann's music only: Alpha and Gamma, not her ringtone and alarm
        assertEquals(2, grid(a).getAdapter().getCount());
        assertEquals("Ann", ((android.widget.TextView) a.findViewById(R.id.logo)).getText().toString());

        View bookmark = a.findViewById(R.id.bookmarkButton);
        // The bookmark button is shown only while the page is not yet bookmarked.
        assertEquals(View.VISIBLE, bookmark.getVisibility());
        bookmark.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, bookmark.getVisibility());
        waitFor(() -> {
            // The type column holds the page enum's name as text. Exactly one row is expected, so
            // confirming does not add a duplicate.
            Cursor b = RuntimeEnvironment.getApplication().getContentResolver().query(MyProvider.BOOKMARK_URI, null,
                    "type = ? AND name = ?", new String[]{"MEDIA_ARTIST", "Ann"}, null);
            assertEquals(1, b.getCount());
            b.close();
        });
        // opened again, the page is already bookmarked
        assertEquals(View.GONE, openWindow(Constant.Pages.MEDIA_ARTIST, annId, "Ann")
                .findViewById(R.id.bookmarkButton).getVisibility());
    }

    @Test
    public void genrePageListsTheGenresSongs() {
        MainActivity a = openMusic(3);
        // The two genres are Jazz and Rock; row 1 is Rock, with the genre id in column 0 and the
        // name in column 1.
        assertEquals(2, grid(a).getAdapter().getCount());
        Cursor g = (Cursor) grid(a).getAdapter().getItem(1);
        assertEquals("Rock", g.getString(1));
        NewWindowActivity w = openWindow(Constant.Pages.MEDIA_GENRE, g.getString(0), "Rock");
        // Genre Rock holds Alpha and Gamma, listed by title.
        assertEquals(2, grid(w).getAdapter().getCount());
        assertEquals("Alpha", title(w, 0));
    }

    @Test
    public void bookmarksListOpensAndRemoves() {
        // Two bookmarks share the id and name but differ in type; only the MEDIA_ALBUM one belongs
        // on the music bookmark list, hence the count of 1.
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("id", "7");
        v.put("name", "First");
        v.put("type", "MEDIA_ALBUM");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MyProvider.BOOKMARK_URI, v);
        v.put("type", "FOLDER_MUSIC");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MyProvider.BOOKMARK_URI, v);

        MainActivity a = openMusic(8);
        assertEquals(BookmarksMusic.class, content(a).getClass());
        View entry = ((Spinner) a.findViewById(R.id.spinnerType)).getSelectedView();
        // The selected spinner entry for bookmarks shows an icon.
        assertNotNull(((ImageView) entry.findViewById(R.id.image)).getDrawable());
        assertEquals(1, grid(a).getAdapter().getCount());
        View row = row(a, 0);
        grid(a).performItemClick(row, 0, 0);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Constant.Pages.MEDIA_ALBUM, page.getSerializableExtra("EXTRA_PAGE"));
        // The stored id "7" is passed on as it is; it does not have to match a real album for the
        // page to be started.
        assertEquals("7", ((Track) page.getParcelableExtra("EXTRA_TRACK")).getId());

        row.findViewById(R.id.menuButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removal goes through the provider, so the test waits until the list reloads empty.
        waitFor(() -> assertEquals(0, grid(a).getAdapter().getCount()));
    }
}
