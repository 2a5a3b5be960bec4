/*
 * Tests the multi-select menu on the folders page, using PageHarness helpers for opening,
 * selecting, dialogs and waiting. setUp fills external storage with Docs/alpha.txt, Docs/beta.txt
 * and Docs/gamma.pdf plus an empty Dest folder. It also registers one activity that accepts
 * ACTION_SEND and ACTION_SEND_MULTIPLE for any type, so the share actions have somewhere to go.
 * Most tests open Docs, select rows by title through selectInDocs and press a menu item. They then
 * wait for the file system, the media rows or the list to change, since the actions finish off the
 * main thread.
 */
package com.telrilio.mymediapro.base;

import static com.telrilio.mymediapro.PageHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.folders.BaseFolders;
import com.telrilio.mymediapro.folders.FoldersFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipFile;

/**
 * The multi-select menu on an opened documents folder and on the folder list: delete, share (one
 * type, or a zip for mixed types), move and copy to a folder, and a zip archive.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest {
    /**
     * The media provider's file table, queried to check that deleted files lose their media rows.
     */
    private static final Uri FILES = Uri.parse("content://media/external/file");
    /**
     * Absolute paths returned by file(), compared with File.exists() and the _data column.
     */
    private String alpha, beta, gamma;
    private File root;

    @After
    public void tearDown() {
        // Runs the harness cleanup after each test so state does not carry into the next one.
        done();
    }

    @Before
    public void setUp() throws Exception {
        registerMedia();
        root = Environment.getExternalStorageDirectory();
        alpha = file("Docs/alpha.txt");
        beta = file("Docs/beta.txt");
        gamma = file("Docs/gamma.pdf");
        new File(root, "Dest").mkdirs();
        // an app that takes shares
        ComponentName share = new ComponentName("org.share", "org.share.Send");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The component has to be known to the package manager before an intent filter can be
        // attached to it.
        pm.addActivityIfNotPresent(share);
        IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
        f.addAction(Intent.ACTION_SEND_MULTIPLE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType("*/*");
        pm.addIntentFilterForActivity(share, f);
    }

    /** The Docs folder opened, with the rows titled {@code titles} selected. */
    private static MainActivity selectInDocs(String... titles) {
        // With the PageHarness arguments used here, the storage root shows only the Docs folder at
        // first, hence the wait for one row.
        MainActivity a = open(4, "SPINNER_POSITION_FOLDERS", 3);
        waitFor(() -> assertEquals(1, rows(a)));
        click(a, "Docs");
        waitFor(() -> assertTrue(content(a) instanceof FoldersFile));
        // Docs holds three files, so three rows are expected once its listing has loaded.
        waitFor(() -> assertEquals(3, rows(a)));
        int[] positions = new int[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Titles are resolved to list positions after loading, because row order depends on
            // how the folder is sorted.
            positions[i] = position(a, titles[i]);
        }
        select(a, positions);
        // The delete item is only present once multi-select mode is on, so this checks that the
        // selection took.
        assertNotNull(a.findViewById(R.id.menuDelete));
        return a;
    }

    /** Picks {@code sub} (or stays at the storage root) in the directory chooser and confirms. */
    private static void choose(String sub) {
        if (sub != null) {
            ListView list = (ListView) shadowOf(dialog()).getView();
            // Scans the chooser list for an entry equal to sub and clicks it. A null sub skips the
            // scan, so confirm accepts the directory the chooser starts in.
            for (int i = 0; i < list.getCount(); i++) {
                if (sub.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, 0);
                }
            }
        }
        confirm();
    }

    @Test
    public void deleteRemovesTheSelectedFilesAndTheirMediaRows() {
        MainActivity a = selectInDocs("alpha", "beta");
        a.findViewById(R.id.menuDelete).performClick();
        // The confirmation message must contain the count of selected files, 2, with a space on
        // each side.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(" 2 "));
        confirm();
        waitFor(() -> assertFalse(new File(alpha).exists()));
        waitFor(() -> assertFalse(new File(beta).exists()));
        // Deleting must also remove both files' rows from the media file table, not only the
        // files.
        assertEquals(0, count(FILES, "_data IN (?,?)", alpha, beta));
        // gamma.pdf was not selected, so it must survive.
        assertTrue(new File(gamma).exists());
        // the opened folder reloads its list
        waitFor(() -> assertEquals(1, rows(a)));
    }

    @Test
    public void shareOfOneTypeSendsTheFiles() {
        MainActivity a = selectInDocs("alpha", "beta");
        a.findViewById(R.id.menuShare).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // alpha.txt and beta.txt are both text, so one shared type is expected and the files go
        // out without a zip.
        assertEquals("text/plain", sent.getType());
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Entries are file: URIs built from the absolute paths.
        assertTrue(uris.contains(Uri.fromFile(new File(alpha))));
    }

    @Test
    public void shareOfMixedTypesSharesOneZip() {
        MainActivity a = selectInDocs("alpha", "gamma");
        a.findViewById(R.id.menuShare).performClick();
        // A .txt and a .pdf have different types, so a dialog offering a zip archive is shown
        // first.
        assertEquals(a.getString(R.string.share_zip_archive), shadowOf(dialog()).getTitle().toString());
        confirm();
        // The zip is built in the background, so the test waits until a share activity has been
        // started.
        waitFor(() -> assertNotNull(shadowOf(a).peekNextStartedActivity()));
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The single stream URI must point at a file whose path contains "Share Zip/share_".
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().contains("Share Zip/share_"));
    }

    @Test
    public void moveToFolderMovesTheSelectedFile() {
        MainActivity a = selectInDocs("alpha");
        a.findViewById(R.id.menuMoveToFolder).performClick();
        choose("Dest");
        waitFor(() -> assertTrue(new File(root, "Dest/alpha.txt").exists()));
        // A move must leave nothing at the source path.
        assertFalse(new File(alpha).exists());
    }

    @Test
    public void copyToFolderCopiesTheSelectedFile() {
        MainActivity a = selectInDocs("alpha");
        a.findViewById(R.id.menuCopyToFolder).performClick();
        choose("Dest");
        waitFor(() -> assertTrue(new File(root, "Dest/alpha.txt").exists()));
        // A copy keeps the source file.
        assertTrue(new File(alpha).exists());
    }

    @Test
    public void createZipArchivesTheSelectedFilesUnderTheGivenName() throws Exception {
        MainActivity a = selectInDocs("alpha", "gamma");
        a.findViewById(R.id.menuCreateArchive).performClick();
        // Stays at the storage root, so the archive is expected at root/pack.zip.
        choose(null);
        ((EditText) dialog().findViewById(R.id.name)).setText("pack");
        confirm();
        File zip = new File(root, "pack.zip");
        waitFor(() -> assertTrue(zip.exists()));
        // Retries until the zip can be opened and holds both selected files. An IOException from a
        // half-written file becomes an AssertionError, so waitFor can retry it.
        waitFor(() -> {
            try (ZipFile z = new ZipFile(zip)) {
                assertEquals(2, z.size());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void selectingAFolderActsOnItsFiles() throws Exception {
        // Adds a second folder, so the root list shows Docs and Other.
        String other = file("Other/delta.txt");
        MainActivity a = open(4, "SPINNER_POSITION_FOLDERS", 3);
        waitFor(() -> assertEquals(2, rows(a)));
        // Selects the Other folder row itself; delete is expected to act on the file inside it.
        select(a, position(a, "Other"));
        a.findViewById(R.id.menuDelete).performClick();
        confirm();
        waitFor(() -> assertFalse(new File(other).exists()));
        assertTrue(new File(alpha).exists());
        // Only Docs is left at the root after Other is removed.
        waitFor(() -> assertEquals(1, rows(a)));
    }
}
