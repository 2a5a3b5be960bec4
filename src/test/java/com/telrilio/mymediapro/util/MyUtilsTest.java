/*
 * Drives MyUtils' move, copy, zip and unzip against files under the activity's files directory,
 * and reads each outcome from the toast the operation ends with. The work is not done when the
 * call returns. So every check first waits in toast(), which pumps the main looper until a toast
 * with the expected opening appears, and only then looks at the files on disk. Expected texts are
 * built from R.string values with the counts and paths spliced in, so they follow the resources
 * rather than fixed wording.
 */
package com.telrilio.mymediapro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;

import com.telrilio.mymediapro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** MyUtils' file operations: move, copy, zip and unzip on a worker thread, each ending in a toast. */
@RunWith(RobolectricTestRunner.class)
public class MyUtilsTest {
    private Activity ctx;
    private File root;

    @Before
    public void setUp() {
        // A real activity gives the context for toasts and string lookups and a files directory.
        // The folder "to" is made ahead because moving into a folder that does not exist fails.
        ctx = Robolectric.buildActivity(Activity.class).setup().get();
        root = new File(ctx.getFilesDir(), "ops");
        new File(root, "to").mkdirs();
    }

    /**
     * Writes the text as UTF-8 under root, creating parent folders first, so names such as
     * sub/b.txt work.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits for the worker thread's closing toast, which starts with the given text. */
    private boolean toast(String start) throws Exception {
        // Up to 500 rounds of 20 ms, about ten seconds, before giving up with false. Idling the
        // main looper on each round lets a toast posted by the worker get shown.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = ShadowToast.getTextOfLatestToast();
            if (text != null && text.startsWith(start)) {
                // Cleared so a later wait in the same test cannot match this toast again.
                ShadowToast.reset();
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The shared middle of the success toasts: the items string, a space, the action string and a
     * colon. The count goes in front, as in "1 " + items(...).
     */
    private String items(int id) {
        return ctx.getString(R.string.items) + " " + ctx.getString(id) + ":";
    }

    @Test
    public void moveCountsTheFilesThatMoved() throws Exception {
        File a = file("a.txt", "A");
        String to = new File(root, "to").getPath();
        // The first value of each pair is not checked here. The second pair names a file that was
        // never made, so the expected count of 1 shows that missing sources are skipped, not
        // counted.
        MyUtils.moveToFoler(ctx, to, new ArrayList<>(Arrays.asList(Pair.create("1", a.getPath()),
                Pair.create("3", new File(root, "gone").getPath()))));
        // The expected text is the count, the items phrase, a newline, then the target folder
        // path.
        assertTrue(toast("1 " + items(R.string.transferred_to_folder) + "\n" + to));
        assertFalse(a.exists());
        assertEquals("A", read(new File(to, "a.txt")));

        // a folder that does not exist is not made: nothing moves
        File b = file("b.txt", "B");
        MyUtils.moveToFoler(ctx, new File(root, "none").getPath(), new ArrayList<>(Arrays.asList(Pair.create("2", b.getPath()))));
        assertTrue(toast(ctx.getString(R.string.cannot_move_files)));
        assertTrue(b.exists());
    }

    @Test
    public void copyCountsTheFilesThatWereCopied() throws Exception {
        File a = file("a.txt", "A");
        File b = file("b.txt", "B");
        String to = new File(root, "to").getPath();
        // Three paths but a count of 2: the missing "gone" path is left out of the count, and
        // copying leaves both sources in place.
        MyUtils.copyToFoler(ctx, to, new ArrayList<>(Arrays.asList(a.getPath(), b.getPath(), new File(root, "gone").getPath())));
        assertTrue(toast("2 " + items(R.string.copied_to_folder)));
        assertTrue(a.exists());
        assertEquals("B", read(new File(to, "b.txt")));
    }

    @Test
    public void filesAreZippedAndUnzipped() throws Exception {
        File a = file("a.txt", "A");
        File b = file("sub/b.txt", "B");
        String to = new File(root, "to").getPath();
        // The name is given without an extension, and the archive is later found as pack.zip in
        // the target folder. b.txt lies in sub/ so the unzip check can show where its entry lands.
        MyUtils.createZip(ctx, to, new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())), "pack");
        // The success text ends with a newline and the archive name without .zip.
        assertTrue(toast("2 " + items(R.string.added_to_the_archive) + "\npack"));

        File out = new File(root, "out");
        MyUtils.unZip(ctx, out.getPath(), new File(to, "pack.zip").getPath());
        assertTrue(toast(ctx.getString(R.string.unzip_completed)));
        // the archive is flat: entries are named by the file name alone
        assertEquals("A", read(new File(out, "a.txt")));
        assertEquals("B", read(new File(out, "b.txt")));

        // two files of one name cannot go into one archive
        MyUtils.createZip(ctx, to, new ArrayList<>(Arrays.asList(a.getPath(), file("c/a.txt", "C").getPath())), "twice");
        assertTrue(toast(ctx.getString(R.string.cannot_zip_files)));
    }

    @Test
    public void unzipKeepsEntriesInsideTheFolder() throws Exception {
        File zip = new File(root, "evil.zip");
        // A hand-made archive whose first entry climbs out with ../. Unzip must still report
        // completion, write d/in.txt inside out and not write the climbing entry.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("../escaped.txt"));
            z.write('x');
            z.putNextEntry(new ZipEntry("d/in.txt"));
            z.write('y');
        }
        File out = new File(root, "out");
        MyUtils.unZip(ctx, out.getPath(), zip.getPath());
        assertTrue(toast(ctx.getString(R.string.unzip_completed)));
        assertEquals("y", read(new File(out, "d/in.txt")));
        // With .. followed, escaped.txt would land in root, the parent of out.
        assertFalse(new File(root, "escaped.txt").exists());

        // An empty archive path: the failure toast is read right after the call, without waiting
        // in toast(), so it must already be shown when unZip returns.
        MyUtils.unZip(ctx, out.getPath(), "");
        assertEquals(ctx.getString(R.string.cannot_unzip_files), ShadowToast.getTextOfLatestToast());
    }
}
