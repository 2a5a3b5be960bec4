/*
 * Checks the multi-select favourite actions: adding to favourites, to a chosen or a new playlist,
 * removing, and moving to another playlist. It uses statically imported PageHarness helpers to
 * open MainActivity at a page and spinner position, wait, select rows and count provider rows.
 * setUp registers media and keeps the media id of Docs/alpha.txt, which every test adds or moves.
 * Intents captured from one screen are run as the next screen through start, so a flow spans
 * several activities. A plain favourite is stored with an empty playlist_name.
 */
package com.telrilio.mymediapro.layout;

import static com.telrilio.mymediapro.PageHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.folders.FoldersFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adding to favourites from a multi-select (plain, into a playlist, into a new playlist), removing
 * from a favourites list, and moving favourites to another playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistBatchTest {
    private String alphaId;

    @After
    public void tearDown() {
        done();
    }

    @Before
    public void setUp() throws Exception {
        registerMedia();
        alphaId = mediaId(file("Docs/alpha.txt"));
    }

    /**
     * start builds whatever activity class the intent names. The unchecked cast means the caller's
     * assigned type must match, or the assignment throws ClassCastException.
     */
    private static <T extends Activity> T start(Intent i) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.grid);
    }

    private MoveToPlaylistBatchActivity addScreen() {
        // These are the same extras likeInAListOpensTheAddScreenWhichAddsToFavourites sees the
        // list menu send.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MoveToPlaylistBatchActivity.class)
                .putExtra("EXTRA_TRACK", new ArrayList<>(Arrays.asList(alphaId))).putExtra("EXTRA_TYPE", "FILES");
        return Robolectric.buildActivity(MoveToPlaylistBatchActivity.class, i).setup().get();
    }

    @Test
    public void likeInAListOpensTheAddScreenWhichAddsToFavourites() throws Exception {
        // Page 4 at folder spinner position 3 shows a single top row, the Docs folder.
        MainActivity a = open(4, "SPINNER_POSITION_FOLDERS", 3);
        waitFor(() -> assertEquals(1, rows(a)));
        click(a, "Docs");
        waitFor(() -> assertTrue(content(a) instanceof FoldersFile));
        waitFor(() -> assertEquals(1, rows(a)));
        select(a, 0);
        a.findViewById(R.id.menuLike).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Arrays.asList(alphaId), started.getStringArrayListExtra("EXTRA_TRACK"));
        assertEquals("FILES", started.getStringExtra("EXTRA_TYPE"));

        Activity add = start(started);
        add.findViewById(R.id.ok).performClick();
        waitFor(() -> assertTrue(add.isFinishing()));
        // The empty playlist_name marks a plain favourite, not a playlist entry.
        assertEquals(1, count(MyProvider.FAVORITE_URI, "track_id = ? AND type = 'FILES' AND playlist_name = ''", alphaId));
    }

    @Test
    public void addScreenAddsIntoAChosenPlaylist() {
        insert(MyProvider.PLAYLIST_URI, "playlist_name", "Road");
        MoveToPlaylistBatchActivity add = addScreen();
        // The one row is the Road playlist inserted above.
        waitFor(() -> assertEquals(1, list(add).getCount()));
        list(add).performItemClick(null, 0, 0);
        waitFor(() -> assertTrue(add.isFinishing()));
        assertEquals(1, count(MyProvider.FAVORITE_URI, "track_id = ? AND playlist_name = 'Road'", alphaId));
    }

    @Test
    public void newPlaylistIsNamedInMakePlaylistAndCreatedByTheCaller() throws Exception {
        MoveToPlaylistBatchActivity add = addScreen();
        add.findViewById(R.id.newButton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        // This request code is what ties MakePlaylistActivity's answer back to the add screen when
        // the result is fed in below.
        assertEquals(33430, asked.requestCode);

        MakePlaylistActivity make = start(asked.intent);
        ((EditText) make.findViewById(R.id.prompt)).setText("Trip");
        make.findViewById(R.id.create).performClick();
        assertTrue(make.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(make).getResultCode());
        Intent result = shadowOf(make).getResultIntent();
        assertEquals("Trip", result.getStringExtra("EXTRA_ALBUM_TITLE"));
        // MakePlaylistActivity only returns the name; the playlist row does not exist until the
        // add screen receives the result.
        assertEquals(0, count(MyProvider.PLAYLIST_URI, null));

        shadowOf(add).receiveResult(asked.intent, Activity.RESULT_OK, result);
        waitFor(() -> assertEquals(1, list(add).getCount()));
        assertEquals(1, count(MyProvider.PLAYLIST_URI, "playlist_name = 'Trip'"));
    }

    @Test
    public void makePlaylistRefusesAnEmptyName() {
        MakePlaylistActivity make = Robolectric.buildActivity(MakePlaylistActivity.class).setup().get();
        make.findViewById(R.id.create).performClick();
        assertFalse(make.isFinishing());
        assertEquals(make.getString(R.string.msg_cannot_edit_empty_filed), ShadowToast.getTextOfLatestToast());
    }

    private MainActivity favourites() {
        // The row goes in with no playlist name, so it shows in the plain favourites list at page
        // 5, spinner position 3.
        insert(MyProvider.FAVORITE_URI, "track_id", alphaId, "type", "FILES", "playlist_name", "");
        MainActivity a = open(5, "SPINNER_POSITION_FAVORITE", 3);
        waitFor(() -> assertEquals(1, rows(a)));
        select(a, 0);
        return a;
    }

    @Test
    public void likeInFavouritesRemovesThemAfterAConfirm() {
        MainActivity a = favourites();
        a.findViewById(R.id.menuLike).performClick();
        // The removal only happens after the confirmation dialog is answered, which the wait below
        // then observes.
        confirm();
        waitFor(() -> assertEquals(0, count(MyProvider.FAVORITE_URI, null)));
    }

    @Test
    public void moveToPlaylistMovesTheSelectedFavourites() throws Exception {
        insert(MyProvider.PLAYLIST_URI, "playlist_name", "Road");
        MainActivity a = favourites();
        a.findViewById(R.id.menuMoveToPlaylist).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MoveToOtherPlaylistBatchActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(40, asked.requestCode);
        // The ids, type and size are passed as strings, with size "1" for the one selected row.
        assertEquals(alphaId, asked.intent.getStringExtra("ids"));
        assertEquals("FILES", asked.intent.getStringExtra("type"));
        assertEquals("1", asked.intent.getStringExtra("size"));

        Activity move = start(asked.intent);
        waitFor(() -> assertEquals(1, list(move).getCount()));
        list(move).performItemClick(null, 0, 0);
        waitFor(() -> assertTrue(move.isFinishing()));
        assertEquals(1, count(MyProvider.FAVORITE_URI, "track_id = ? AND playlist_name = 'Road'", alphaId));
    }
}
