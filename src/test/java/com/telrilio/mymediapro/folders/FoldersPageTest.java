/*
 * Exercises the folders page of MainActivity with three songs written in setUp, two in Music/rock
 * and one in Music/jazz, so the folder list holds two rows. Tests open the list, go into rock
 * through openRock, and check the header views, bookmarks, filter and sort after each reload,
 * reading bookmark rows back from MyProvider. The last test registers KeptCursors under the media
 * authority and runs FoldersLoader directly on the test thread to see whether the cursor it used
 * ends up closed.
 */
package com.telrilio.mymediapro.folders;

import static com.telrilio.mymediapro.PageHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.AsyncTaskLoader;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.bookmarks.BookmarksFolder;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.model.MediaType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Folders page: folders of a type, an opened folder with its header, bookmarks of folders, the
 * folder sort and the text filter, over songs put on storage and indexed by the media stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldersPageTest {
    /**
     * Paths of the two rock songs, used for the bookmark row that lists their media ids.
     */
    private String alpha, beta;

    @After
    public void tearDown() {
        done();
    }

    @Before
    public void setUp() throws Exception {
        registerMedia();
        alpha = file("Music/rock/alpha.mp3");
        beta = file("Music/rock/beta.mp3");
        // The jazz folder has a single song, so it differs from rock both in name and in item
        // count for the filter and sort tests.
        file("Music/jazz/alpha2.mp3");
    }

    private static int visibility(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Opens the folder list and waits for rock and jazz, then clicks rock and waits until its two
     * songs show in FoldersMusic.
     */
    private static MainActivity openRock() {
        MainActivity a = open(4, "SPINNER_POSITION_FOLDERS", 0);
        waitFor(() -> assertEquals(2, rows(a)));
        click(a, "rock");
        waitFor(() -> assertTrue(content(a) instanceof FoldersMusic));
        waitFor(() -> assertEquals(2, rows(a)));
        return a;
    }

    @Test
    public void foldersOfATypeOpenWithTheirNameAndBackReturns() {
        MainActivity a = openRock();
        assertEquals("rock", ((TextView) a.findViewById(R.id.logo)).getText().toString());
        assertEquals(View.GONE, visibility(a, R.id.spinnerType));
        // An opened folder hides the type spinner and the filter button and shows the folder name
        // in the logo view.
        assertEquals(View.GONE, visibility(a, R.id.filterButton));

        // Back: the platform's Activity.onBackPressed pops the back stack (Robolectric's finishes)
        a.getFragmentManager().popBackStackImmediate();
        waitFor(() -> assertTrue(content(a) instanceof BaseFolders));
        assertEquals(View.VISIBLE, visibility(a, R.id.spinnerType));
        assertEquals(View.GONE, visibility(a, R.id.logo));
    }

    @Test
    public void bookmarkButtonSavesTheOpenedFolder() {
        MainActivity a = openRock();
        assertEquals(View.VISIBLE, visibility(a, R.id.bookmarkButton));
        a.findViewById(R.id.bookmarkButton).performClick();
        confirm();
        // Once the folder is saved the button is hidden; the bookmark row is checked through
        // waitFor because it may be written after the click returns.
        assertEquals(View.GONE, visibility(a, R.id.bookmarkButton));
        waitFor(() -> assertEquals(1, count(MyProvider.BOOKMARK_URI, "type = ? AND name = ?", "FOLDER_MUSIC", "rock")));
    }

    @Test
    public void bookmarksEntryListsSavedFoldersOpensAndRemovesThem() {
        String dir = new java.io.File(alpha).getParent();
        // The bookmark stores the folder path as id and the comma-joined media ids of its songs in
        // other; opening it lists the two songs.
        insert(MyProvider.BOOKMARK_URI, "id", dir, "name", "rock", "type", "FOLDER_MUSIC",
                "other", mediaId(alpha) + "," + mediaId(beta));
        MainActivity a = open(4, "SPINNER_POSITION_FOLDERS", 5);
        waitFor(() -> assertEquals(1, rows(a)));
        assertTrue(content(a) instanceof BookmarksFolder);

        click(a, "rock");
        waitFor(() -> assertTrue(content(a) instanceof FoldersMusic));
        waitFor(() -> assertEquals(2, rows(a)));
        assertEquals("rock", ((TextView) a.findViewById(R.id.logo)).getText().toString());
        // A folder opened from a bookmark is already saved, so the bookmark button stays hidden.
        assertEquals(View.GONE, visibility(a, R.id.bookmarkButton));

        a.getFragmentManager().popBackStackImmediate();
        waitFor(() -> assertTrue(content(a) instanceof BookmarksFolder));
        row(a, 0).findViewById(R.id.menuButton).performClick();
        // The confirm message ends with the folder path, not its name, followed by a space and a
        // question mark.
        assertTrue(shadowMessage().endsWith(dir + " ?"));
        confirm();
        waitFor(() -> assertEquals(0, rows(a)));
        assertEquals(0, count(MyProvider.BOOKMARK_URI, null));
    }

    private static String shadowMessage() {
        return org.robolectric.Shadows.shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void filterNarrowsFolders() {
        MainActivity a = open(4, "SPINNER_POSITION_FOLDERS", 0);
        waitFor(() -> assertEquals(2, rows(a)));
        EditText filter = (EditText) a.findViewById(R.id.filterEdit);
        filter.setText("jaz");
        waitFor(() -> assertEquals(1, rows(a)));
        filter.setText("");
        waitFor(() -> assertEquals(2, rows(a)));
    }

    @Test
    public void sortByItemCountReordersFolders() {
        MainActivity a = open(4, "SPINNER_POSITION_FOLDERS", 0);
        waitFor(() -> assertEquals(2, rows(a)));
        a.findViewById(R.id.sortButton).performClick();
        ListView list = (ListView) dialog().findViewById(R.id.grid);
        // Eight sort orders are offered; order 5 puts rock, with two songs, before jazz, with one.
        assertEquals(8, list.getAdapter().getCount());
        list.performItemClick(null, 5, 0);
        assertEquals(5, MySettings.sortPositionFolder);
        waitFor(() -> assertEquals(0, position(a, "rock")));

        a.findViewById(R.id.sortButton).performClick();
        ((ListView) dialog().findViewById(R.id.grid)).performItemClick(null, 4, 0);
        waitFor(() -> assertEquals(0, position(a, "jazz")));
    }

    @Test
    public void aTypeWithoutFilesSaysNothingFound() {
        // Spinner position 1 selects a type with no files from setUp, so the page shows the
        // nothing-found toast.
        open(4, "SPINNER_POSITION_FOLDERS", 1);
        waitFor(() -> assertEquals(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.nothing_found),
                ShadowToast.getTextOfLatestToast()));
    }

    /** The media stand-in, keeping the last cursor it handed to each thread. */
    public static class KeptCursors extends MediaProvider {
        /**
         * A ThreadLocal ties each cursor to the thread that made the query, so the test thread
         * reads back exactly the cursor its own loadInBackground call got.
         */
        static final ThreadLocal<Cursor> last = new ThreadLocal<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            last.set(super.query(uri, projection, selection, args, sort));
            return last.get();
        }
    }

    @Test
    public void aFolderLoadClosesItsCursor() {
        // Registers KeptCursors for the media authority, so the loader's queries go through it.
        Robolectric.setupContentProvider(KeptCursors.class, "media");
        AsyncTaskLoader<?> loader = (AsyncTaskLoader<?>) FoldersLoader.init(RuntimeEnvironment.getApplication(), MediaType.MUSIC);
        // loadInBackground runs on the test thread here and returns two folders, rock and jazz.
        assertEquals(2, ((List<?>) loader.loadInBackground()).size());
        assertTrue(KeptCursors.last.get().isClosed());
    }
}
