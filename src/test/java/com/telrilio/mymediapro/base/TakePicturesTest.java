/*
 * Robolectric tests for the GIF and PNG frame screens, run against a fake video whose frames are
 * registered with the shadow metadata retriever. Each test builds a screen from an intent that
 * carries a track and a position. It then calls drain so the screen's background executor and main
 * looper settle, clicks the screen or its settings dialog, and checks toasts, started services and
 * activities, preferences and saved files. Three static values are shared between tests and are
 * reset or set on purpose: BaseActivity.isSaveAsJpeg, TakePicturesGifActivity.sFrameBitmap and
 * CreateGifService's running flag.
 */
package com.telrilio.mymediapro.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.image.PreviewPicturesActivity;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.service.CreateBatchService;
import com.telrilio.mymediapro.service.CreateGifService;
import com.telrilio.mymediapro.views.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pictures and GIFs from a video: the GIF screen and the PNG/JPEG screen built on it, their
 * settings dialog and the preview's filter coming back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePicturesTest {
    private Application app;
    private File video;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The field is static, so it would otherwise carry over from an earlier test; false
        // matches the "PNG" label and the .png file name the tests expect.
        BaseActivity.isSaveAsJpeg = false;
        // Nothing is ever written to this file; its Uri only keys the shadow frames, and its path
        // becomes the track's stream url.
        video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        // the frames at 0, 500 and 1000 ms, and the one a save takes at video position 0 (-1 ms)
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            // Times are in microseconds: i * 500 * 1000 gives 0, 500000 and 1000000, that is 0,
            // 500 and 1000 ms.
            ShadowMediaMetadataRetriever.addFrame(app, Uri.fromFile(video), i * 500 * 1000L, filled(colors[i]));
        }
        // Magenta differs from the red 0 ms frame, so the saved file's pixel shows which of the
        // two frames the save used.
        ShadowMediaMetadataRetriever.addFrame(app, Uri.fromFile(video), -1000L, filled(Color.MAGENTA));
    }

    /**
     * Every frame is 8 x 6, which is why later checks expect width 8 and "8 x 6"; at ARGB_8888
     * each pixel takes 4 bytes.
     */
    private static Bitmap filled(int color) {
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * The name "clip" becomes the prefix of the saved file name, and the stream url comes back as
     * EXTRA_GIF_PATH in a batch job.
     */
    private Intent launch(Class<?> screen) {
        Track track = new Track();
        track.setName("clip");
        track.setStreamUrl(video.getPath());
        return new Intent(app, screen).putExtra("EXTRA_TRACK", (Parcelable) track).putExtra("EXTRA_POSITION", 0);
    }

    /**
     * Each round waits on an empty task submitted to the screen's executor and then runs
     * everything queued on the main looper; the second round covers work that one side hands to
     * the other once more.
     */
    private static <T extends TakePicturesGifActivity> T drain(T activity) throws Exception {
        for (int i = 0; i < 2; i++) {
            activity.mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * mIsInProccess is a private static AtomicBoolean, so reflection reads it with a null instance
     * and flips it in place.
     */
    private static void setGifRunning(boolean running) throws Exception {
        Field flag = CreateGifService.class.getDeclaredField("mIsInProccess");
        flag.setAccessible(true);
        ((AtomicBoolean) flag.get(null)).set(running);
    }

    @Test
    public void pngSavesTheFrameAtTheVideoPosition() throws Exception {
        // Draining after setup lets the frame load, so the resolution label already shows the 8 x
        // 6 frame size.
        TakePicturesPngActivity a = drain(Robolectric.buildActivity(TakePicturesPngActivity.class,
                launch(TakePicturesPngActivity.class)).setup().get());
        assertEquals("PNG 8 x 6", text(a, R.id.infoResolution));
        a.findViewById(R.id.menuSave).performClick();
        // The save and its success toast finish only after another drain.
        drain(a);

        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "All Images From Video").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("clip_\\d+\\.png"));
        // Pixel (4, 3) lies inside the 8 x 6 frame; magenta proves the save grabbed the -1 ms
        // frame and not the red 0 ms one.
        assertEquals(Color.MAGENTA, BitmapFactory.decodeFile(saved[0].getPath()).getPixel(4, 3));
        assertEquals(app.getString(R.string.msg_saved_pictures_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pngPreviewOnTheFirstFrameOpensThePreview() throws Exception {
        TakePicturesPngActivity a = drain(Robolectric.buildActivity(TakePicturesPngActivity.class,
                launch(TakePicturesPngActivity.class)).setup().get());
        // Cleared first, so the width check below proves that pressing preview filled it in.
        TakePicturesGifActivity.sFrameBitmap = null;
        a.findViewById(R.id.menuSetting).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.previewButton).performClick();
        drain(a);
        assertEquals(PreviewPicturesActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(8, TakePicturesGifActivity.sFrameBitmap.getWidth());
    }

    @Test
    public void theFrameStripKeepsItsRowsOnceTheFramesHaveArrived() throws Exception {
        TakePicturesGifActivity a = drain(Robolectric.buildActivity(TakePicturesGifActivity.class,
                launch(TakePicturesGifActivity.class)).setup().get());
        HorizontalListView strip = (HorizontalListView) a.findViewById(R.id.hlvTakePictures);
        // One second of looper time lets the strip lay out its first rows before any frames have
        // arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View first = strip.getChildAt(0);
        drain(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The same view object must still be the first child after the frames arrive, so the strip
        // updates its rows in place rather than replacing them.
        assertSame(first, strip.getChildAt(0));
    }

    @Test
    public void pngBatchOfMoreThanHundredFramesAsksBeforeStartingTheService() throws Exception {
        // index 2: 5 fps, 150 frames
        app.getSharedPreferences("base.TakePicturesPngActivity", Context.MODE_PRIVATE).edit()
                .putInt("PREF_JPG_SECONDS", 2).commit();
        TakePicturesPngActivity a = drain(Robolectric.buildActivity(TakePicturesPngActivity.class,
                launch(TakePicturesPngActivity.class).putExtra("is_batch", true)).setup().get());
        // 150 frames at 5 fps make the 30 seconds shown in the label.
        assertEquals("150 (30 " + app.getString(R.string.seconds) + ") batch", text(a, R.id.info));
        // Red marks a frame count above 100.
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.info)).getCurrentTextColor());
        assertEquals(200, a.mList.get(1).intValue());

        a.findViewById(R.id.menuSave).performClick();
        // The first press only asks; no service starts until the dialog is confirmed.
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_to_much_frames), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(CreateBatchService.class.getName(), job.getComponent().getClassName());
        // The batch covers the whole range, frames 1 to 150, and sends one list entry per frame.
        assertEquals(1, job.getIntExtra("EXTRA_GIF_MIN", -1));
        assertEquals(150, job.getIntExtra("EXTRA_GIF_MAX", -1));
        assertEquals(150, job.getIntegerArrayListExtra("EXTRA_GIF_LIST_FRAMES").size());
        assertEquals(video.getPath(), job.getStringExtra("EXTRA_GIF_PATH"));
        // Once the job is handed to the service, the screen closes itself.
        assertTrue(a.isFinishing());
    }

    @Test
    public void pngBatchConfirmationCancelledGivesTheSaveButtonBack() throws Exception {
        app.getSharedPreferences("base.TakePicturesPngActivity", Context.MODE_PRIVATE).edit()
                .putInt("PREF_JPG_SECONDS", 2).commit();
        TakePicturesPngActivity a = drain(Robolectric.buildActivity(TakePicturesPngActivity.class,
                launch(TakePicturesPngActivity.class).putExtra("is_batch", true)).setup().get());
        a.findViewById(R.id.menuSave).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing save hid the button, and cancelling the dialog must show it again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.menuSave).getVisibility());
    }

    @Test
    public void pngPreviewWithAnEmptyWidthShowsAnErrorAndTheButtonAgain() throws Exception {
        TakePicturesPngActivity a = drain(Robolectric.buildActivity(TakePicturesPngActivity.class,
                launch(TakePicturesPngActivity.class)).setup().get());
        a.findViewById(R.id.menuSetting).performClick();
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editWidth)).setText("");
        dialog.findViewById(R.id.previewButton).performClick();
        drain(a);
        // A failed preview restores the button, hides the progress bar and shows a toast.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.previewButton).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
        assertEquals(app.getString(R.string.cannot_load_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pngNewRateRelaunchesWithTheSettings() throws Exception {
        TakePicturesPngActivity a = drain(Robolectric.buildActivity(TakePicturesPngActivity.class,
                launch(TakePicturesPngActivity.class).putExtra("FILTER_POSITION", 4)).setup().get());
        ((Spinner) a.findViewById(R.id.spinnerSeconds)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();

        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(TakePicturesPngActivity.class.getName(), again.getComponent().getClassName());
        // The relaunch carries the original frame width and the filter it was given.
        assertEquals(8, again.getIntExtra("origin_w", 0));
        assertEquals(4, again.getIntExtra("FILTER_POSITION", -1));
        // The default of 1 would show here if the new index had not been stored.
        assertEquals(3, a.getPreferences(Context.MODE_PRIVATE).getInt("PREF_JPG_SECONDS", 1));
    }

    @Test
    public void settingsDialogSetsACustomSizeAndKeepsIt() throws Exception {
        TakePicturesPngActivity a = drain(Robolectric.buildActivity(TakePicturesPngActivity.class,
                launch(TakePicturesPngActivity.class)).setup().get());
        a.findViewById(R.id.menuSetting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkboxCustonResolution)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editWidth)).setText("4");
        ((EditText) dialog.findViewById(R.id.editHeigth)).setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain(a);

        // The label and the stored width follow the custom size, not the 8 x 6 frame.
        assertEquals("PNG 4 x 3", text(a, R.id.infoResolution));
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("PREF_GIF_WIDTH", 0));
        // 4 x 3 pixels at 4 bytes each give 48 bytes per frame.
        assertEquals(4 * 3 * 4, a.mFrameByteCount);
    }

    @Test
    public void gifSavesTheChosenRangeThroughCreateGifService() throws Exception {
        TakePicturesGifActivity a = drain(Robolectric.buildActivity(TakePicturesGifActivity.class,
                launch(TakePicturesGifActivity.class)).setup().get());
        int frames = a.mCurrentFrames;
        // drag the right thumb to the middle of the bar
        float y = a.mRangeSeekBar.getHeight() / 2f;
        float right = a.mRangeSeekBar.getWidth() - 1;
        // Pressing at the far right edge grabs the right thumb, and releasing at half the width
        // drops it near the middle.
        a.mRangeSeekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, y, 0));
        a.mRangeSeekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right / 2, y, 0));
        int max = a.mRangeSeekBar.getSelectedMaxValue();
        // Strictly between 1 and the full count shows that the drag narrowed the range from the
        // right.
        assertTrue(max > 1 && max < frames);
        // The info label leads with the number of selected frames.
        assertTrue(text(a, R.id.info).startsWith(max + " "));

        a.findViewById(R.id.menuSave).performClick();
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(CreateGifService.class.getName(), job.getComponent().getClassName());
        assertEquals(1, job.getIntExtra("EXTRA_GIF_MIN", -1));
        assertEquals(max, job.getIntExtra("EXTRA_GIF_MAX", -1));
        // Without a custom size, the GIF width is the frame's own 8 pixels.
        assertEquals(a.mCurrentFPS, job.getIntExtra("EXTRA_GIF_FPS", -1));
        assertEquals(8, job.getIntExtra("EXTRA_GIF_WIDTH", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void gifSettingsApplyTheLastFilterAndACustomSizeToTheFrameAndTheSave() throws Exception {
        // The filter is read from default preferences when the settings dialog offers to apply the
        // last filter.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_filter", 4).commit(); // invert
        TakePicturesGifActivity a = drain(Robolectric.buildActivity(TakePicturesGifActivity.class,
                launch(TakePicturesGifActivity.class)).setup().get());
        a.findViewById(R.id.menuSetting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.aplyLastFilter).performClick();
        ((CheckBox) dialog.findViewById(R.id.checkboxCustonResolution)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editWidth)).setText("4");
        ((EditText) dialog.findViewById(R.id.editHeigth)).setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain(a);

        assertEquals(4, a.mFilterPosition);
        assertEquals("GIF 4 x 3", text(a, R.id.infoResolution));
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageTakePictures)).getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        // The displayed frame is the red 0 ms frame inverted: FFFF0000 becomes FF00FFFF, which is
        // cyan.
        assertEquals(Color.CYAN, shown.getPixel(2, 1));
        a.findViewById(R.id.menuSave).performClick();
        Intent job = shadowOf(app).getNextStartedService();
        // A custom size is passed to the service as a resize flag together with both sides.
        assertTrue(job.getBooleanExtra("EXTRA_GIF_IS_RESIZE", false));
        assertEquals(4, job.getIntExtra("EXTRA_GIF_WIDTH", 0));
        assertEquals(3, job.getIntExtra("EXTRA_GIF_HEIGTH", 0));
        assertEquals(4, job.getIntExtra("FILTER_POSITION", -1));
    }

    @Test
    public void gifScreenRefusesWhileAGifIsBeingMade() throws Exception {
        TakePicturesGifActivity a = drain(Robolectric.buildActivity(TakePicturesGifActivity.class,
                launch(TakePicturesGifActivity.class)).setup().get());
        setGifRunning(true);
        try {
            a.findViewById(R.id.menuSave).performClick();
        } finally {
            // Reset in finally, so a failed click cannot leave the static flag set for later
            // tests.
            setGifRunning(false);
        }
        assertNull(shadowOf(app).getNextStartedService());
        // While another GIF is in progress, the screen stays open and only shows a toast.
        assertFalse(a.isFinishing());
        assertEquals(app.getString(R.string.please_wait_creating_gif), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewFilterComesBackAndIsKeptAsLastFilter() throws Exception {
        TakePicturesGifActivity a = drain(Robolectric.buildActivity(TakePicturesGifActivity.class,
                launch(TakePicturesGifActivity.class)).setup().get());
        a.findViewById(R.id.menuSetting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.previewButton).performClick();
        drain(a);

        ShadowActivity.IntentForResult preview = shadowOf(a).getNextStartedActivityForResult();
        // The screen waits for the preview's result under request code 1111.
        assertEquals(1111, preview.requestCode);
        assertEquals(PreviewPicturesActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(8, TakePicturesGifActivity.sFrameBitmap.getWidth());

        // The preview is built from the very intent the screen started, so it sees the same frame
        // and extras.
        PreviewPicturesActivity p = Robolectric.buildActivity(PreviewPicturesActivity.class, preview.intent).setup().get();
        HorizontalListView strip = (HorizontalListView) p.findViewById(R.id.hlv);
        // Clicking item 4 of the preview's strip chooses filter 4.
        strip.performItemClick(null, 4, 4);
        p.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

        // Delivering the preview's result makes the screen take the filter and store it as
        // last_filter.
        shadowOf(a).receiveResult(preview.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertEquals(4, a.mFilterPosition);
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("last_filter", -1));
        drain(a);
        a.findViewById(R.id.menuSetting).performClick();
        TextView applyLast = (TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.aplyLastFilter);
        // The settings dialog names the stored filter, and filter 4 is shown as "invert".
        assertTrue(applyLast.getText().toString().endsWith(": invert"));
    }
}
