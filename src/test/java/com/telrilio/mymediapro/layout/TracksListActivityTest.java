/*
 * Opens the playlist screen over the app-wide player engine, whose playlist each test sets before
 * the activity starts. Rows show the selected track's play marker and format durations, and the
 * title shows the selected track. A row click sends a skip_to service intent with the row's index
 * and closes the screen. With no playlist the screen finishes at once.
 */
package com.telrilio.mymediapro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlaylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist screen. */
@RunWith(RobolectricTestRunner.class)
public class TracksListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsThePlaylistMarksThePlayingTrackAndAClickSkipsToIt() {
        MyPlaylist pl = new MyPlaylist();
        for (String id : new String[]{"a", "b", "c"}) {
            Track t = new Track();
            t.setId(id);
            t.setName("Song " + id);
            // The duration is in seconds: 61 becomes "1:01".
            t.setDuration("61");
            pl.addTrack(t);
        }
        // Selecting index 1 makes "Song b" current, so it fills the title and its row shows the
        // play marker.
        pl.select(1);
        MyApp.getInstance().getPlayerEngine().openPlaylist(pl);
        TracksListActivity a = Robolectric.buildActivity(TracksListActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Song b", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // A null convertView makes the adapter build a fresh row for the check.
        View playing = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, playing.findViewById(R.id.playImageView).getVisibility());
        assertEquals("1:01", ((TextView) playing.findViewById(R.id.time)).getText().toString());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.playImageView).getVisibility());

        shadowOf(list).performItemClick(2);
        Intent skip = shadowOf(app).getNextStartedService();
        assertEquals("com.telrilio.mymediapro.player.skip_to", skip.getAction());
        assertEquals(2, skip.getIntExtra("EXTRA_INDEX", -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutPlaylistItCloses() {
        // No playlist is opened in this test, and setup alone is enough to make the screen finish.
        assertTrue(Robolectric.buildActivity(TracksListActivity.class).setup().get().isFinishing());
    }

    @Test
    public void aRowUpdateWithNoTrackSelectedKeepsTheScreen() {
        Track t = new Track();
        t.setName("Song a");
        MyPlaylist pl = new MyPlaylist();
        pl.addTrack(t);
        MyApp.getInstance().getPlayerEngine().openPlaylist(pl);
        TracksListActivity a = Robolectric.buildActivity(TracksListActivity.class).setup().get();
        // Swapping in an empty playlist before the broadcast means no track is selected when the
        // row update arrives. The title must keep "Song a".
        MyApp.getInstance().getPlayerEngine().openPlaylist(new MyPlaylist());
        app.sendBroadcast(new Intent("ACTION_UPDATE_PLAYING_ROW"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song a", ((TextView) a.findViewById(R.id.title)).getText().toString());
    }
}
