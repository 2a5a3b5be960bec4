/*
 * Drives MainActivity's search page under Robolectric against six small files written to external
 * storage in setUp. open() seeds the saved preferences so the activity starts on the search page
 * at a chosen spinner type. The helpers then type a query, press search and read sorted titles
 * back from the result fragment's grid; web tests instead read the URL handed to WebViewActivity.
 * Every UI step is followed by idle(), because fragment transactions, loaders and worker threads
 * only deliver when the main looper is drained. tearDown restores the static
 * BaseActivity.isMainBrowserWeb flag, which would otherwise carry into later tests.
 */
package com.telrilio.mymediapro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.layout.WebSearchListActivity;
import com.telrilio.mymediapro.views.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The search page (MainActivity page 6): search by type, by extension, by voice and on the web. */
@RunWith(RobolectricTestRunner.class)
public class MainSearchTest {
    /**
     * Every expected web URL starts with this prefix, and the parameters that follow begin with
     * "&", so expected strings read "search?&...".
     */
    private static final String WEB = "http://www.google.com/search?";
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers MediaProvider under the "media" authority so the page's media queries run
        // against a real provider in the test.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Assertions see titles without extensions, e.g. "blue river.mp3" becomes "blue river".
        // Four names hold "blue" and two hold "red", spread over audio, video, image and two
        // document extensions.
        for (String f : new String[] {"Music/blue river.mp3", "Music/red song.mp3", "Movies/blue film.mp4",
                "Pictures/blue sky.jpg", "Documents/blue notes.pdf", "Documents/red list.txt"}) {
            File file = new File(Environment.getExternalStorageDirectory(), f);
            // The folder is created first because FileOutputStream fails when the parent directory
            // is missing.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Writes the relative path as the content, so no file is empty.
                out.write(f.getBytes());
            }
        }
    }

    @After
    public void tearDown() {
        // webSearchBuildsTheUrlAndOpensItInTheAppOrAnotherApp sets this static to false; resetting
        // it keeps later tests on the in-app browser.
        BaseActivity.isMainBrowserWeb = true;
    }

    /** Opens the search page at the given type, as the page last viewed. */
    private void open(int type) {
        // Uses the same preference file and keys MainActivity restores from. commit() rather than
        // apply() makes the write finish before the activity is built.
        app.getSharedPreferences("base.MainActivity", 0).edit().putInt("SELECTED_PAGE", 6)
                .putInt("SPINNER_POSITION_SEARCH", type).commit();
        // setup() runs create, start and resume, so the search page fragment is attached before
        // draining the looper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Lets fragment transactions, loaders and worker threads finish. */
    private void idle() {
        // Fifteen rounds of draining plus a 20 ms sleep give background work about 300 ms to post
        // back. The last idle runs whatever was posted during the final sleep.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrows unchecked so the helpers need no throws clause.
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // Selecting a spinner item fires its listener on the looper, so the page is only updated
        // after idling.
        idle();
    }

    private AutoCompleteTextView searchEdit() {
        return activity.findViewById(R.id.searchEdit);
    }

    private void search(String query) {
        // The query is typed first because the button reads the box's current text when it builds
        // the search.
        searchEdit().setText(query);
        activity.findViewById(R.id.searchButton).performClick();
        idle();
    }

    private Fragment result() {
        // The result fragment replaces whatever sits in R.id.conteiner, so this returns the latest
        // search's fragment.
        return activity.getFragmentManager().findFragmentById(R.id.conteiner);
    }

    private AbsListView grid() {
        // Cast to AbsListView so the helper works whether the layout uses a list or a grid.
        return (AbsListView) result().getView().findViewById(R.id.grid);
    }

    /**
     * Reads the title column of every remaining row and sorts it, so the assertions do not depend
     * on query order. The cursor is left at its end.
     */
    private static List<String> titles(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex("title")));
        }
        Collections.sort(out);
        return out;
    }

    private List<String> found() {
        // the list fills when its loader's background query is back
        for (int i = 0; i < 30 && (grid().getAdapter() == null || grid().getAdapter().getCount() == 0); i++) {
            idle();
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            // Each adapter item is the cursor moved to that row, so reading the title column
            // yields that row's title.
            Cursor c = (Cursor) grid().getAdapter().getItem(i);
            out.add(c.getString(c.getColumnIndex("title")));
        }
        Collections.sort(out);
        return out;
    }

    private Cursor suggest(String typed) {
        // Runs the suggestion adapter's filter query on the test thread, bypassing the dropdown,
        // and returns the cursor the autocomplete would show.
        return ((SimpleCursorAdapter) searchEdit().getAdapter()).runQueryOnBackgroundThread(typed);
    }

    private String setText(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        return text;
    }

    private void check(int id, boolean on) {
        ((CheckBox) activity.findViewById(id)).setChecked(on);
    }

    /**
     * The web type starts WebViewActivity instead of showing a list. The assertion fails if any
     * other activity was started.
     */
    private String webSearch(String query) {
        search(query);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("url");
    }

    @Test
    public void searchByTypeListsMatchesOfThatTypeAndOpensThem() {
        open(0);
        // Type 0 searches audio: the result fragment is SearchMusic, and only "blue river"
        // matches, because "red song" lacks "blue".
        search("blue");
        assertTrue(result() instanceof SearchMusic);
        assertEquals("[blue river]", found().toString());
        while (shadowOf(app).getNextStartedService() != null) {
            // services the page started by itself
        }
        // The queue was emptied just before, so the next started service is the one this click
        // starts, with the play action.
        grid().performItemClick(null, 0, 0);
        assertEquals("com.telrilio.mymediapro.player.play", shadowOf(app).getNextStartedService().getAction());

        // One case per spinner type from 1 to 4: the expected titles, plus the activity class
        // suffix that opening the first row must start. Type 4 matches all four blue files; for
        // types 3 and 4 the test only checks that some activity starts.
        String[][] cases = {{"[blue film]", "player_video.VideoPlayerActivity"},
                {"[blue sky]", "image.ImagePagerActivity"}, {"[blue notes]", null},
                {"[blue film, blue notes, blue river, blue sky]", null}};
        for (int type = 1; type <= 4; type++) {
            select(R.id.spinnerType, type);
            searchEdit().setText("blue");
            // Uses the keyboard's search action instead of the button, which covers the
            // editor-action path to the same search.
            searchEdit().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            idle();
            assertEquals(cases[type - 1][0], found().toString());
            grid().performItemClick(null, 0, 0);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertNotNull("type " + type + " opens its row", opened);
            if (cases[type - 1][1] != null) {
                assertEquals("com.telrilio.mymediapro." + cases[type - 1][1], opened.getComponent().getClassName());
            }
        }
    }

    @Test
    public void suggestionsOfferMatchingTitlesOfTheType() {
        open(0);
        // Matching ignores case: "RIV" finds "blue river" in the music type. convertToString gives
        // the text the box receives when that suggestion is picked.
        Cursor c = suggest("RIV");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("blue river", ((SimpleCursorAdapter) searchEdit().getAdapter()).convertToString(c));
        // documents leave audio, video and images out
        select(R.id.spinnerType, 3);
        // Type 3 keeps "blue notes" but leaves out "red list" because its title lacks "blue".
        assertEquals("[blue notes]", titles(suggest("blue")).toString());
    }

    @Test
    public void searchByExtensionKeepsTypedOrPickedExtensions() {
        // Type 5 searches by extension. The space-separated "mp3 pdf" plus "blue" match river and
        // notes, not film or sky.
        open(5);
        setText(R.id.editFileType, "mp3 pdf");
        search("blue");
        assertTrue(result() instanceof SearchByExtention);
        assertEquals("[blue notes, blue river]", found().toString());

        // The extension dialog may only appear after several idle rounds, so the loop polls for it
        // up to 50 times.
        activity.findViewById(R.id.listButton).performClick();
        for (int i = 0; i < 50 && !(ShadowAlertDialog.getLatestDialog() instanceof AlertDialog); i++) {
            idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.grid);
        List<String> exts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            exts.add((String) list.getItemAtPosition(i));
        }
        // Each extension present among the six files appears once, in sorted order.
        assertEquals(Arrays.asList("jpg", "mp3", "mp4", "pdf", "txt"), exts);
        // Confirming with only jpg checked replaces the typed "mp3 pdf" with "jpg", so the next
        // search finds only the image.
        list.setItemChecked(0, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("jpg", ((EditText) activity.findViewById(R.id.editFileType)).getText().toString());
        search("blue");
        assertEquals("[blue sky]", found().toString());
        // one extension typed, empty query: every file of that extension
        setText(R.id.editFileType, "txt");
        // An empty query with one extension lists every file of that extension: "red list.txt" is
        // the only txt.
        search("");
        assertEquals("[red list]", found().toString());
    }

    @Test
    public void aLocalSearchGoesIntoTheHistoryThatTheExtensionSuggestionsOffer() throws Exception {
        open(5);
        // A search on this page is stored in MyProvider's history with the query as its title,
        // even when no file matches.
        search("blue whale");
        // The history write happens off the test thread, so this polls up to 500 times at 20 ms,
        // about 10 s, until a row appears.
        for (int i = 0; i < 500 && titles(app.getContentResolver().query(MyProvider.SEARCH_URI, null, null, null, null)).isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The suggestions on this page come from that history: "whale" finds "blue whale",
        // although no file has that title.
        assertEquals("[blue whale]", titles(suggest("whale")).toString());
    }

    @Test
    public void voiceSearchOffersThePhrasesAndSearchesThePickedOne() {
        open(0);
        activity.findViewById(R.id.voiceButton).performClick();
        // The speech request is kept so fake recognizer answers can be delivered against it below.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());

        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("red song", "blue river")));
        // Two phrases show a dialog listing them. Picking position 1 closes it, fills the box with
        // "blue river" and runs the search.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView phrases = (ListView) shadowOf(dialog).getView();
        assertEquals(2, phrases.getCount());
        phrases.performItemClick(null, 1, 1);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("blue river", searchEdit().getText().toString());
        assertEquals("[blue river]", found().toString());

        // An empty phrase list produces the nothing_found toast instead of a dialog.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>()));
        assertEquals(app.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webSearchBuildsTheUrlAndOpensItInTheAppOrAnotherApp() {
        open(7);
        check(R.id.checkboxExactPhrase, true);
        setText(R.id.editExcludeWords, "dogs");
        setText(R.id.editSite, "a.com");
        setText(R.id.editFileType, "pdf");
        String url = webSearch("cats");
        // How the URL is built: exact phrase quotes the query (%22cats%22), the exclude field adds
        // "-dogs", site adds site%3Aa.com and file type adds filetype%3Apdf, all joined with "+"
        // after the default time filter qdr:all.
        assertEquals(WEB + "&tbs=qdr:all&q=%22cats%22+-dogs+site%3Aa.com+filetype%3Apdf", url);

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", url)).setup().get();
        // The in-app viewer loads the url extra. Refresh shows the reload_page toast, and back
        // finishes the viewer.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.findViewById(R.id.refreshButton).performClick();
        assertEquals(app.getString(R.string.reload_page), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.backButton).performClick();
        assertTrue(page.isFinishing());

        // main_browser_web off: another app opens it, or the search fails when none can
        BaseActivity.isMainBrowserWeb = false;
        // With the flag off and nothing resolving ACTION_VIEW, the search shows msg_search_error
        // and starts nothing.
        search("cats");
        assertEquals(app.getString(R.string.msg_search_error), ShadowToast.getTextOfLatestToast());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "some.browser";
        browser.activityInfo.name = "Browser";
        // Registers a resolver for exactly this view intent, so the next search hands the same URL
        // to it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        search("cats");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(url, next.getDataString());
    }

    @Test
    public void webFormRules() {
        open(7);
        // each time change replaces the time filter, and a type change keeps it
        select(R.id.spinnerTime, 1);
        select(R.id.spinnerTime, 2);
        assertEquals(WEB + "&tbs=qdr:d&q=cats", webSearch("cats"));
        // Search type 3 inserts tbm=nws ahead of the kept time filter.
        select(R.id.spinnerSearchType, 3);
        assertEquals(WEB + "&tbm=nws&tbs=qdr:d&q=cats", webSearch("cats"));
        // define and weather apply to web search only, exclude each other, and define comes first
        check(R.id.checkboxWeather, true);
        // Checking weather resets the search type to position 0, dropping tbm=nws.
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerSearchType)).getSelectedItemPosition());
        idle();
        check(R.id.checkboxDefine, true);
        assertFalse(((CheckBox) activity.findViewById(R.id.checkboxWeather)).isChecked());
        check(R.id.checkboxExactPhrase, true);
        setText(R.id.editExcludeWords, "a b");
        // Define puts define%3A before the quoted query, each excluded word gets its own "-", and
        // a trailing "+" is left after the last one.
        assertEquals(WEB + "&tbs=qdr:d&q=define%3A%22cats%22+-a+-b+", webSearch("cats"));
        select(R.id.spinnerSearchType, 6);
        // Type 6 unchecks define and switches the base path to maps, while keeping the time
        // filter, the quotes and the exclusions.
        assertFalse(((CheckBox) activity.findViewById(R.id.checkboxDefine)).isChecked());
        assertEquals("http://www.google.com/maps?&tbs=qdr:d&q=%22cats%22+-a+-b+", webSearch("cats"));
    }

    @Test
    public void webFormIsSavedListedRestoredDeletedAndReset() throws Exception {
        open(7);
        select(R.id.spinnerTime, 2);
        check(R.id.checkboxDefine, true);
        setText(R.id.editSite, "x.org");
        searchEdit().setText("cats");
        // Saving stores the query, the time position, define and site. The loop polls for the
        // saved toast because it can arrive after several idle rounds.
        activity.findViewById(R.id.saveButton).performClick();
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        // Reset clears the fields and checkboxes and returns the time spinner to position 0. The
        // query is cleared by hand next, so the restored value can be told apart.
        activity.findViewById(R.id.resetButton).performClick();
        idle();
        assertEquals("", ((EditText) activity.findViewById(R.id.editSite)).getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkboxDefine)).isChecked());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerTime)).getSelectedItemPosition());
        searchEdit().setText("");

        activity.findViewById(R.id.selectButton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebSearchListActivity.class.getName(), asked.intent.getComponent().getClassName());
        // Building the list activity from the captured intent shows the one saved form.
        WebSearchListActivity list = Robolectric.buildActivity(WebSearchListActivity.class, asked.intent).setup().get();
        ListView rows = list.findViewById(R.id.list);
        assertEquals(1, rows.getCount());
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(app.getString(R.string.web_search_query) + ": cats", ((TextView) row.findViewById(R.id.query)).getText().toString());
        // The time line shows the label followed by the entry at the saved position 2 of the time
        // array.
        assertEquals(app.getString(R.string.time_web) + ": " + app.getResources().getStringArray(R.array.entries_search_in_web_time)[2],
                ((TextView) row.findViewById(R.id.time)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.checkboxDefine)).isChecked());
        rows.performItemClick(row, 0, 0);
        assertTrue(list.isFinishing());
        // Clicking a row finishes the list with a result; passing that result back to the main
        // activity restores every saved field.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals("cats", searchEdit().getText().toString());
        assertEquals("x.org", ((EditText) activity.findViewById(R.id.editSite)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkboxDefine)).isChecked());
        // Exact phrase was not part of the saved form, so define is applied to the unquoted query
        // and the site is appended.
        assertEquals(WEB + "&tbs=qdr:d&q=define%3Acats+site%3Ax.org", webSearch("cats"));

        // the row's menu button deletes it; an empty list says so and closes
        list = Robolectric.buildActivity(WebSearchListActivity.class, asked.intent).setup().get();
        rows = list.findViewById(R.id.list);
        // The row's menu button deletes the saved form, and the adapter count drops to 0.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.menuButton).performClick();
        assertEquals(0, rows.getAdapter().getCount());
        list = Robolectric.buildActivity(WebSearchListActivity.class, asked.intent).setup().get();
        // Reopening the list with nothing saved finishes it at once and shows the nothing_found
        // toast.
        assertTrue(list.isFinishing());
        assertEquals(app.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());
    }
}
