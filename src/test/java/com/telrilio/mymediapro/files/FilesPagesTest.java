/*
 * Checks the documents page of MainActivity under Robolectric over files that setUp writes to
 * external storage: five documents and a zip with one text entry. Sorted by name, the rows read
 * letter, manual, notes, pack, page, story. Tests click rows by index through the page helpers and
 * check which activity was started, which toast or dialog appeared, or how many rows the adapter
 * holds after the type spinner, the filter or the sort dialog changed the list. The last test
 * swaps in a folder page built from media ids queried from the provider and checks that a video
 * row and an image row open their own viewers.
 */
package com.telrilio.mymediapro.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Spinner;

import com.artifex.mupdflib.MuPDFActivity;
import com.telrilio.mymediapro.PageHarness;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.folders.FoldersAllTypes;
import com.telrilio.mymediapro.image.ImagePagerActivity;
import com.telrilio.mymediapro.player_video.VideoPlayerActivity;
import com.telrilio.mymediapro.reader.ViewerTextActivity;
import com.telrilio.mymediapro.reader.WebViewDocActivity;
import com.telrilio.mymediapro.reader.WebViewLocalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilesPagesTest {

    @After
    public void tearDown() {
        PageHarness.done();
    }

    @Before
    public void setUp() throws Exception {
        PageHarness.registerMediaLoadingAtOnce();
        for (String name : new String[]{"letter.doc", "manual.pdf", "notes.txt", "page.html", "story.rtf"}) {
            PageHarness.put("Docs/" + name, 0, 0);
        }
        // The zip holds one entry, inside.txt, which the unpack test later looks for at the root
        // of external storage.
        File zip = new File(Environment.getExternalStorageDirectory(), "Docs/pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("inside.txt"));
            out.write("unpacked".getBytes("UTF-8"));
            out.closeEntry();
        }
        // Sort order 0 gives the name order that the row indexes below depend on;
        // sortDialogReordersTheFiles changes this static, so it is reset before each test.
        MySettings.sortPositionFiles = 0;
        // These static flags are all set, so the clicks below are expected to start the app's own
        // viewer activities.
        BaseActivity.isOpenBookBuildInReaderSection = true;
        BaseActivity.isOpenDocBuildInReaderSection = true;
        BaseActivity.isOpenHtmlBuildInReaderSection = true;
        BaseActivity.isOpenPdfBuildInReaderSection = true;
    }

    /**
     * Takes the next started activity off Robolectric's queue, so each call sees only what the
     * latest click started; null means nothing was started.
     */
    private static String startedClass(MainActivity act) {
        Intent i = shadowOf(act).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void filesPageListsDocumentsAndOpensTextInTheReader() {
        MainActivity act = PageHarness.open(3);
        Spinner spinner = (Spinner) act.findViewById(R.id.spinnerType);
        assertEquals(9, spinner.getCount());
        assertEquals("All documents", spinner.getItemAtPosition(0));
        // letter, manual, notes, pack, page, story
        assertEquals(6, ((FilesMedia) PageHarness.content(act)).getAdapter().getCount());

        // Row 2 is notes.txt in name order.
        PageHarness.clickLaidOut(act, 2);
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(ViewerTextActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("fileName").endsWith("Docs/notes.txt"));
    }

    @Test
    public void eachDocumentTypeOpensInItsViewerOrTheNoAppToast() {
        MainActivity act = PageHarness.open(3);
        PageHarness.clickLaidOut(act, 0);
        assertEquals(WebViewDocActivity.class.getName(), startedClass(act));
        PageHarness.clickLaidOut(act, 1);
        assertEquals(MuPDFActivity.class.getName(), startedClass(act));
        PageHarness.clickLaidOut(act, 4);
        assertEquals(WebViewLocalActivity.class.getName(), startedClass(act));
        PageHarness.clickLaidOut(act, 5);
        // story.rtf starts nothing, even with every built-in reader flag on, and shows the no-app
        // toast instead.
        assertEquals(null, startedClass(act));
        assertEquals(act.getString(R.string.msg_no_app_to_launch_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zipIsUnpackedIntoTheChosenFolder() throws Exception {
        MainActivity act = PageHarness.open(3);
        PageHarness.clickLaidOut(act, 3);
        // pack.zip, at row 3, opens no activity but a dialog for choosing where to unpack it.
        assertEquals(null, startedClass(act));
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PageHarness.idle();
        File inside = new File(Environment.getExternalStorageDirectory(), "inside.txt");
        // Polls for the unpacked file up to 200 times at 10 ms, about two seconds, before
        // asserting that it exists.
        for (int i = 0; i < 200 && !inside.exists(); i++) {
            Thread.sleep(10);
        }
        assertTrue(inside.exists());
    }

    @Test
    public void sortDialogReordersTheFiles() {
        MainActivity act = PageHarness.open(3);
        assertEquals(0, PageHarness.position(act, "letter"));
        act.findViewById(R.id.sortButton).performClick();
        android.widget.ListView orders = (android.widget.ListView) PageHarness.dialog().findViewById(R.id.grid);
        // Picking order 1 stores 1 in MySettings and moves story, which is last by name, to the
        // top.
        orders.performItemClick(null, 1, 1);
        PageHarness.idle();
        assertEquals(1, MySettings.sortPositionFiles);
        assertEquals(0, PageHarness.position(act, "story"));
    }

    @Test
    public void typeSpinnerAndFilterNarrowTheList() throws Exception {
        MainActivity act = PageHarness.open(3);
        Spinner spinner = (Spinner) act.findViewById(R.id.spinnerType);
        spinner.setSelection(1);
        PageHarness.idle();
        // Type entry 1 and type entry 7 each narrow the six documents to one row; content(act) is
        // read again after each change.
        assertEquals(1, ((FilesMedia) PageHarness.content(act)).getAdapter().getCount());
        spinner.setSelection(7);
        PageHarness.idle();
        FilesMedia others = (FilesMedia) PageHarness.content(act);
        assertEquals(1, others.getAdapter().getCount());

        spinner.setSelection(0);
        PageHarness.idle();
        FilesMedia all = (FilesMedia) PageHarness.content(act);
        // The filter result does not arrive at once, so the loop sleeps and drains the main looper
        // until one row, notes.txt, remains or about two seconds pass.
        all.filter("note");
        for (int i = 0; i < 200 && all.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            PageHarness.idle();
        }
        assertEquals(1, all.getAdapter().getCount());
    }

    @Test
    public void folderListOpensVideosInThePlayerAndImagesInThePager() throws Exception {
        PageHarness.put("Media/clip.mp4", 0, 0);
        PageHarness.put("Media/photo.png", 4, 4);
        MainActivity act = PageHarness.open(3);
        StringBuilder ids = new StringBuilder();
        // Collects the ids of the two files under Media into a comma-separated list, the form that
        // FoldersAllTypes.createInstance takes here.
        Cursor c = act.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{"_id"}, "_data LIKE ?", new String[]{"%/Media/%"}, null);
        while (c.moveToNext()) {
            ids.append(ids.length() > 0 ? "," : "").append(c.getString(0));
        }
        c.close();
        act.getFragmentManager().beginTransaction().replace(R.id.conteiner, FoldersAllTypes.createInstance(ids.toString())).commit();
        PageHarness.idle();
        FilesMedia page = (FilesMedia) PageHarness.content(act);
        assertEquals(2, page.getAdapter().getCount());
        // The order of the clip and the photo is not fixed, so each row's mime type decides which
        // viewer is expected.
        for (int pos = 0; pos < 2; pos++) {
            Cursor row = (Cursor) page.getAdapter().getItem(pos);
            boolean video = row.getString(row.getColumnIndex("mime_type")).startsWith("video/");
            PageHarness.clickLaidOut(act, pos);
            Intent started = shadowOf(act).getNextStartedActivity();
            if (video) {
                assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
                // Position 0 is expected whichever row holds the video.
                assertEquals(0, started.getIntExtra("EXTRA_POSITION", -1));
            } else {
                assertEquals(ImagePagerActivity.class.getName(), started.getComponent().getClassName());
                assertTrue(started.getBooleanExtra("EXTRA_IS_FILES", false));
            }
        }
    }
}
