/*
 * Robolectric tests that drive MyProvider's playlist table through a plain Application's content
 * resolver. The first test checks that a playlist name is stored only once. The second appends a
 * row id to the playlist uri so that update, query and delete act on that single row.
 */
package com.telrilio.mymediapro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyProviderTest {

    @Test
    public void playlistNamesAreStoredOnceAndReadBack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("playlist_name", "Road");
        Uri first = resolver.insert(MyProvider.PLAYLIST_URI, values);
        assertNotNull(first);
        // A second insert of the same name returns null, which leaves one row for the query below
        // to find.
        assertNull("UNIQUE name refused", resolver.insert(MyProvider.PLAYLIST_URI, values));
        try (Cursor c = resolver.query(MyProvider.PLAYLIST_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Road", c.getString(c.getColumnIndex("playlist_name")));
        }
    }

    @Test
    public void aNumberedPlaylistUriRenamesAndDeletesItsRow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("playlist_name", "Road");
        // The id parsed from the insert's returned uri is appended back onto PLAYLIST_URI, so the
        // calls below address that row alone.
        Uri one = ContentUris.withAppendedId(MyProvider.PLAYLIST_URI, ContentUris.parseId(resolver.insert(MyProvider.PLAYLIST_URI, values)));
        values.put("playlist_name", "Trip");
        // The update returns 1 because exactly one row matches the numbered uri.
        assertEquals(1, resolver.update(one, values, null, null));
        try (Cursor c = resolver.query(one, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Trip", c.getString(c.getColumnIndex("playlist_name")));
        }
        assertEquals(1, resolver.delete(one, null, null));
    }
}
