/*
 * Static helpers shared by the page tests, run under Robolectric. They register the media
 * provider, write files to external storage and query or insert rows. They open MainActivity on a
 * chosen page through its private preferences and drive its grid fragment by clicks and
 * selections. Between steps they idle the main looper so posted work runs. registerMedia must be
 * paired with done, since it sets a JVM-wide system property.
 */
package com.telrilio.mymediapro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.base.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Shared steps of the page tests: media on storage, the main screen on a page, waiting, rows. */
public final class PageHarness {

    private PageHarness() {
    }

    /** Registers the media library stand-in; spinners report a selection after layout, as on a device. */
    public static void registerMedia() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** Undoes what registerMedia set for the JVM. */
    public static void done() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** registerMedia, with loaders run at once. */
    public static void registerMediaLoadingAtOnce() {
        // The AsyncTask executor is replaced before anything starts, so background work runs
        // synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        registerMedia();
    }

    /** Writes a file under external storage (a real PNG or GIF of w x h for those names). */
    public static File put(String relPath, int w, int h) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), relPath);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (relPath.endsWith(".png") || relPath.endsWith(".gif")) {
                // The last three characters of the name, "png" or "gif", become the ImageIO format
                // name, so the image is a real w × h picture of that type. Other names get text
                // and ignore w and h.
                ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), relPath.substring(relPath.length() - 3), out);
            } else {
                out.write(("content of " + relPath).getBytes("UTF-8"));
            }
        }
        return f;
    }

    /** Lays the list out so that its rows exist, then clicks one with its item id. */
    public static void clickLaidOut(Activity a, int position) {
        AbsListView grid = grid(a);
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        // getChildAt(position) is that row only while the list shows from its top, because child
        // indices start at the first visible row.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    /** Writes a file under external storage and returns its absolute path. */
    public static String file(String path) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) {
            // The file's content is its own relative path, encoded in the platform default
            // charset.
            os.write(path.getBytes());
        }
        return f.getAbsolutePath();
    }

    /** The _id the media library gave to a path. */
    public static String mediaId(String path) {
        // The path must already be in the library; when no row matches, getString fails on the
        // empty cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://media/external/file"), new String[] { "_id" }, "_data = ?",
                new String[] { path }, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    public static Uri insert(Uri uri, String... pairs) {
        ContentValues v = new ContentValues();
        // pairs alternate column and value, and every value is stored as a string. An odd count
        // fails on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            v.put(pairs[i], pairs[i + 1]);
        }
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
    }

    public static int count(Uri uri, String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    /** MainActivity opened on page {@code page} (SELECTED_PAGE) with the given int prefs. */
    public static MainActivity open(int page, Object... prefs) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("base.MainActivity", Context.MODE_PRIVATE).edit().putInt("SELECTED_PAGE", page);
        for (int i = 0; i < prefs.length; i += 2) {
            e.putInt((String) prefs[i], (Integer) prefs[i + 1]);
        }
        e.commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the check until it passes, idling the main looper between tries (threads, loaders). */
    public static void waitFor(Runnable check) {
        // Up to 101 tries about 20 ms apart, so roughly 2 s plus idle time. The last failure is
        // rethrown unchanged.
        for (int i = 0; ; i++) {
            idle();
            try {
                check.run();
                return;
            } catch (AssertionError | RuntimeException e) {
                if (i == 100) {
                    throw e;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    throw new AssertionError(ie);
                }
            }
        }
    }

    public static Fragment content(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.conteiner);
    }

    public static AbsListView grid(Activity a) {
        return (AbsListView) content(a).getView().findViewById(R.id.grid);
    }

    public static int rows(Activity a) {
        return grid(a).getAdapter().getCount();
    }

    public static View row(Activity a, int position) {
        AbsListView grid = grid(a);
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Position of the row titled {@code title} (media title, bookmark name or folder name). */
    public static int position(Activity a, String title) {
        android.widget.Adapter ad = grid(a).getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            String t;
            if (o instanceof Cursor) {
                Cursor c = (Cursor) o;
                // getColumnIndex returns -1 for a missing column, so max picks whichever of title
                // or name the cursor has.
                t = c.getString(Math.max(c.getColumnIndex("title"), c.getColumnIndex("name")));
            } else {
                // Any item that is not a cursor row must be a FolderModel; anything else fails the
                // cast.
                t = ((com.telrilio.mymediapro.model.FolderModel) o).getName();
            }
            if (title.equals(t)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    public static void click(Activity a, String title) {
        click(a, position(a, title));
    }

    public static void click(Activity a, int position) {
        // The row view is freshly created by the adapter, and the id passed is 0, not the
        // adapter's item id.
        grid(a).performItemClick(row(a, position), position, 0);
        idle();
    }

    /** Long click on a row (shows the multi-select menu), then a click to select it. */
    public static void select(Activity a, int... positions) {
        AbsListView grid = grid(a);
        View first = row(a, positions[0]);
        // The long-click listener is called directly with the first position, and then every
        // position is clicked, the first included, so each one becomes selected.
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, positions[0], 0);
        for (int p : positions) {
            grid.performItemClick(p == positions[0] ? first : row(a, p), p, 0);
        }
        idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void confirm() {
        // Acts on the dialog shown most recently, so it must come after the step that opened it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
