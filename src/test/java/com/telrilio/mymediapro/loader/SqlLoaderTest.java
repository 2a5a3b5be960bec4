/*
 * Writes empty files on external storage, sets fake artist and genre metadata through
 * ShadowMediaMetadataRetriever, then registers MediaProvider under the "media" authority.
 * SqlLoader's album loaders are run synchronously and checked against the provider's own rows, and
 * the genre map is checked against the artist id the provider assigned. Without a registered
 * provider, genres are empty and only the "All" entry remains. A last test covers
 * MultichoiseBookAdapter keeping one selection per file path.
 */
package com.telrilio.mymediapro.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.model.AlbumsModel;
import com.telrilio.mymediapro.search_text.FileModel;
import com.telrilio.mymediapro.search_text.MultichoiseBookAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** Albums and genres read from files put on storage, through the media library stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SqlLoaderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static File put(String path) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        // Zero-byte files are enough; the media type comes from the extension and any metadata
        // comes from the shadow, keyed by path.
        new FileOutputStream(f).close();
        return f;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<AlbumsModel> load(Object loader) {
        // loadInBackground is called directly on the test thread, so no LoaderManager or looper is
        // involved.
        return ((AsyncTaskLoader<ArrayList<AlbumsModel>>) loader).loadInBackground();
    }

    @Test
    public void albumsStartWithAllThenOneEntryPerFolderAndGenresMapArtists() throws IOException {
        put("Movies/Clips/c.mp4");
        put("Movies/Camera/a.mp4");
        put("Movies/Camera/b.mp4");
        File song = put("Music/s.mp3");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        // The provider is registered only after the files and metadata exist.
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        ArrayList<AlbumsModel> list = load(SqlLoader.initVideosAlbums(ctx));
        // Three videos in two folders give "All videos" with 3, then Camera with 2 and Clips with
        // 1, in that order.
        assertEquals(3, list.size());
        assertEquals("All videos", list.get(0).name);
        assertEquals(3, list.get(0).count);
        assertEquals("Camera", list.get(1).name);
        assertEquals(2, list.get(1).count);
        assertEquals("Clips", list.get(2).name);
        assertEquals(1, list.get(2).count);
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{list.get(1).id}, null)) {
            assertEquals("the album's id selects the folder's videos by name", 2, c.getCount());
        }

        String artistId;
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ARTIST_ID}, null, null, null)) {
            c.moveToFirst();
            // The artist id is assigned by the provider, so it is read back instead of assumed.
            artistId = c.getString(0);
        }
        // The genre map is keyed by artist id: Band's song is tagged Rock.
        assertEquals("Rock", SqlLoader.getGenresMap(ctx).get(artistId));
    }

    @Test
    public void withoutMediaStoreGenresAreEmptyAndAlbumsOnlyAll() {
        // No provider is registered in this test.
        assertTrue(SqlLoader.getGenresMap(ctx).isEmpty());
        ArrayList<AlbumsModel> list = load(SqlLoader.initImagesAlbums(ctx));
        assertEquals(1, list.size());
        // Only the "All" entry is returned, with a count of 0.
        assertEquals(0, list.get(0).count);
    }

    @Test
    public void bookSelectionHoldsOneEntryPerPath() {
        FileModel a = new FileModel();
        a.setData("/sdcard/a.txt");
        FileModel same = new FileModel();
        same.setData("/sdcard/a.txt");
        same.setTitle("copy");
        MultichoiseBookAdapter adapter = new MultichoiseBookAdapter(ctx, new ArrayList<>(Arrays.asList(a, same)));
        adapter.add(0);
        // Both items share the path /sdcard/a.txt, so adding position 1 leaves a single selection
        // despite the different title.
        adapter.add(1);
        assertEquals(1, adapter.getSelectedItems().size());
    }
}
