/*
 * Launches the app under Robolectric the way Android would. It registers the media provider and
 * optionally copies a folder into external storage, making its files playable. It optionally
 * starts a local Last.fm server and points the LastFMApi preferences at it. It then starts the
 * manifest's launcher activity, idles until the asynchronous work settles, prints the view tree
 * and renders the decor view to a PNG. Everything the app needs at startup is set up before the
 * activity is built.
 */
package com.telrilio.mymediapro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lastfm.LastFmStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test; left out of the plain `mvn test`): runs the app in Robolectric as
 * Android starts it, i.e. the manifest's Application, then its launcher activity, with the media
 * library stand-in registered. Optional -Dstart.dir=FOLDER is first copied into external storage
 * (its files registered with ShadowMediaPlayer so they play); optional -Dstart.lastfm=FOLDER of
 * artist images starts the Last.fm stand-in and points the app at it. It prints the screen's views
 * and saves target/start-screen.png.
 *   mvn -B test -Dtest=StartApp -Dstart.dir=/some/folder
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Duration, in milliseconds, reported for every copied file (3 minutes).
     */
    private static final int PLAY_MS = 180000;

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        final String dir = System.getProperty("start.dir", "");
        if (!dir.isEmpty()) {
            final File from = new File(dir);
            copy(from, new File(Environment.getExternalStorageDirectory(), from.getName()));
        }
        final String images = System.getProperty("start.lastfm", "");
        if (!images.isEmpty()) {
            // The keys match LastFMApi's PREF_BASE_URL and PREF_API_KEY. Any non-empty key value
            // is enough, because LastFMApi makes no request only when the key is empty.
            final LastFmStandIn lastFm = new LastFmStandIn(new File(images), 0);
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("lastfm_base_url", lastFm.baseUrl()).putString("lastfm_api_key", "start").commit();
            System.out.println("Last.fm stand-in at " + lastFm.baseUrl());
        }

        // Resolved from the package manager rather than named in code, so whichever activity the
        // manifest marks as launcher is started.
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Let fragment transactions, loaders and their background threads finish.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A final idle runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();

        final View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + launcher.getName() + ":");
        print(root, "");
        // The decor view's size comes from the config qualifiers: 360 × 640 dp at xhdpi is 720 ×
        // 1280 pixels. Native graphics mode makes the drawn pixels real.
        final Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        final File png = new File("target", "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            final File[] files = from.listFiles();
            if (files != null) {
                for (File f : files) {
                    copy(f, new File(to, f.getName()));
                }
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Lets the shadow MediaPlayer open this path, with duration PLAY_MS and no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(to.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(PLAY_MS, 0));
            System.out.println("Copied " + to.getAbsolutePath());
        }
    }

    private static void print(View v, String indent) {
        // Only ids with a non-zero top byte, as resource ids have, are looked up by name; other
        // ids are left out.
        final String id = v.getId() > 0 && (v.getId() >>> 24) != 0 ? name(v) : "";
        final String vis = v.getVisibility() == View.VISIBLE ? "visible"
                : v.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
        final String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text + " [" + vis + "]");
        // Children of GONE groups are skipped because they are not on screen.
        if (v instanceof ViewGroup && v.getVisibility() != View.GONE) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            // Falls back to the hex id when the resources cannot name it.
            return Integer.toHexString(v.getId());
        }
    }
}
