/*
 * Builds fixture files on external storage (text, PDFs made with PDFBox, and copies of a bundled
 * .doc) and wraps them as FileModels in a start intent. scan feeds that intent synchronously to a
 * fresh service. Each test then reads back three results: the service's Lucene index folder
 * through index, the scanned-books table through scanned, and the broadcast progress events
 * through events. Subclasses that call stopScan from notify simulate a stop pressed mid-scan. The
 * static mIsInProccess flag is shared by every service class and is reset after each test. The
 * public helpers are also used by the reader and search tests.
 */
package com.telrilio.mymediapro.search_text_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.search_text.FileModel;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Scanning services: each indexes its files into its own folder, records them and reports. */
@RunWith(RobolectricTestRunner.class)
public class ScanningServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearFlag() {
        // mIsInProccess is static and outlives each test. One test sets it to true, and a flag
        // left set would make every later scan drop its start request.
        ScanningTextFilesService.mIsInProccess.set(false);
    }

    // ---- helpers, also used by the search and reader tests ----

    public static File write(String name, String text) throws Exception {
        // Files live under external storage. mkdirs lets names that include a folder, such as
        // "site/page.html", be written, and the text is stored as UTF-8.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * Builds a PDF with one page per string, each drawing its text in 12-point Helvetica at (50,
     * 700). Each content stream is closed before the next page is added, and try-with-resources
     * closes the document after it is saved.
     */
    public static File pdf(String name, String... pages) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (PDDocument d = new PDDocument()) {
            for (String text : pages) {
                PDPage p = new PDPage();
                d.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    cs.newLineAtOffset(50, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            d.save(f);
        }
        return f;
    }

    public static File sampleDoc(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        // The bundled /sample.doc replaces any earlier copy, so tests can reuse a name. The
        // asserts show its two paragraphs are "Sample document" and "Second paragraph with bold
        // words.".
        try (InputStream in = ScanningServicesTest.class.getResourceAsStream("/sample.doc")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    public static FileModel model(File f, String title, String mime) {
        // Every model gets the id "1" and an absolute data path.
        FileModel m = new FileModel();
        m.setId("1");
        m.setData(f.getAbsolutePath());
        m.setTitle(title);
        m.setMime(mime);
        return m;
    }

    public static Intent start(FileModel... files) {
        ArrayList<FileModel> list = new ArrayList<FileModel>();
        for (FileModel m : files) {
            list.add(m);
        }
        // The models go into the start action under the key "EXTRA_PARAM", which is the request
        // form the services read.
        return new Intent("com.telrilio.fastsearchtextpro.ACTION_START_SCAN").putParcelableArrayListExtra("EXTRA_PARAM", list);
    }

    /** Runs one start request through a fresh service of the given class, as its worker would. */
    public static <T extends ScanningTextFilesService> T scan(Class<T> cls, FileModel... files) {
        // onHandleIntent is called directly on the test thread, so the scan has finished when it
        // returns. The destroyed instance is still returned for inspection.
        ServiceController<T> c = Robolectric.buildService(cls).create();
        c.get().onHandleIntent(start(files));
        c.destroy();
        return c.get();
    }

    /** page -> contents of every document in the index folder, as "name|page" keys. */
    public static TreeMap<String, String> index(Context ctx, String dir) throws Exception {
        TreeMap<String, String> docs = new TreeMap<String, String>();
        // Opens the app-private folder the service wrote into. The TreeMap orders the keys so that
        // toString is stable, and each key joins name and page, e.g. "notes.txt|3".
        FSDirectory d = FSDirectory.open(ctx.getDir(dir, Context.MODE_PRIVATE));
        IndexReader r = IndexReader.open(d);
        for (int i = 0; i < r.maxDoc(); i++) {
            // maxDoc also counts deleted slots, so these are skipped.
            if (r.isDeleted(i)) {
                continue;
            }
            docs.put(r.document(i).get("name") + "|" + r.document(i).get("page"), r.document(i).get("contents"));
        }
        r.close();
        d.close();
        return docs;
    }

    private List<String> events() {
        List<String> out = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only the main broadcasts are kept, and each action extra is cut to the part after
            // its last underscore, so an action ending in "_DONE" becomes "DONE".
            if ("com.telrilio.fastsearchtextpro.BROADCAST_MAIN".equals(i.getAction())) {
                String a = i.getStringExtra("com.telrilio.mymediapro.EXTRA_ACTION");
                out.add(a.substring(a.lastIndexOf('_') + 1));
            }
        }
        return out;
    }

    private List<String> scanned() {
        List<String> out = new ArrayList<String>();
        // Each row of the scanned-books table, ordered by title, is returned as "title mime".
        Cursor c = app.getContentResolver().query(MyProvider.SCANNING_BOOKS_URI, null, null, null, "title");
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex("title")) + " " + c.getString(c.getColumnIndex("mime")));
        }
        c.close();
        return out;
    }

    // ---- jobs ----

    @Test
    public void textScanIndexesEachLineAndRecordsTheFile() throws Exception {
        File f = write("notes.txt", "Hello brave new world\n\nthe red car is fast\n");
        scan(ScanningTextFilesService.class, model(f, "notes.txt", "text/plain"));

        TreeMap<String, String> docs = index(app, "index");
        assertEquals("{notes.txt|1=Hello brave new world, notes.txt|3=the red car is fast}", docs.toString());
        assertEquals("[notes.txt text/plain]", scanned().toString());
        assertEquals("[PROGRESS, PROGRESS, DONE]", events().toString());
        assertFalse(ScanningTextFilesService.isScanning());
    }

    @Test
    public void scanServiceRunsInTheForegroundUnderItsNotificationId() {
        ServiceController<ScanningTextFilesService> c = Robolectric.buildService(ScanningTextFilesService.class).create();
        // Creating the service alone already puts it in the foreground under NOTIFY_ID.
        assertEquals(ScanningTextFilesService.NOTIFY_ID, shadowOf(c.get()).getLastForegroundNotificationId());
        c.destroy();
    }

    @Test
    public void pdfScanIndexesEachPage() throws Exception {
        File f = pdf("books/guide.pdf", "first page about cats", "second page about dogs");
        scan(ScanningBooksService.class, model(f, "guide", "application/pdf"));

        TreeMap<String, String> docs = index(app, "index_book");
        assertEquals(2, docs.size());
        assertTrue(docs.get("guide|1"), docs.get("guide|1").contains("cats"));
        assertTrue(docs.get("guide|2"), docs.get("guide|2").contains("dogs"));
        assertEquals("[guide application/pdf]", scanned().toString());
        // Each service uses its own folder, so a PDF scan writes to index_book and leaves the text
        // folder "index" empty.
        assertEquals(0, app.getDir("index", Context.MODE_PRIVATE).list().length);
    }

    @Test
    public void htmlScanIndexesOnePagePerLine() throws Exception {
        // The title and the script are not indexed. The h1, the text on each side of the br, and
        // the div become pages 1 to 4.
        File f = write("site/page.html", "<html><head><title>t</title><script>var x=1;</script></head><body>"
                + "<h1>Garden notes</h1><p>Roses need sun<br>Tulips need water</p><div>Weeds</div></body></html>");
        scan(ScanningHtmlService.class, model(f, "page", "text/html"));

        assertEquals("{page|1=Garden notes, page|2=Roses need sun, page|3=Tulips need water, page|4=Weeds}",
                index(app, "index_html").toString());
        assertEquals("[page text/html]", scanned().toString());
    }

    @Test
    public void docScanIndexesPlainTextLines() throws Exception {
        File f = sampleDoc("word/sample.doc");
        scan(ScanningDocService.class, model(f, "sample", "application/msword"));

        TreeMap<String, String> docs = index(app, "index_doc");
        assertEquals("{sample|1=Sample document, sample|2=Second paragraph with bold words.}", docs.toString());
        assertEquals("[sample application/msword]", scanned().toString());
    }

    // ---- rules and branches ----

    /** Stops the scan after its first indexed line, as the stop button does mid-scan. */
    public static class StoppedHtmlService extends ScanningHtmlService {
        @Override
        protected void notify(int progress, String bookName) {
            super.notify(progress, bookName);
            // stopScan is called from inside the first progress report, so the scan is stopped
            // while it is still running.
            stopScan(this);
        }
    }

    @Test
    public void stopScanStopsAnHtmlScanAtTheNextLineAndDropsItsLines() throws Exception {
        File f = write("stop.html", "<body><p>one</p><p>two</p><p>three</p></body>");
        scan(StoppedHtmlService.class, model(f, "stop", "text/html"));

        // A stopped scan leaves its index empty and adds no row to the table. The events expected
        // are ABORT, PROGRESS and DONE.
        assertEquals("{}", index(app, "index_html").toString());
        assertTrue(scanned().isEmpty());
        assertEquals("[ABORT, PROGRESS, DONE]", events().toString());
        assertFalse(ScanningTextFilesService.isScanning());
    }

    public static class StoppedTextService extends ScanningTextFilesService {
        @Override
        protected void notify(int progress, String bookName) {
            super.notify(progress, bookName);
            stopScan(this);
        }
    }

    public static class StoppedBooksService extends ScanningBooksService {
        @Override
        protected void notify(int progress, String bookName) {
            super.notify(progress, bookName);
            stopScan(this);
        }
    }

    public static class StoppedDocService extends ScanningDocService {
        @Override
        protected void notify(int progress, String bookName) {
            super.notify(progress, bookName);
            stopScan(this);
        }
    }

    @Test
    public void stopScanStopsTextPdfAndDocScansAfterTheirFirstPageAndDropsIt() throws Exception {
        // Each case names the stopping service, its file and the index folder that must stay
        // empty.
        Object[][] cases = {
                {StoppedTextService.class, model(write("stop.txt", "one\ntwo\nthree"), "stop.txt", "text/plain"), "index"},
                {StoppedBooksService.class, model(pdf("stop.pdf", "one", "two", "three"), "stop", "application/pdf"), "index_book"},
                {StoppedDocService.class, model(sampleDoc("stop.doc"), "stop", "application/msword"), "index_doc"}};
        for (Object[] c : cases) {
            // Broadcasts are cleared for each case, so events reads only this service's reports.
            shadowOf(app).clearBroadcastIntents();
            @SuppressWarnings("unchecked")
            Class<? extends ScanningTextFilesService> cls = (Class<? extends ScanningTextFilesService>) c[0];
            scan(cls, (FileModel) c[1]);

            assertEquals(cls.getName(), 0, index(app, (String) c[2]).size());
            assertTrue(cls.getName(), scanned().isEmpty());
            List<String> events = events();
            // The check requires only that DONE comes last and that ABORT appears somewhere among
            // the events.
            assertEquals(cls.getName() + events, "DONE", events.get(events.size() - 1));
            assertTrue(cls.getName() + events, events.contains("ABORT"));
            assertFalse(cls.getName(), ScanningTextFilesService.isScanning());
        }
    }

    @Test
    public void startRequestDroppedDuringAScanLeavesThatScanRunning() throws Exception {
        File f = pdf("late.pdf", "late text");
        ScanningTextFilesService.mIsInProccess.set(true); // another service is scanning
        // With the flag already set, the request is dropped. Nothing is recorded or broadcast, and
        // the flag stays true for the scan that owns it.
        scan(ScanningBooksService.class, model(f, "late", "application/pdf"));

        assertTrue(ScanningTextFilesService.isScanning());
        assertTrue(scanned().isEmpty());
        assertTrue(events().isEmpty());
    }

    @Test
    public void fileWithOnlyEmptyLinesIsReportedAndNotRecorded() throws Exception {
        // blank.txt holds only newlines, and gone.txt is deleted before the scan. Both are sent
        // with a null mime.
        File f = write("blank.txt", "\n\n\n");
        File g = write("gone.txt", "x");
        g.delete();
        scan(ScanningTextFilesService.class, model(f, "blank.txt", null), model(g, "gone.txt", null));

        assertTrue(scanned().isEmpty());
        // A single ABORT is expected for the two files, and its message ends with the blank file's
        // name.
        assertEquals("[ABORT, DONE]", events().toString());
        String msg = shadowOf(app).getBroadcastIntents().get(events().indexOf("ABORT")).getStringExtra("EXTRA_PARAM");
        assertTrue(msg, msg.endsWith("blank.txt"));
    }
}
