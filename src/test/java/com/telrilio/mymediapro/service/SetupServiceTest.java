/*
 * Runs SetupService once after preparing every input it reads: a song file whose artist tag comes
 * from ShadowMediaMetadataRetriever, an artist image served by LastFmStandIn, a one-page PDF, and
 * one favourite row in MyProvider. onHandleIntent is called directly, so all the work is done when
 * it returns and the LastFmStandIn can be stopped. The checks then cover the result of each step:
 * the favourite loaded into MyApp, the artist cover cached under a key built from the artist and
 * the album id, the book cover in the app's "covers" directory, and ACTION_UPDATE_PLAYING_ROW as
 * the last broadcast.
 */
package com.telrilio.mymediapro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.util.CachUtil;
import com.telrilio.mymediapro.util.MyImageUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

import lastfm.LastFmStandIn;

/** The set-up work MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupServiceTest {
    /**
     * The temporary folder holds the image files served by LastFmStandIn and is deleted after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refillsFavouritesCachesTheBookAndArtistCoversAndTellsTheRows() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "Music/s.mp3");
        song.getParentFile().mkdirs();
        // The file is left empty. Its artist tag comes from the shadow retriever, keyed by this
        // path.
        new FileOutputStream(song).close();
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The image is named after the artist "Band" and placed in the folder that LastFmStandIn
        // is given.
        try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "Band.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LastFmStandIn lastFm = new LastFmStandIn(tmp.getRoot(), 0);
        // commit() writes the preferences synchronously, so the service sees the base URL and the
        // "k" key when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lastfm_base_url", lastFm.baseUrl()).putString("lastfm_api_key", "k").commit();
        File book = new File(Environment.getExternalStorageDirectory(), "Books/b.pdf");
        book.getParentFile().mkdirs();
        // A single blank page is enough for the service to produce a cover file for the book.
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.save(book);
        }
        ContentValues fav = new ContentValues();
        fav.put("track_id", "42");
        // This favourite is inserted directly. The service is expected to load it into MyApp.
        app.getContentResolver().insert(MyProvider.FAVORITE_URI, fav);

        Robolectric.buildService(SetupService.class).create().get().onHandleIntent(new Intent());
        // Stopped only after onHandleIntent returns, because every request to LastFmStandIn
        // happens inside that call.
        lastFm.stop();

        assertTrue(MyApp.getInstance().isFavorite("42"));
        String albumId;
        // The album id is assigned by MediaProvider, so it is read back here to build the same
        // cache key the service uses, "Band_" plus that id.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id"}, null, null, null)) {
            c.moveToFirst();
            albumId = c.getString(0);
        }
        assertTrue(new File(CachUtil.getDirectory(), CachUtil.convertUrlToFileName("Band_" + albumId)).exists());
        assertTrue(new File(app.getDir("covers", 0), MyImageUtil.getBookFilename(book.getPath())).exists());
        // Only the last broadcast is checked, which makes the row update the final step of the
        // set-up work.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("ACTION_UPDATE_PLAYING_ROW", last.getAction());
    }
}
