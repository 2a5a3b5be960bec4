/*
 * Drives the four reader activities (plain text, Word .doc, HTML and PDF page text) the way a
 * search hit would open them, with Intent extras built by start and open. It then checks the
 * rendered TextView, the page buttons, the menu actions and the intents those actions start.
 * Rendering runs on a worker thread, so every step that triggers it is followed by rendered, which
 * polls the progress view while draining the main looper. Fixture files come from the static
 * helpers in ScanningServicesTest. Robolectric shadows record the started activities, dialogs,
 * toasts and clipboard listeners that the assertions read.
 */
package com.telrilio.mymediapro.search_text_pro;

import static com.telrilio.mymediapro.search_text_pro.ScanningServicesTest.sampleDoc;
import static com.telrilio.mymediapro.search_text_pro.ScanningServicesTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.reader.ViewerTextActivity;
import com.telrilio.mymediapro.reader.WebViewLocalActivity;

import org.apache.poi.hwpf.HWPFDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowClipboardManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collection;

/** The readers a search hit opens: text, .doc, HTML and PDF page text. */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent from extras given as alternating key and value strings, so an odd count
     * throws on the missing value. Every extra goes in as a String, page numbers included. setup
     * runs the whole create, start and resume sequence before rendered waits for the first load.
     * The controller is returned so callers can destroy the activity later.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> cls, String... extras) throws Exception {
        Intent i = new Intent(app, cls);
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        rendered(c.get());
        return c;
    }

    private <T extends Activity> T open(Class<T> cls, String... extras) throws Exception {
        return start(cls, extras).get();
    }

    /** Waits until the worker thread has rendered (progress hidden) or the reader closed. */
    private static <T extends Activity> T rendered(T a) throws Exception {
        // Gives up after 20 seconds, or as soon as the activity is finishing, because a reader
        // that closes never hides its progress view. Each 20 ms pause lets the worker thread run,
        // and idle then executes whatever it posted to the main looper. The final 50 ms sleep and
        // idle catch a result posted just after the progress view was hidden.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !a.isFinishing()
                && a.findViewById(R.id.progress).getVisibility() == View.VISIBLE) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.content)).getText().toString();
    }

    /** The text shown in bold. */
    private static String bold(Activity a) {
        // Reads only the first StyleSpan and returns null when there is none. The asserts show
        // that the reader bolds the whole hit snippet with its <B> tags removed, so "<B>$5</B>
        // (net)" yields "$5 (net)".
        Spanned s = (Spanned) ((TextView) a.findViewById(R.id.content)).getText();
        StyleSpan[] b = s.getSpans(0, s.length(), StyleSpan.class);
        return b.length == 0 ? null : s.subSequence(s.getSpanStart(b[0]), s.getSpanEnd(b[0])).toString();
    }

    private static File longText() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 303; i++) {
            sb.append("Line ").append(i).append(i == 250 ? " needle" : "").append(" of a long text file, long enough to be shown on five separate pages.\n");
        }
        return write("long.txt", sb.toString());
    }

    // ---- jobs ----

    @Test
    public void textReaderOpensALongFileAtTheHitPage() throws Exception {
        File f = longText();
        ViewerTextActivity a = open(ViewerTextActivity.class, "fileName", f.getPath(), "title", "long.txt",
                "page", "250", "content", "<B>needle</B>");

        assertEquals(View.VISIBLE, a.findViewById(R.id.pagination).getVisibility());
        assertEquals(Color.BLUE, ((TextView) a.findViewById(R.id.five)).getCurrentTextColor());
        assertTrue(text(a), text(a).startsWith("245.\t\tLine 245 "));
        assertTrue(text(a), text(a).contains("250.\t\tLine 250 needle") && text(a).contains("303.\t\tLine 303"));

        a.findViewById(R.id.one).performClick();
        rendered(a);
        assertTrue(text(a), text(a).startsWith("1.\t\tLine 1 ") && text(a).contains("61.\t\tLine 61 ") && !text(a).contains("62."));
    }

    /**
     * A page of 400 lies past the 303 lines, so the reader falls back to the last page, page five,
     * instead of closing.
     */
    @Test
    public void textReaderShowsTheLastPageForALineBeyondTheFile() throws Exception {
        ViewerTextActivity a = open(ViewerTextActivity.class, "fileName", longText().getPath(), "page", "400");
        assertEquals(Color.BLUE, ((TextView) a.findViewById(R.id.five)).getCurrentTextColor());
        assertTrue(text(a), text(a).endsWith("Line 303 of a long text file, long enough to be shown on five separate pages.\n"));
    }

    @Test
    public void textReaderShowsMarkupCharactersAsWritten() throws Exception {
        // Characters such as <, > and & in a text file are shown unchanged. The hit, with its tags
        // removed, is still found and bolded.
        File f = write("code.txt", "if (a<b && c>d) return;\ntotal: $5 (net)\n");
        ViewerTextActivity a = open(ViewerTextActivity.class, "fileName", f.getPath(), "content", "<B>$5</B> (net)");
        assertEquals("$5 (net)", bold(a));
        assertEquals("if (a<b && c>d) return;\ntotal: $5 (net)\n", text(a));
    }

    /**
     * Line numbers are off until the menu item turns them on, which also stores show_lines as
     * true. Sharing still sends the file text without the "N.\t\t" prefixes.
     */
    @Test
    public void textReaderTogglesLineNumbersAndSharesTheText() throws Exception {
        File f = write("short.txt", "first line\nsecond line\n");
        ViewerTextActivity a = open(ViewerTextActivity.class, "fileName", f.getPath(), "title", "short.txt");
        assertEquals("first line\nsecond line\n", text(a));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuNumber));
        rendered(a);
        assertEquals("1.\t\tfirst line\n2.\t\tsecond line\n", text(a));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_lines", false));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuShare));
        // The share action starts a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("first line\nsecond line\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void textReaderSettingsKeepSizeColourAndPagesInPreferences() throws Exception {
        File f = longText();
        ViewerTextActivity a = open(ViewerTextActivity.class, "fileName", f.getPath(), "title", "long.txt");
        TextView content = a.findViewById(R.id.content);
        float size = content.getTextSize();

        // OK with nothing changed keeps the size
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettingReader));
        // Pressing OK without changing anything must leave the text size as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(size, content.getTextSize(), 0.01f);

        // a colour picked in the colour dialog is kept
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettingReader));
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        settings.findViewById(R.id.colorPicker).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The idle lets the freshly shown picker dialog finish its pending work before the touch
        // is dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        View satVal = picker.findViewById(R.id.ambilwarna_viewSatBri);
        long t = SystemClock.uptimeMillis();
        // The touch lands at x 10000 on the top row, beyond the right edge of the
        // saturation/brightness view. The asserts below expect the colour chosen this way to be
        // red, stored under PREF_READER_COLOR and applied to the text.
        satVal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10000, 0, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((CheckBox) settings.findViewById(R.id.checkboxRawText)).setChecked(true);
        // Confirming the settings with raw text checked re-renders the file, hence the wait.
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rendered(a);
        int picked = PreferenceManager.getDefaultSharedPreferences(app).getInt(ViewerTextActivity.PREF_READER_COLOR, 0);
        assertEquals(Color.RED, picked);
        assertEquals(picked, content.getCurrentTextColor());

        // Reopening the settings and pressing OK again must keep both the stored colour and the
        // original size.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettingReader));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(picked, content.getCurrentTextColor());
        assertEquals(size, content.getTextSize(), 0.01f);

        // the raw-text re-render keeps one page list of 303 lines: page 5 is lines 245 to 303
        a.findViewById(R.id.five).performClick();
        rendered(a);
        assertTrue(text(a), text(a).startsWith("Line 245 ") && text(a).endsWith("Line 303 of a long text file, long enough to be shown on five separate pages.\n"));
    }

    @Test
    public void docReaderShowsTheHitLineOnTheLastPage() throws Exception {
        // The document is built from the sample. 301 lines, each ending in \r (Word's paragraph
        // mark), are inserted before its first paragraph and the result is written to long.doc.
        File f = new File(Environment.getExternalStorageDirectory(), "long.doc");
        HWPFDocument d = new HWPFDocument(new FileInputStream(sampleDoc("s.doc")));
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 301; i++) {
            sb.append("Line ").append(i).append(" of the long Word document, with words enough to pass the size.\r");
        }
        d.getRange().getParagraph(0).insertBefore(sb.toString());
        try (FileOutputStream out = new FileOutputStream(f)) {
            d.write(out);
        }
        // 303 lines: the two of the sample come after the 301 inserted ones
        ViewerDocActivity a = open(ViewerDocActivity.class, "fileName", f.getPath(), "title", "long",
                "page", "303", "content", "<B>bold</B>");

        // A document this large must still render rather than close the reader.
        assertFalse(a.isFinishing());
        assertEquals(Color.BLUE, ((TextView) a.findViewById(R.id.five)).getCurrentTextColor());
        assertTrue(text(a), text(a).endsWith("303.\t\tSecond paragraph with bold words.\n"));

        // a line beyond the last one shows the last page
        a = open(ViewerDocActivity.class, "fileName", f.getPath(), "title", "long", "page", "400", "content", "<B>bold</B>");
        assertEquals(Color.BLUE, ((TextView) a.findViewById(R.id.five)).getCurrentTextColor());
        assertTrue(text(a), text(a).endsWith("303.\t\tSecond paragraph with bold words.\n"));
    }

    @Test
    public void docReaderSavesPlainTextAndOpensTheDocument() throws Exception {
        // sample.doc is shown as its two paragraphs, one per line.
        File f = sampleDoc("sample.doc");
        ViewerDocActivity a = open(ViewerDocActivity.class, "fileName", f.getPath(), "title", "sample", "page", "2");
        assertEquals("Sample document\nSecond paragraph with bold words.\n", text(a));

        // Save writes the plain text under "All Text From Files" and reports with a toast. The
        // loop waits up to 10 seconds for that toast, idling the main looper so it can appear,
        // before the file is read.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuSave));
        File saved = new File(Environment.getExternalStorageDirectory(), "All Text From Files/2_sample.txt");
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").startsWith("Sample document\nSecond paragraph"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("2_sample.txt"));

        // Open passes the original .doc path on in the "path" extra.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuOpen));
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(f.getPath(), web.getStringExtra("path"));
    }

    @Test
    public void htmlReaderHighlightsNumbersLinesAndOpensThePage() throws Exception {
        // The HTML tags are dropped and each block element becomes its own line. The number toggle
        // and Open then act as in the text reader, with Open starting WebViewLocalActivity.
        File f = write("page.html", "<body><h1>Garden</h1><p>Roses need sun</p></body>");
        ViewerHtmlActivity a = open(ViewerHtmlActivity.class, "fileName", f.getPath(), "title", "page",
                "page", "2", "h_text", "<B>Roses</B>");
        assertEquals("Garden\nRoses need sun\n", text(a));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuNumber));
        rendered(a);
        assertEquals("1.\t\tGarden\n2.\t\tRoses need sun\n", text(a));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuOpen));
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewLocalActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(f.getPath(), web.getStringExtra("path"));
    }

    @Test
    public void htmlReaderShowsTheHitAndMarkupCharactersAsWritten() throws Exception {
        // The entities &lt; &gt; &amp; are shown as <, > and &. The hit is found despite the $ and
        // the parentheses in it, and it is bolded whole.
        File f = write("shop.html", "<body><p>Price: $5 (cheap)</p><p>if a &lt;b&gt; &amp;&amp; c</p></body>");
        ViewerHtmlActivity a = open(ViewerHtmlActivity.class, "fileName", f.getPath(), "h_text", "Price: $<B>5</B> (cheap)");
        assertEquals("Price: $5 (cheap)", bold(a));
        assertEquals("Price: $5 (cheap)\nif a <b> && c\n", text(a));
    }

    @Test
    public void readersKeepOneClipboardListenerAndIgnoreNonTextClips() throws Exception {
        // Robolectric's static listeners collection is read by reflection to count the registered
        // clipboard listeners.
        Collection<?> listeners = ReflectionHelpers.getStaticField(ShadowClipboardManager.class, "listeners");
        // One reader of each kind is started. The PDF reader takes its page text straight from the
        // content extra, with no file.
        ActivityController<?>[] readers = {
                start(ViewerTextActivity.class, "fileName", write("c.txt", "some text\n").getPath()),
                start(ViewerDocActivity.class, "fileName", sampleDoc("c.doc").getPath()),
                start(ViewerHtmlActivity.class, "fileName", write("c.html", "<p>some text</p>").getPath()),
                start(ViewerPdfActivity.class, "content", "some text\n")};
        // Toggling line numbers re-renders each reader. The count below must still be four, so a
        // re-render must not register a second listener.
        for (ActivityController<?> c : readers) {
            c.get().onOptionsItemSelected(new RoboMenuItem(R.id.menuNumber));
            rendered(c.get());
        }
        // a clip with no text (a link) reaches every listener
        ClipboardManager clips = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A raw URI clip carries no text. Setting it must not disturb the readers, and there is
        // still one listener per reader.
        clips.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://media/1")));
        assertEquals(4, listeners.size());
        for (ActivityController<?> c : readers) {
            // Destroying each reader unregisters its listener, leaving none.
            c.destroy();
        }
        assertEquals(0, listeners.size());
    }

    @Test
    public void pdfReaderShowsThePageTextAndOpensThePdfAtThatPage() throws Exception {
        // The PDF holds the two given strings as its pages 1 and 2.
        File f = ScanningServicesTest.pdf("p.pdf", "one", "two red apples");
        ViewerPdfActivity a = open(ViewerPdfActivity.class, "fileName", f.getPath(), "title", "p",
                "start_page", "2", "content", "two red apples\n", "h_text", "<B>red</B>");
        assertEquals("two red apples\n", text(a));
        // The action bar title puts the page number in parentheses before the title.
        assertEquals("(2) p", a.getActionBar().getTitle().toString());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuOpen));
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(f.getPath(), viewer.getData().toString());
        // start_page "2" reaches MuPDFActivity as 1, so the viewer gets a zero-based page while
        // the reader's extra is one-based.
        assertEquals(1, viewer.getIntExtra("start_page", -1));
    }

    @Test
    public void searchHitOpensAnotherAppWhenTheReaderSettingIsOff() throws Exception {
        File f = write("other.txt", "text");
        // An outside activity is registered for ACTION_VIEW of this text file so that the package
        // manager can resolve it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain");
        ResolveInfo editor = new ResolveInfo();
        editor.activityInfo = new ActivityInfo();
        editor.activityInfo.packageName = "some.editor";
        editor.activityInfo.name = "some.editor.Edit";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, editor);
        // The flag is static and shared by all tests, so finally restores it even if the call
        // throws.
        BaseActivity.isOpenSearchText = false;
        try {
            // With the reader setting off, the hit is sent out as ACTION_VIEW on the file URI
            // instead of opening ViewerTextActivity.
            SearchUtils.openTxtSearch(app, "other.txt", f.getPath(), "1", "text", "text", "text/plain");
        } finally {
            BaseActivity.isOpenSearchText = true;
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(f), started.getData());
    }
}
