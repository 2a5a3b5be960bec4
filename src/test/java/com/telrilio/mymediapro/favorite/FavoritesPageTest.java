/*
 * Drives the favourites page and the playlist action screen under Robolectric against provider
 * rows seeded in setUp: three documents, two of them favourites of type FILES, one outside any
 * playlist and one in the playlist Road. Page tests open MainActivity through openDocs and check
 * rows through waitFor, since the page loads asynchronously. Action tests build
 * ActionFavoriteActivity through actions(), click rename or delete, fill in the dialog and
 * confirm, then read the provider rows back and look for the update broadcast with updateSent. The
 * broadcast, filter and hidden-page tests change rows, text or visibility after the first load and
 * check what the page does next.
 */
package com.telrilio.mymediapro.favorite;

import static com.telrilio.mymediapro.PageHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.submenu.ActionFavoriteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Favourites page: favourites of a type, of a playlist, the playlist actions (rename, delete with
 * or without items), the refresh broadcast and the filter, over documents on storage.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesPageTest {
    /**
     * Media ids of the two favourite documents: alpha sits outside any playlist, beta inside Road.
     */
    private String alphaId, betaId;

    @After
    public void tearDown() {
        done();
    }

    @Before
    public void setUp() throws Exception {
        registerMedia();
        alphaId = mediaId(file("Docs/alpha.txt"));
        betaId = mediaId(file("Docs/beta.txt"));
        // alphabet.txt is indexed but never made a favourite, so the filter test has a name match
        // that must stay hidden.
        file("Docs/alphabet.txt");
        insert(MyProvider.PLAYLIST_URI, "playlist_name", "Road");
        // An empty playlist_name marks a favourite that belongs to no playlist;
        // deleteWithoutItemsKeepsThemAsPlainFavourites expects beta to end up with this same
        // value.
        insert(MyProvider.FAVORITE_URI, "track_id", alphaId, "type", "FILES", "playlist_name", "");
        insert(MyProvider.FAVORITE_URI, "track_id", betaId, "type", "FILES", "playlist_name", "Road");
    }

    /**
     * Opens page 5 with the favourite spinner at 3 and the playlist spinner at the given index,
     * and returns only once the content is FavoriteFiles; the first test shows that index 0 lists
     * every FILES favourite and index 1 lists only Road.
     */
    private static MainActivity openDocs(int playlist) {
        MainActivity a = open(5, "SPINNER_POSITION_FAVORITE", 3, "SPINNER_POSITION_TYPE_FAVORITE_INT", playlist);
        waitFor(() -> assertTrue(content(a) instanceof FavoriteFiles));
        return a;
    }

    /**
     * Builds the action screen for Road of type FILES and takes it through setup(), so its buttons
     * can be clicked at once.
     */
    private static ActionFavoriteActivity actions() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActionFavoriteActivity.class)
                .putExtra("EXTRA_PLAYLIST_NAME", "Road").putExtra("EXTRA_TYPE", "FILES");
        return Robolectric.buildActivity(ActionFavoriteActivity.class, i).setup().get();
    }

    /**
     * Scans every broadcast the application has sent so far, so it returns true if any step of the
     * test sent the update, not only the last one.
     */
    private static boolean updateSent() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("ACTION_UPDATE_MAIN_FAVORITE".equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void favouritesOfATypeAndOfOnePlaylist() {
        MainActivity a = openDocs(0);
        waitFor(() -> assertEquals(2, rows(a)));
        // With all favourites shown there is no playlist to act on, so the action button stays
        // hidden until the spinner picks Road.
        assertEquals(View.GONE, a.findViewById(R.id.actionButton).getVisibility());

        ((Spinner) a.findViewById(R.id.spinnerLayout)).setSelection(1);
        waitFor(() -> assertEquals(1, rows(a)));
        // Only beta is in Road, so it is the sole row, at position 0.
        assertEquals(0, position(a, "beta"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.actionButton).getVisibility());
    }

    @Test
    public void actionButtonOpensThePlaylistActions() {
        MainActivity a = openDocs(1);
        a.findViewById(R.id.actionButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActionFavoriteActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Road", started.intent.getStringExtra("EXTRA_PLAYLIST_NAME"));
        assertEquals("FILES", started.intent.getStringExtra("EXTRA_TYPE"));
        assertEquals(30, started.requestCode);
    }

    @Test
    public void renameRenamesThePlaylistAndItsFavourites() {
        ActionFavoriteActivity act = actions();
        act.findViewById(R.id.rename).performClick();
        ((EditText) dialog().findViewById(R.id.titleEdit)).setText("Trip");
        confirm();
        waitFor(() -> assertTrue(act.isFinishing()));
        assertEquals(1, count(MyProvider.PLAYLIST_URI, "playlist_name = ?", "Trip"));
        // The favourite count shows that beta's row moved with the playlist; without it, Trip
        // could exist with no items while beta still pointed at Road.
        assertEquals(1, count(MyProvider.FAVORITE_URI, "playlist_name = ?", "Trip"));
        assertTrue(updateSent());
    }

    @Test
    public void renameRefusesAnEmptyName() {
        ActionFavoriteActivity act = actions();
        act.findViewById(R.id.rename).performClick();
        ((EditText) dialog().findViewById(R.id.titleEdit)).setText(" ");
        confirm();
        assertEquals(act.getString(R.string.msg_cannot_edit_empty_filed), ShadowToast.getTextOfLatestToast());
        // After the refusal the screen stays open and Road keeps its name.
        assertFalse(act.isFinishing());
        assertEquals(1, count(MyProvider.PLAYLIST_URI, "playlist_name = ?", "Road"));
    }

    @Test
    public void deleteWithItemsRemovesThePlaylistsFavourites() {
        ActionFavoriteActivity act = actions();
        act.findViewById(R.id.delete).performClick();
        ((CheckBox) dialog().findViewById(R.id.checkboxIsRemoveItems)).setChecked(true);
        confirm();
        waitFor(() -> assertTrue(act.isFinishing()));
        assertEquals(0, count(MyProvider.PLAYLIST_URI, null));
        // With items ticked, beta, Road's only favourite, is removed, while alpha, which is
        // outside any playlist, stays.
        assertEquals(0, count(MyProvider.FAVORITE_URI, "track_id = ?", betaId));
        assertEquals(1, count(MyProvider.FAVORITE_URI, "track_id = ?", alphaId));
        assertTrue(updateSent());
    }

    @Test
    public void deleteWithoutItemsKeepsThemAsPlainFavourites() {
        ActionFavoriteActivity act = actions();
        act.findViewById(R.id.delete).performClick();
        confirm();
        waitFor(() -> assertTrue(act.isFinishing()));
        assertEquals(0, count(MyProvider.PLAYLIST_URI, null));
        // Without items, beta survives with an empty playlist_name, the same form setUp used for
        // alpha.
        assertEquals(1, count(MyProvider.FAVORITE_URI, "track_id = ? AND playlist_name = ''", betaId));
    }

    @Test
    public void anEmptyPlaylistIsRenamedAndDeletedEitherWay() {
        // Removes Road's favourites first, so the rename and both delete variants run on a
        // playlist with no items.
        RuntimeEnvironment.getApplication().getContentResolver().delete(MyProvider.FAVORITE_URI, "playlist_name = ?", new String[]{"Road"});
        ActionFavoriteActivity rename = actions();
        rename.findViewById(R.id.rename).performClick();
        ((EditText) dialog().findViewById(R.id.titleEdit)).setText("Trip");
        confirm();
        waitFor(() -> assertTrue(rename.isFinishing()));
        // Road is inserted again before each pass, so delete runs once with the checkbox clear and
        // once ticked; the final counts show that neither pass touched Trip.
        for (boolean withItems : new boolean[]{false, true}) {
            insert(MyProvider.PLAYLIST_URI, "playlist_name", "Road");
            ActionFavoriteActivity delete = actions();
            delete.findViewById(R.id.delete).performClick();
            ((CheckBox) dialog().findViewById(R.id.checkboxIsRemoveItems)).setChecked(withItems);
            confirm();
            waitFor(() -> assertTrue(delete.isFinishing()));
        }
        assertEquals(1, count(MyProvider.PLAYLIST_URI, "playlist_name = ?", "Trip"));
        assertEquals(0, count(MyProvider.PLAYLIST_URI, "playlist_name = ?", "Road"));
    }

    @Test
    public void pageReloadsOnTheUpdateBroadcast() {
        MainActivity a = openDocs(0);
        waitFor(() -> assertEquals(2, rows(a)));
        // Adds alphabet as a third favourite after the first load, so the page shows it only if it
        // reloads.
        insert(MyProvider.FAVORITE_URI, "track_id", mediaId(pathOf("Docs/alphabet.txt")), "type", "FILES", "playlist_name", "");
        a.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
        idle();
        // Moves the main looper clock on by 1.1 seconds, so any reload the broadcast scheduled
        // with a delay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> assertEquals(3, rows(a)));
    }

    /**
     * Builds the absolute path of a file under external storage, so that mediaId can look up a
     * file created in setUp.
     */
    private static String pathOf(String path) {
        return new java.io.File(android.os.Environment.getExternalStorageDirectory(), path).getAbsolutePath();
    }

    @Test
    public void filterSearchesOnlyTheFavourites() {
        MainActivity a = openDocs(0);
        waitFor(() -> assertEquals(2, rows(a)));
        // "alphabet" matches too but is no favourite
        ((EditText) a.findViewById(R.id.filterEdit)).setText("alpha");
        waitFor(() -> assertEquals(1, rows(a)));
        assertEquals(0, position(a, "alpha"));
    }

    @Test
    public void anUpdateWhileHiddenStopsWaitingOnceThePageIsGone() {
        MainActivity a = openDocs(0);
        // Hides the page before the broadcast, so the update arrives while the page is not shown.
        a.getFragmentManager().beginTransaction().hide(a.getFragmentManager().findFragmentById(R.id.main)).commitNow();
        a.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
        idle();
        // Replaces the page with a blank fragment, so the hidden page is gone before the clock
        // moves on.
        a.getFragmentManager().beginTransaction().replace(R.id.main, new android.app.Fragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A next task time of zero means the main looper has nothing scheduled, so nothing left by
        // the removed page keeps waiting or reschedules itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
