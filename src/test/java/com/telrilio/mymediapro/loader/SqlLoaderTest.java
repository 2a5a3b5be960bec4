package com.telrilio.mymediapro.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.AsyncTaskLoader;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.telrilio.mymediapro.model.AlbumsModel;
import com.telrilio.mymediapro.model.FolderModel;
import com.telrilio.mymediapro.search_text.FileModel;
import com.telrilio.mymediapro.search_text.MultichoiseBookAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SqlLoaderTest {

    /** Media store holding three videos in two buckets. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(proj);
            c.addRow(new Object[]{"1", "Camera"});
            c.addRow(new Object[]{"2", "Clips"});
            c.addRow(new Object[]{"1", "Camera"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void videoAlbumsStartWithAllThenOneEntryPerBucket() {
        Robolectric.setupContentProvider(Media.class, "media");
        ArrayList<AlbumsModel> list = ((AsyncTaskLoader<ArrayList<AlbumsModel>>)
                SqlLoader.initVideosAlbums(RuntimeEnvironment.getApplication())).loadInBackground();
        assertEquals(3, list.size());
        assertEquals("All videos", list.get(0).name);
        assertEquals(3, list.get(0).count);
        assertEquals("Camera", list.get(1).name);
        assertEquals("1", list.get(1).id);
        assertEquals(2, list.get(1).count);
        assertEquals(1, list.get(2).count);
    }

    @Test
    public void withoutMediaStoreGenresAreEmptyAndAlbumsOnlyAll() {
        assertTrue(SqlLoader.getGenresMap(RuntimeEnvironment.getApplication()).isEmpty());
        ArrayList<AlbumsModel> list = ((AsyncTaskLoader<ArrayList<AlbumsModel>>)
                SqlLoader.initImagesAlbums(RuntimeEnvironment.getApplication())).loadInBackground();
        assertEquals(1, list.size());
        assertEquals(0, list.get(0).count);
    }

    @Test
    public void bookSelectionHoldsOneEntryPerPath() {
        FileModel a = new FileModel();
        a.setData("/sdcard/a.txt");
        FileModel same = new FileModel();
        same.setData("/sdcard/a.txt");
        same.setTitle("copy");
        MultichoiseBookAdapter adapter = new MultichoiseBookAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(a, same)));
        adapter.add(0);
        adapter.add(1);
        assertEquals(1, adapter.getSelectedItems().size());
    }

    @Test
    public void folderIdsJoinForSelectionAndHugeSizesStayPositive() {
        FolderModel fm = new FolderModel();
        fm.addId("3", "/m/a.mp3");
        fm.addId("7", "/m/b.mp3");
        fm.addLength(3L * Integer.MAX_VALUE);
        assertEquals("3,7", fm.getIds());
        assertEquals("/m/a.mp3", fm.getMap().entrySet().iterator().next().getValue());
        assertEquals(Integer.MAX_VALUE, fm.getLength());
    }
}
