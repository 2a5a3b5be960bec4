/*
 * Exercises full-text search end to end under Robolectric. setUp writes a four-line notes.txt with
 * the shared write helper and turns on BaseActivity.isOpenSearchText. Tests index files through
 * the scan helper from ScanningServicesTest, then start SearchActivity or SearchAllActivity with
 * SearchParameters and a list of file names, and wait in results() for the expandable list or for
 * the activity to finish. Other tests open MainActivity at text search to drive SearchFragment's
 * scan dialog, progress panel, filter spinners and voice input. The static BaseActivity search
 * fields outlive each test, so tearDown resets the ones the tests change.
 */
package com.telrilio.mymediapro.search_text;

import static com.telrilio.mymediapro.search_text_pro.ScanningServicesTest.model;
import static com.telrilio.mymediapro.search_text_pro.ScanningServicesTest.pdf;
import static com.telrilio.mymediapro.search_text_pro.ScanningServicesTest.sampleDoc;
import static com.telrilio.mymediapro.search_text_pro.ScanningServicesTest.scan;
import static com.telrilio.mymediapro.search_text_pro.ScanningServicesTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.reader.ViewerTextActivity;
import com.telrilio.mymediapro.reader.WebViewDocActivity;
import com.telrilio.mymediapro.reader.WebViewLocalActivity;
import com.telrilio.mymediapro.search_text_pro.ScanningBooksService;
import com.telrilio.mymediapro.search_text_pro.ScanningDocService;
import com.telrilio.mymediapro.search_text_pro.ScanningHtmlService;
import com.telrilio.mymediapro.search_text_pro.ScanningTextFilesService;
import com.telrilio.mymediapro.search_text_pro.ViewerDocActivity;
import com.telrilio.mymediapro.search_text_pro.ViewerHtmlActivity;
import com.telrilio.mymediapro.search_text_pro.ViewerPdfActivity;

import com.artifex.mupdflib.MuPDFActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Full-text search: picking files to scan, the search page, the result screens and opening a hit. */
@RunWith(RobolectricTestRunner.class)
public class SearchTextTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File notes;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        notes = write("notes.txt", "Hello brave new world\n\nthe red car is fast\na car that is red\n");
        BaseActivity.isOpenSearchText = true;
    }

    @After
    public void tearDown() {
        // Resets the statics some tests set, so later tests start at type 0 with the html and doc
        // switches off.
        BaseActivity.mSearchType = 0;
        BaseActivity.isOpenSearchHtml = BaseActivity.isOpenSearchDoc = false;
    }

    private static void idle() throws InterruptedException {
        // Three rounds of draining and a 20 ms sleep, about 60 ms in all, then a final drain for
        // anything posted meanwhile.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen on the search page, text search (type 6) chosen. */
    private SearchFragment openTextSearchPage() throws Exception {
        app.getSharedPreferences("base.MainActivity", 0).edit().putInt("SELECTED_PAGE", 6)
                .putInt("SPINNER_POSITION_SEARCH", 6).commit();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Clears the services the page started on its own, so tests see only the ones their clicks
        // trigger.
        shadowOf(app).clearStartedServices();
        return (SearchFragment) a.getFragmentManager().findFragmentById(R.id.conteiner);
    }

    /** Runs SearchActivity (or SearchAllActivity) and waits for its result list or its finish. */
    private static ExpListAdapter results(Activity a) throws Exception {
        ExpandableListView list = a.findViewById(R.id.list);
        // Polls for up to 20 s, draining the main looper every 30 ms, until the activity finishes
        // or the list has an adapter. It returns null when there is no list, which the
        // nothing-found test relies on.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !a.isFinishing()
                && (list == null || list.getExpandableListAdapter() == null)) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
        return list == null ? null : (ExpListAdapter) list.getExpandableListAdapter();
    }

    private Activity search(Class<? extends Activity> cls, int type, String query, String filter, int max, String... books) {
        // The type field is the search mode (0 to 4 here) and filterBook limits the search to one
        // file name, or to all when null. maxResult caps hits per file: 0 returns every hit here,
        // 1 only one.
        SearchParameters p = new SearchParameters();
        p.type = type;
        p.query = query;
        p.filterBook = filter;
        p.maxResult = max;
        // The parameters travel as a Serializable extra, which the tests read back with
        // getSerializableExtra, and the file names as a string list.
        Intent i = new Intent(app, cls).putExtra("EXTRA_PARAM", p)
                .putStringArrayListExtra("EXTRA_BOOKS_LIST", new ArrayList<String>(Arrays.asList(books)));
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private ExpListAdapter searchNotes(int type, String query) throws Exception {
        return results(search(SearchActivity.class, type, query, null, 0, "notes.txt"));
    }

    /**
     * Joins each child's page in list order with spaces, e.g. "3 4" for the two red lines.
     */
    private static String pages(SearchGroupModel g) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.getItemsCount(); i++) {
            sb.append(g.getChildAtPosition(i).getPage()).append(' ');
        }
        return sb.toString().trim();
    }

    // ---- jobs ----

    @Test
    public void scanButtonListsNotScannedFilesAndStartsTheirScan() throws Exception {
        write("a/b.log", "old log");
        pdf("c.pdf", "not a text file");
        // b.log is recorded as already scanned and c.pdf is not of the text type, so the dialog
        // lists only notes.txt.
        MySql.addScanningBook(app, model(new File(notes.getParentFile(), "a/b.log"), "b.log", null));
        SearchFragment f = openTextSearchPage();
        f.getActivity().findViewById(R.id.scanButton).performClick();
        idle();

        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("notes.txt", ((FileModel) list.getAdapter().getItem(0)).getTitle());
        // Confirming with nothing checked shows msg_choose_books and leaves the dialog open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.msg_choose_books), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        d.findViewById(R.id.selectAll).performClick();
        // After select all, confirming starts ScanningTextFilesService with the start action and
        // the chosen FileModels in EXTRA_PARAM, closes the dialog and shows the progress panel.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScanningTextFilesService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.telrilio.fastsearchtextpro.ACTION_START_SCAN", started.getAction());
        ArrayList<FileModel> files = started.getParcelableArrayListExtra("EXTRA_PARAM");
        assertEquals(notes.getAbsolutePath(), files.get(0).getData());
        assertFalse(d.isShowing());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.progressContainer).getVisibility());
    }

    @Test
    public void scanProgressAndDoneShowOnTheSearchPage() throws Exception {
        SearchFragment f = openTextSearchPage();
        View panel = f.getView().findViewById(R.id.progressContainer);
        // A hand-made progress broadcast: the panel shows the percent as "40%", and the progress
        // text begins with the size 3.
        app.sendBroadcast(new Intent("com.telrilio.fastsearchtextpro.BROADCAST_MAIN")
                .putExtra("com.telrilio.mymediapro.EXTRA_ACTION", "com.telrilio.fastsearchtextpro.ACTION_SCAN_IN_PROGRESS")
                .putExtra("com.telrilio.mymediapro.EXTRA_NAME", "notes.txt\n")
                .putExtra("com.telrilio.mymediapro.EXTRA_SIZE", 3).putExtra("com.telrilio.mymediapro.EXTRA_PERCENT", 40));
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("40%", ((TextView) panel.findViewById(R.id.progressPercentText)).getText().toString());
        assertTrue(((TextView) panel.findViewById(R.id.progressText)).getText().toString().startsWith("3 "));

        // A real scan finishing hides the panel, shows scanning_complete and adds the file to the
        // filter spinner at position 1, after the existing first entry.
        scan(ScanningTextFilesService.class, model(notes, "notes.txt", "text/plain"));
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(app.getString(R.string.scanning_complete), ShadowToast.getTextOfLatestToast());
        Spinner filter = f.getView().findViewById(R.id.spinnerFilteBook);
        assertEquals(2, filter.getAdapter().getCount());
        assertEquals("notes.txt", filter.getAdapter().getItem(1));
    }

    @Test
    public void searchGroupsHitsByFileWithHighlightedSnippets() throws Exception {
        scan(ScanningTextFilesService.class, model(notes, "notes.txt", "text/plain"));
        Activity a = search(SearchActivity.class, 0, "red car", null, 0, "notes.txt");
        ExpListAdapter r = results(a);

        assertEquals(1, r.getGroupCount());
        SearchGroupModel g = r.getGroup(0);
        assertEquals("notes.txt", g.getName());
        assertEquals("3 4", pages(g));
        assertEquals("the <B>red</B> <B>car</B> is fast", g.getChildAtPosition(0).getContent());
        assertTrue(((ExpandableListView) a.findViewById(R.id.list)).isGroupExpanded(0));
    }

    @Test
    public void hitOpensTheTextReaderAtItsLineAndTheGroupButtonOpensTheFile() throws Exception {
        scan(ScanningTextFilesService.class, model(notes, "notes.txt", "text/plain"));
        Activity a = search(SearchActivity.class, 1, "red car", null, 0, "notes.txt");
        results(a);
        ExpandableListView list = a.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 0);

        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewerTextActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("page"));
        // The viewer receives the line number as a string page and the highlighted snippet as
        // content.
        assertEquals("the <B>red</B> <B>car</B> is fast", open.getStringExtra("content"));

        // The group's open button opens the whole file by path, with no page.
        list.getChildAt(1).findViewById(R.id.menuOpen).performClick();
        open = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewerTextActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(notes.getAbsolutePath(), open.getStringExtra("fileName"));
        assertNull(open.getStringExtra("page"));
    }

    @Test
    public void searchAllLooksInEveryIndexAndOpensPdfHitsAtTheirPage() throws Exception {
        scan(ScanningTextFilesService.class, model(notes, "notes.txt", "text/plain"));
        // The pdf helper writes one page per string, so "red roses" lands on page 2.
        File book = pdf("roses.pdf", "white roses", "red roses");
        scan(ScanningBooksService.class, model(book, "roses", "application/pdf"));
        BaseActivity.mSearchType = 4;
        // With mSearchType 4 and no file names, the search returns one group from the text index
        // and one from the pdf index.
        Activity a = search(SearchAllActivity.class, 0, "red", null, 0);
        ExpListAdapter r = results(a);

        assertEquals(2, r.getGroupCount());
        // The test does not fix the group order, so it finds the pdf group by its type 1; the text
        // group has type 0.
        int pdfGroup = r.getGroup(0).getType() == 1 ? 0 : 1;
        assertEquals("roses", r.getGroup(pdfGroup).getName());
        assertEquals(0, r.getGroup(1 - pdfGroup).getType());
        ExpandableListView list = a.findViewById(R.id.list);
        list.expandGroup(pdfGroup);
        idle();
        list.performItemClick(list.getChildAt(pdfGroup + 1), pdfGroup + 1, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewerPdfActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("start_page"));

        list.getChildAt(pdfGroup + 1).findViewById(R.id.menuOpen).performClick();
        open = shadowOf(a).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), open.getComponent().getClassName());
        // ViewerPdfActivity gets the page as the string "2", while MuPDFActivity gets the same
        // page as the int 1, one lower.
        assertEquals(1, open.getIntExtra("start_page", -1));
    }

    @Test
    public void htmlAndDocHitsOpenTheirViewersAtThePageAndTheGroupButtonOpensTheFile() throws Exception {
        BaseActivity.isOpenSearchHtml = BaseActivity.isOpenSearchDoc = true;
        File html = write("site.html", "<body><p>red roses</p><p>blue bold sky</p></body>");
        scan(ScanningHtmlService.class, model(html, "site", "text/html"));
        File doc = sampleDoc("sample.doc");
        scan(ScanningDocService.class, model(doc, "sample", "application/msword"));
        // Each case holds the search type, the indexed name, the file, the viewer a hit opens and
        // the viewer the open button starts. In the html "bold" is in the second paragraph, which
        // is asserted as page 2.
        Object[][] cases = {{2, "site", html, ViewerHtmlActivity.class, WebViewLocalActivity.class},
                {3, "sample", doc, ViewerDocActivity.class, WebViewDocActivity.class}};
        for (Object[] c : cases) {
            BaseActivity.mSearchType = (Integer) c[0];
            Activity a = search(SearchActivity.class, 0, "bold", null, 0, (String) c[1]);
            assertEquals("2", pages(results(a).getGroup(0)));
            ExpandableListView list = a.findViewById(R.id.list);
            list.performItemClick(list.getChildAt(1), 1, 0);
            Intent open = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) c[3]).getName(), open.getComponent().getClassName());
            assertEquals("2", open.getStringExtra("page"));

            list.getChildAt(1).findViewById(R.id.menuOpen).performClick();
            open = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) c[4]).getName(), open.getComponent().getClassName());
            assertEquals(((File) c[2]).getAbsolutePath(), open.getStringExtra("fileName"));
        }
    }

    // ---- rules and branches ----

    @Test
    public void eachSearchModeMatchesItsOwnWay() throws Exception {
        scan(ScanningTextFilesService.class, model(notes, "notes.txt", "text/plain"));
        assertEquals("3", pages(searchNotes(1, "red car").getGroup(0)));   // phrase: words in order
        assertEquals("3 4", pages(searchNotes(2, "RED").getGroup(0)));     // simple: lower-cased
        assertEquals("1", pages(searchNotes(3, "wor*").getGroup(0)));      // wildcard
        SearchGroupModel fuzzy = searchNotes(4, "wrld").getGroup(0);
        assertEquals("Hello brave new <B>world</B>", fuzzy.getChildAtPosition(0).getContent());
        // With maxResult 1, only one of the two red lines is kept.
        assertEquals(1, results(search(SearchActivity.class, 0, "red", null, 1, "notes.txt")).getGroup(0).getItemsCount());
    }

    @Test
    public void noHitAnotherFileFilterOrAnEmptyIndexSaysNothingFound() throws Exception {
        // Before any scan the index is empty, so the activity finishes at once with the
        // nothing_found toast.
        Activity empty = search(SearchActivity.class, 0, "red", null, 0, "notes.txt");
        assertTrue(empty.isFinishing());
        idle();
        assertEquals(app.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());

        scan(ScanningTextFilesService.class, model(notes, "notes.txt", "text/plain"));
        // Reset so the next assertion sees a new toast, not the one left from the empty search.
        ShadowToast.reset();
        // The filter "other.txt" excludes notes.txt, so no list adapter is set and the activity
        // finishes.
        Activity other = search(SearchActivity.class, 0, "red", "other.txt", 0, "notes.txt");
        assertNull(results(other));
        assertTrue(other.isFinishing());
        assertEquals(app.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyQuerySaysSoAndFileFilterResetsWhenTheTypeChanges() throws Exception {
        scan(ScanningTextFilesService.class, model(notes, "notes.txt", "text/plain"));
        scan(ScanningBooksService.class, model(pdf("b.pdf", "red book"), "b", "application/pdf"));
        SearchFragment f = openTextSearchPage();
        // An empty query only shows the empty_query toast.
        f.performSearch(f.getActivity(), "");
        assertEquals(app.getString(R.string.empty_query), ShadowToast.getTextOfLatestToast());

        Spinner filter = f.getView().findViewById(R.id.spinnerFilteBook);
        // Position 1 is notes.txt, added after the scan; idling 200 ms lets the spinner's
        // selection callback run.
        filter.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        f.performSearch(f.getActivity(), "red");
        SearchParameters p = (SearchParameters) shadowOf(app).getNextStartedActivity().getSerializableExtra("EXTRA_PARAM");
        assertEquals("notes.txt", p.filterBook);

        Spinner type = f.getView().findViewById(R.id.spinnerfileType);
        // Changing the type spinner to 1 clears the file filter and stores 1 in
        // BaseActivity.mSearchType.
        type.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        f.performSearch(f.getActivity(), "red");
        p = (SearchParameters) shadowOf(app).getNextStartedActivity().getSerializableExtra("EXTRA_PARAM");
        assertNull(p.filterBook);
        assertEquals(1, BaseActivity.mSearchType);
    }

    @Test
    public void aSpokenPhrasePickedFromTheListIsSearched() throws Exception {
        scan(ScanningTextFilesService.class, model(notes, "notes.txt", "text/plain"));
        SearchFragment f = openTextSearchPage();
        // Recognizer results delivered straight to the fragment show the phrase list. Picking
        // position 1 starts a search whose query is "red car".
        f.onActivityResult(20, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList("blue car", "red car"))));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) shadowOf(d).getView()).performItemClick(null, 1, 1);
        assertFalse(d.isShowing());
        SearchParameters p = (SearchParameters) shadowOf(app).getNextStartedActivity().getSerializableExtra("EXTRA_PARAM");
        assertEquals("red car", p.query);
    }

    @Test
    public void deselectAllLeavesNothingToScanAndThePdfTypeListsThePdf() throws Exception {
        pdf("c.pdf", "a pdf");
        SearchFragment f = openTextSearchPage();
        ((Spinner) f.getView().findViewById(R.id.spinnerfileType)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        f.getActivity().findViewById(R.id.scanButton).performClick();
        idle();

        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("c.pdf", ((FileModel) list.getAdapter().getItem(0)).getData().replaceAll(".*/", ""));
        d.findViewById(R.id.selectAll).performClick();
        // Selecting all and then deselecting all leaves nothing checked. Confirming then warns,
        // keeps the dialog open and starts no service.
        d.findViewById(R.id.deselectAll).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.msg_choose_books), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
