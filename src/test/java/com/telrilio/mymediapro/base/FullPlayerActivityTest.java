/*
 * Checks how the full player picks its large cover image. Setup writes a red 40×40 PNG named after
 * the artist "Mira Vell" into a temporary folder, builds a LastFmStandIn on that folder, and
 * points the lastfm_base_url and lastfm_api_key preferences at it. Each test then queues a
 * one-track playlist in the app's player engine, builds FullPlayerActivity and waits for its
 * loader bar to go away. Most tests read the drawable of R.id.imageSong; the last two call
 * setImagePlayer, getBigCover and putBigCover directly to check stale covers and cache eviction.
 */
package com.telrilio.mymediapro.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlaylist;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import lastfm.LastFmStandIn;

/** The big cover of the full player: album art, else the artist image Last.fm names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullPlayerActivityTest {
    /**
     * Gives each test a fresh root folder, which is deleted afterwards, so the artist image never
     * leaks between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created in setUp and stopped in tearDown; its baseUrl is written into the preferences the
     * activity reads.
     */
    private LastFmStandIn lastFm;

    @Before
    public void setUp() throws Exception {
        // Registers the media provider under the "media" authority so the activity's queries and
        // the MediaStore lookup in the stale-cover test have a provider to reach.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The file name must match the artist name used in open, because the first test expects
        // this exact image back for "Mira Vell".
        try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "Mira Vell.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        lastFm = new LastFmStandIn(tmp.getRoot(), 0);
        // commit() writes synchronously, so both preferences are stored before any activity in the
        // test is built.
        PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance()).edit()
                .putString("lastfm_base_url", lastFm.baseUrl()).putString("lastfm_api_key", "k").commit();
    }

    @After
    public void tearDown() {
        lastFm.stop();
    }

    /**
     * Builds a one-track playlist whose only track has id "a", the given artist and album id "7",
     * then starts the activity with that track selected.
     */
    private FullPlayerActivity open(String artist) throws Exception {
        Track t = new Track();
        t.setId("a");
        t.setArtistName(artist);
        t.setAlbumId("7");
        MyPlaylist pl = new MyPlaylist();
        pl.addTrack(t);
        // The playlist must be opened before the activity is built, because the activity shows the
        // selected track as soon as it is set up.
        MyApp.getInstance().getPlayerEngine().openPlaylist(pl);
        FullPlayerActivity f = Robolectric.buildActivity(FullPlayerActivity.class).setup().get();
        // Polls up to 100 times at 50 ms, about 5 seconds in all, while the loader bar is visible.
        // Idling the main looper runs the results that background loading posts back to the UI
        // thread.
        for (int i = 0; i < 100 && f.findViewById(R.id.loaderBar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here rather than later if loading never finished within the polling window.
        assertEquals(View.GONE, f.findViewById(R.id.loaderBar).getVisibility());
        return f;
    }

    @Test
    public void withoutAlbumArtTheArtistImageFromLastFmIsShown() throws Exception {
        // The artist "Mira Vell" is expected to have no album art, so the cover can only come from
        // the red PNG served for that name.
        Bitmap cover = ((BitmapDrawable) ((ImageView) open("Mira Vell").findViewById(R.id.imageSong)).getDrawable()).getBitmap();
        // The 40-pixel source image is expected to be scaled to an 800-pixel-wide cover; the
        // centre pixel at (400, 400) must still be red.
        assertEquals(800, cover.getWidth());
        assertEquals(Color.RED, cover.getPixel(400, 400));
    }

    @Test
    public void anArtistLastFmDoesNotKnowLeavesTheCoverEmpty() throws Exception {
        BitmapDrawable cover = (BitmapDrawable) ((ImageView) open("Nobody").findViewById(R.id.imageSong)).getDrawable();
        // Passes whether the ImageView has no drawable at all or a BitmapDrawable with no bitmap.
        assertNull(cover == null ? null : cover.getBitmap());
    }

    @Test
    public void theLocalCoverOfATrackNoLongerSelectedIsNotShown() throws Exception {
        // A cover.jpg placed beside an .mp3 in Music/Alb gives the media provider a track with a
        // local album cover to find.
        File cover = new File(Environment.getExternalStorageDirectory(), "Music/Alb/cover.jpg");
        cover.getParentFile().mkdirs();
        new File(cover.getParentFile(), "a.mp3").createNewFile();
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Track old = new Track();
        old.setId("old");
        old.setArtistName("Band");
        // Reads the album_id the provider assigned to the indexed a.mp3, so the old track points
        // at the album whose cover.jpg exists.
        try (Cursor c = MyApp.getInstance().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"album_id"}, null, null, null)) {
            c.moveToFirst();
            old.setAlbumId(c.getString(0));
        }
        FullPlayerActivity f = open("Nobody");
        // Starts loading the old track's cover while the activity's selected track is still the
        // "Nobody" one opened above.
        f.setImagePlayer(old);
        // ("Band" + albumId).hashCode() is the key the test expects the cover cache to use. The
        // loop polls up to 100 × 50 ms until the old cover has been loaded into the cache.
        for (int i = 0; i < 100 && f.getBigCover(("Band" + old.getAlbumId()).hashCode()) == null; i++) {
            Thread.sleep(50);
        }
        // Gives the loader time to post its result; idling the looper then runs any pending UI
        // update before the ImageView is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) f.findViewById(R.id.imageSong)).getDrawable();
        // The old cover is cached but must not be shown, because the selected track is no longer
        // the one it was loaded for.
        assertNull(shown == null ? null : shown.getBitmap());
    }

    @Test
    public void theCoverCacheIsBoundedByBytes() throws Exception {
        FullPlayerActivity f = open("Nobody");
        // Each 800×800 ARGB_8888 bitmap takes 800 × 800 × 4 = 2,560,000 bytes, so four of them
        // total 10,240,000 bytes.
        for (long k = 1; k <= 4; k++) {
            f.putBigCover(k, Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));
        }
        // The first entry must be gone after the fourth put, which shows the cache evicts once the
        // byte total passes its limit.
        assertNull(f.getBigCover(1));
    }
}
