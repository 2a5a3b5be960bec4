/*
 * Tests SettingsActivity's preference screen and its menu through a real PreferenceFragment found
 * at android.R.id.content. The flags and layouts tables pair each preference key with the static
 * field the app reads, so one loop can check the shown value, the stored preference and the
 * applied setting together. Preference changes are driven by choose, which calls the change
 * listener and stores the value only when the listener accepts it, as the framework does.
 * restartAfterClose destroys the activity and returns any activity started while closing, which
 * tells whether a change restarts the app. Later tests cover the text-type dialogs, rescans that
 * delete index folders and scanned rows, sharing, capture menu items and renaming a recording.
 */
package com.telrilio.mymediapro.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.EditText;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.service.SetupService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/**
 * Every test starts from the activity that setUp builds; tests that need a new one call setUp
 * again or recreate the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The Robolectric application, used for preferences, the content resolver, index directories
     * and started intents.
     */
    private Application app;
    /**
     * Kept so tests can pause, stop, destroy or recreate the activity after setUp.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    /**
     * Looked up at android.R.id.content. It must be looked up again after recreation, because the
     * old instance belongs to the destroyed activity.
     */
    private PreferenceFragment fragment;

    /** Every CheckBoxPreference with the flag the app reads it into. */
    private static Map<String, BooleanSupplier> flags() {
        // LinkedHashMap keeps insertion order, so checks run and fail in the same order every
        // time. The keys are used as they stand; "sleep_mode_off", for instance, is read into
        // MySettings.isSleepMode.
        Map<String, BooleanSupplier> m = new LinkedHashMap<>();
        m.put("sleep_mode_off", () -> MySettings.isSleepMode);
        m.put("portrait_mode_off", () -> MySettings.isPortraitMode);
        m.put("stop_play_music_when_open_video", () -> MySettings.isStopPlayingMusicWhenOpenVideo);
        m.put("main_book_reader_section", () -> BaseActivity.isOpenBookBuildInReaderSection);
        m.put("open_html_reader", () -> BaseActivity.isOpenHtmlBuildInReaderSection);
        m.put("open_pdf_reader", () -> BaseActivity.isOpenPdfBuildInReaderSection);
        m.put("open_doc_reader", () -> BaseActivity.isOpenDocBuildInReaderSection);
        m.put("main_image_viewer", () -> BaseActivity.isBUiltInImageViewer);
        m.put("main_video_viewer", () -> BaseActivity.isBUiltInVideoViewer);
        m.put("exclude_no_type", () -> BaseActivity.isExcludeNoType);
        m.put("switch_to_next_video", () -> BaseActivity.isSwitchNextVideo);
        m.put("open_in_all_files_video", () -> BaseActivity.isOpenInAllFilesVideo);
        m.put("open_in_all_files_image", () -> BaseActivity.isOpenInAllFilesImage);
        m.put("save_image_as_jpeg", () -> BaseActivity.isSaveAsJpeg);
        m.put("main_browser_web", () -> BaseActivity.isMainBrowserWeb);
        m.put("search_text_section", () -> BaseActivity.isOpenSearchText);
        m.put("search_text_section_pdf", () -> BaseActivity.isOpenSearchPdf);
        m.put("search_text_section_doc", () -> BaseActivity.isOpenSearchDoc);
        m.put("search_text_section_html", () -> BaseActivity.isOpenSearchHtml);
        m.put("settings_playbar_visible", () -> BaseActivity.isShowPlaybarButtons);
        return m;
    }

    /** Every layout ListPreference with the MySettings value a page reads. */
    private static Map<String, IntSupplier> layouts() {
        // Each supplier returns the integer layout index that the matching ListPreference stores
        // as a string.
        Map<String, IntSupplier> m = new LinkedHashMap<>();
        m.put("layout_artists_albums", () -> MySettings.layoutArtistAlbum);
        m.put("layout_music", () -> MySettings.layoutMusic);
        m.put("layout_video", () -> MySettings.layoutVideo);
        m.put("layout_image", () -> MySettings.layoutImage);
        m.put("layout_files", () -> MySettings.layoutFiles);
        m.put("layout_folders", () -> MySettings.layoutFolders);
        return m;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    /** What the framework does on a user's choice: ask the listener, then store the value. */
    private void choose(Preference p, Object value) {
        // A listener that returns false rejects the change, so nothing is stored. Only
        // CheckBoxPreference and ListPreference are handled; any other type fails the cast.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            if (p instanceof CheckBoxPreference) {
                ((CheckBoxPreference) p).setChecked((Boolean) value);
            } else {
                ((ListPreference) p).setValue((String) value);
            }
        }
    }

    /**
     * Calls the click listener directly and then idles the looper, so a dialog the click posts
     * exists before latestDialog reads it.
     */
    private void click(String key) {
        Preference p = pref(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idling after the click runs the work the button handler posts, such as saving or starting a
     * rescan.
     */
    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Clears earlier starts so the result can only be an activity started while pausing, stopping
     * or destroying. Null means the change did not restart the app.
     */
    private Intent restartAfterClose() {
        shadowOf(app).clearNextStartedActivities();
        controller.pause().stop().destroy();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void everyPreferenceShowsTheValueTheAppReads() {
        // The layout summaries are taken from this array, indexed by the stored layout value.
        String[] entries = activity.getResources().getStringArray(R.array.entries_layout);
        for (Map.Entry<String, BooleanSupplier> e : flags().entrySet()) {
            CheckBoxPreference p = (CheckBoxPreference) pref(e.getKey());
            // The key is the message, so a failure names the preference whose checkbox disagrees
            // with the app's flag.
            assertEquals(e.getKey(), e.getValue().getAsBoolean(), p.isChecked());
        }
        for (Map.Entry<String, IntSupplier> e : layouts().entrySet()) {
            ListPreference p = (ListPreference) pref(e.getKey());
            int value = e.getValue().getAsInt();
            // The list value is the integer index written as a string, for example 2 is stored as
            // "2".
            assertEquals(e.getKey(), String.valueOf(value), p.getValue());
            // The summary is the entry at that index, so the value must lie inside the entries
            // array.
            assertEquals(e.getKey(), entries[value], p.getSummary());
        }
        // Both text-type preferences start with the same default list as their summary.
        assertEquals("txt xml csv log", pref("main_text_reader_types").getSummary());
        assertEquals("txt xml csv log", pref("main_text_reader_types_scan").getSummary());
        // These keys act on click rather than holding a value, so each needs a click listener.
        for (String key : new String[] {"share_app", "all_app", "rescan", "rescan_book", "rescan_doc", "rescan_html"}) {
            assertNotNull(key, pref(key).getOnPreferenceClickListener());
        }
    }

    @Test
    public void everyCheckBoxIsSavedAndReachesTheApp() {
        for (Map.Entry<String, BooleanSupplier> e : flags().entrySet()) {
            CheckBoxPreference p = (CheckBoxPreference) pref(e.getKey());
            // Flipping the current state makes sure every checkbox really changes, whatever its
            // starting value.
            boolean changed = !p.isChecked();
            choose(p, changed);
            assertEquals(e.getKey(), changed, e.getValue().getAsBoolean());
            // The default passed to getBoolean is the opposite of the expected value, so a missing
            // key also fails.
            assertEquals(e.getKey(), changed, prefs().getBoolean(e.getKey(), !changed));
        }
    }

    @Test
    public void sleepAndPortraitModesApplyToTheNextScreen() {
        choose(pref("sleep_mode_off"), true);
        choose(pref("portrait_mode_off"), true);
        // A newly built BaseActivity must apply both modes as soon as it is set up.
        Activity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Keep-screen-on must be among the window flags when the sleep mode is set.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }

    @Test
    public void layoutChoiceOfEveryPageIsSavedAndRestartsTheApp() {
        String[] entries = activity.getResources().getStringArray(R.array.entries_layout);
        for (Map.Entry<String, IntSupplier> e : layouts().entrySet()) {
            ListPreference p = (ListPreference) pref(e.getKey());
            // Index 3 must exist in entries_layout, since the summary check reads entries[3].
            choose(p, "3");
            assertEquals(e.getKey(), 3, e.getValue().getAsInt());
            assertEquals(e.getKey(), entries[3], p.getSummary());
            assertEquals(e.getKey(), "3", prefs().getString(e.getKey(), null));
        }
        // The folders layout is also expected as an int under "pref_layout_folders", besides the
        // string under its own key.
        assertEquals(3, prefs().getInt("pref_layout_folders", 0));
        Intent restart = restartAfterClose();
        assertEquals("com.telrilio.mymediapro.base.MainActivity", restart.getComponent().getClassName());
        // The restart goes to MainActivity with FLAG_ACTIVITY_CLEAR_TOP set, which clears the
        // activities above it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void plainTogglesAndAnUnchangedOrientationDoNotRestart() {
        // exclude_no_type is a toggle that must not cause a restart.
        choose(pref("exclude_no_type"), false);
        choose(pref("portrait_mode_off"), false); // already false
        assertNull(restartAfterClose());
    }

    @Test
    public void playbarAndOrientationChangesRestart() {
        // Showing the playbar buttons changes the home screen layout, so closing must restart the
        // app.
        choose(pref("settings_playbar_visible"), true);
        assertNotNull(restartAfterClose());
        // The previous activity was destroyed, so a fresh one is built before the orientation
        // change is tested.
        setUp();
        choose(pref("portrait_mode_off"), true);
        assertNotNull(restartAfterClose());
    }

    @Test
    public void readerTextTypesAreLowerCasedSavedAndRebuilt() {
        // Opens the dialog for the reader's text types, prefilled with the current list.
        click("main_text_reader_types");
        AlertDialog dialog = latestDialog();
        EditText types = (EditText) dialog.findViewById(R.id.text_types);
        assertEquals("txt xml csv log", types.getText().toString());
        // Mixed case is entered to check that it is stored lower-cased: "MD Txt" becomes "md txt".
        types.setText("MD Txt");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("md txt", prefs().getString("text_types", null));
        assertEquals("md txt", pref("main_text_reader_types").getSummary());
        // The new list replaces the old one: .md now counts as text and .xml no longer does.
        assertTrue(MyApp.getInstance().isTextTypes("notes.md"));
        assertFalse(MyApp.getInstance().isTextTypes("data.xml"));
        // The scan list is kept apart, so changing the reader's types leaves it alone.
        assertFalse(MyApp.getInstance().isTextTypesScan("notes.md"));
    }

    @Test
    public void scanTextTypesAreRebuiltAndAnEmptyEntryKeepsThem() {
        click("main_text_reader_types_scan");
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.text_types)).setText("Epub");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(MyApp.getInstance().isTextTypesScan("book.epub"));
        assertFalse(MyApp.getInstance().isTextTypes("book.epub"));

        click("main_text_reader_types_scan");
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.text_types)).setText("");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("epub", prefs().getString("text_types_scan", null));
        assertEquals("epub", pref("main_text_reader_types_scan").getSummary());
    }

    /**
     * Inserts one row into the app's scanning-books table, holding the path, MIME type and file
     * name as title. The mime column is what the rescan tests use to tell the indexes apart.
     */
    private void scanned(String path, String mime) {
        ContentValues cv = new ContentValues();
        cv.put("id", "1");
        cv.put("data", path);
        cv.put("mime", mime);
        cv.put("title", new File(path).getName());
        app.getContentResolver().insert(MyProvider.SCANNING_BOOKS_URI, cv);
    }

    private int scannedCount() {
        // Counts all rows in the scanning-books table, with no selection.
        Cursor c = app.getContentResolver().query(MyProvider.SCANNING_BOOKS_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void rescanShowsTheIndexSizeAndClearsTheIndexAndItsRows() throws Exception {
        // The app-private "index" directory is the text index that the plain rescan clears.
        File index = app.getDir("index", 0);
        for (int i = 0; i < 3; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(index, "seg" + i))) {
                // The three segments hold 1000, 2000 and 3000 bytes, 6000 in all.
                out.write(new byte[1000 * (i + 1)]);
            }
        }
        scanned("/sdcard/a.txt", "text/plain");
        scanned("/sdcard/b.pdf", "application/pdf");

        click("rescan");
        AlertDialog dialog = latestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // 6000 bytes / 1024 ≈ 5.86, shown with one decimal as 5.9 KB. A comma is accepted for
        // locales that use one as the decimal separator.
        assertTrue(message, message.endsWith(app.getString(R.string.total_size) + " 5.9 KB")
                || message.endsWith(app.getString(R.string.total_size) + " 5,9 KB"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The preference is disabled while the rescan runs, so it cannot be started twice.
        assertFalse(pref("rescan").isEnabled());

        // The index is cleared in the background, so the test polls every 20 ms for up to 10
        // seconds until the folder is empty.
        long deadline = System.currentTimeMillis() + 10000;
        while (index.listFiles().length > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(0, index.listFiles().length);
        assertEquals(1, scannedCount()); // the PDF row is the PDF index's, not the text one's
        // A completed rescan restarts the app when the activity closes.
        assertNotNull(restartAfterClose());
    }

    @Test
    public void bookDocAndHtmlRescansClearOnlyTheirOwnIndexAndRows() throws Exception {
        // Each row holds the preference key, the index directory it clears, and the MIME type of
        // the rows it removes.
        String[][] kinds = {{"rescan_book", "index_book", "application/pdf"},
                {"rescan_doc", "index_doc", "application/msword"}, {"rescan_html", "index_html", "text/html"}};
        for (String[] k : kinds) {
            // One empty segment per index, so each folder holds exactly one file until its own
            // rescan runs.
            new FileOutputStream(new File(app.getDir(k[1], 0), "seg")).close();
            scanned("/sdcard/" + k[1], k[2]);
        }
        scanned("/sdcard/a.txt", "text/plain");
        for (int i = 0; i < kinds.length; i++) {
            click(kinds[i][0]);
            press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertFalse(pref(kinds[i][0]).isEnabled());
            File index = app.getDir(kinds[i][1], 0);
            long deadline = System.currentTimeMillis() + 10000;
            while (index.listFiles().length > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(0, index.listFiles().length);
            // Indexes whose rescan has not run yet must still hold their one segment.
            for (int j = i + 1; j < kinds.length; j++) {
                assertEquals(kinds[j][1], 1, app.getDir(kinds[j][1], 0).listFiles().length);
            }
            Cursor c = app.getContentResolver().query(MyProvider.SCANNING_BOOKS_URI, null, null, null, null);
            StringBuilder mimes = new StringBuilder();
            // Gathers the mime of every row that is left, in the order the query returns them.
            while (c.moveToNext()) {
                mimes.append(c.getString(c.getColumnIndex("mime"))).append(' ');
            }
            c.close();
            StringBuilder left = new StringBuilder();
            for (int j = i + 1; j < kinds.length; j++) {
                left.append(kinds[j][2]).append(' ');
            }
            // The rows still expected are those of the kinds not yet rescanned, followed by the
            // text row that none of these rescans touches. For example, after the book rescan
            // "application/msword text/html text/plain " remains.
            assertEquals(left + "text/plain ", mimes.toString());
        }
        assertNotNull(restartAfterClose());
    }

    @Test
    public void cancellingARescanKeepsEverything() {
        scanned("/sdcard/b.pdf", "application/pdf");
        click("rescan_book");
        // The negative button cancels, so the preference stays enabled, the row stays and no
        // restart follows.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pref("rescan_book").isEnabled());
        assertEquals(1, scannedCount());
        assertNull(restartAfterClose());
    }

    @Test
    public void shareAppOffersTheStoreLinkInAChooser() {
        click("share_app");
        // Clicking share starts a chooser that wraps the real share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is a store link ending in this app's package name.
        assertEquals("https://market.android.com/details?id=" + app.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void allAppsAndMyAppsOpenTheirScreens() {
        click("all_app");
        assertEquals(MyAppActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // myApp is an options-menu item; clicking it opens ChooseAppActivity.
        shadowOf(activity).clickMenuItem(R.id.myApp);
        assertEquals(ChooseAppActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void captureItemsShowErrorWhenNothingHandlesThem() {
        // No activity is registered for these capture actions, so each item shows an "Error" toast
        // and nothing starts.
        for (int id : new int[] {R.id.recorder, R.id.videoCapture, R.id.imageCapture, R.id.cameraCapture}) {
            // Resets the toasts so each item must show its own error rather than pass on the one
            // before.
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(id);
            assertEquals("Error", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void handle(String action) {
        // Builds a ResolveInfo for a made-up capture package, so intent resolution finds an
        // activity for the action.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "capture.app";
        info.activityInfo.name = "capture.app.Capture";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "capture.app";
        // Matches intents that carry just this action, which is how the menu items are expected to
        // build theirs.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void photoAndVideoResultsWithNoDataAreReported() {
        handle(MediaStore.ACTION_IMAGE_CAPTURE);
        handle(MediaStore.ACTION_VIDEO_CAPTURE);
        handle(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

        shadowOf(activity).clickMenuItem(R.id.cameraCapture);
        // The still-camera item is started without asking for a result.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.imageCapture);
        Intent photo = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // RESULT_OK with no data intent must still produce the photo-created toast.
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.photo_created), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.videoCapture);
        Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        shadowOf(activity).receiveResult(video, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.video_created), ShadowToast.getTextOfLatestToast());
        // After a video is captured, SetupService is started.
        assertEquals(SetupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private Uri recording() throws Exception {
        // The media provider is registered here because only the recording tests need MediaStore
        // audio rows.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File file = new File(Environment.getExternalStorageDirectory(), "Recordings/voice 1.mp3");
        file.getParentFile().mkdirs();
        // The test expects the media provider to list this 64-byte file, so the first audio row's
        // _ID gives its content URI.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, null, null, null);
        assertTrue(c.moveToFirst());
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0));
        c.close();
        return uri;
    }

    /**
     * Returns title, artist and album of the audio row, in that order.
     */
    private String[] tags(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, new String[] {MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM}, null, null, null);
        c.moveToFirst();
        String[] t = {c.getString(0), c.getString(1), c.getString(2)};
        c.close();
        return t;
    }

    private AlertDialog recorded(Uri uri) {
        // The recorder item starts the sound-recording action for a result; the result carries the
        // recording's URI as data.
        shadowOf(activity).clickMenuItem(R.id.recorder);
        Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, record.getAction());
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling lets the activity show the name dialog that the result triggers.
        shadowOf(Looper.getMainLooper()).idle();
        return latestDialog();
    }

    @Test
    public void recordingIsRenamedThroughTheNameDialog() throws Exception {
        handle(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        Uri uri = recording();
        AlertDialog dialog = recorded(uri);
        EditText name = (EditText) dialog.findViewById(R.id.name);
        // The name field starts with the title the media provider gave the file.
        assertEquals(tags(uri)[0], name.getText().toString());
        name.setText("Meeting");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        String[] t = tags(uri);
        assertEquals("Meeting", t[0]);
        // Saving through the dialog also sets the artist to "My" and the album to "Recorder".
        assertEquals("My", t[1]);
        assertEquals("Recorder", t[2]);
        assertEquals(app.getString(R.string.audio_created), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBlankNameIsStoredAsUnknownAndCancelOnlyTagsTheAlbum() throws Exception {
        handle(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        Uri uri = recording();
        String title = tags(uri)[0];
        // Cancel leaves the title as it was but still sets the album to "Recorder".
        press(recorded(uri), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(title, tags(uri)[0]);
        assertEquals("Recorder", tags(uri)[2]);

        AlertDialog dialog = recorded(uri);
        ((EditText) dialog.findViewById(R.id.name)).setText("  ".trim());
        // A blank name is saved as the app's "unknown" string, not left empty.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.unknown), tags(uri)[0]);
    }

    @Test
    public void afterRecreationTheSettingsStillWork() {
        // Recreating destroys the old activity and builds a new one through the same controller,
        // so restartAfterClose closes the new instance.
        controller.recreate();
        fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        // Changing a layout value on the recreated screen must still lead to a restart when it
        // closes.
        choose(pref("layout_music"), "1");
        assertNotNull(restartAfterClose());
    }
}
