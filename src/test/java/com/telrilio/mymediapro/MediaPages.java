package com.telrilio.mymediapro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.base.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/** Media on external storage, indexed by the media library stand-in, and a page opened in MainActivity. */
public final class MediaPages {

    private MediaPages() {
    }

    /**
     * Loaders run at once; the media library stand-in answers "media"; spinners report a selection
     * after layout, as on a device (not at once inside the loader callback).
     */
    public static void setUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    public static void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Writes a file under external storage (a real PNG or GIF of w x h for those names). */
    public static File put(String relPath, int w, int h) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), relPath);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (relPath.endsWith(".png") || relPath.endsWith(".gif")) {
                ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), relPath.substring(relPath.length() - 3), out);
            } else {
                out.write(("content of " + relPath).getBytes("UTF-8"));
            }
        }
        return f;
    }

    /** MainActivity opening the page saved as SELECTED_PAGE (1 video, 2 images, 3 files). */
    public static MainActivity open(int page) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("base.MainActivity", Context.MODE_PRIVATE).edit().putInt("SELECTED_PAGE", page).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment content(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.conteiner);
    }

    /** Lays the list out so that its rows exist, then clicks one. */
    public static void click(Activity a, int position) {
        AbsListView grid = (AbsListView) content(a).getView().findViewById(R.id.grid);
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }
}
