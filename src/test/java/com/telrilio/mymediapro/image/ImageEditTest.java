/*
 * Drives the image editor and the GIF frame extractor under Robolectric with native graphics, so
 * real pixels and saved files can be checked. Each test writes a small solid-colour PNG or GIF to
 * external storage and opens the activity with its path and a "WxH" size string. It then
 * alternates clicks with waitFor, which sleeps and drains the main looper until a background
 * result shows in the views or on disk. The hold helper parks a task on the editor's own executor,
 * so a test can act while a job is still pending and then release it.
 */
package com.telrilio.mymediapro.image;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.service.AnimatedGifEncoder;
import com.telrilio.mymediapro.service.EditGifService;
import com.telrilio.mymediapro.views.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image editor (filters, clear, size, save; a GIF goes to EditGifService) and the frames of a
 * GIF saved one by one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditTest {
    private Application app;
    private File pictures;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is a static flag, so it outlives each test and is reset here. These tests expect
        // saved files to end in .png and decode to exact pixel colours.
        BaseActivity.isSaveAsJpeg = false;
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * ARGB_8888 keeps all four channels at 8 bits, so eraseColor stores the exact colour and
     * getPixel later returns it unchanged.
     */
    private static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Runs the main looper until the background work the condition waits for has shown. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // It polls up to 600 times with 50 ms sleeps, about 30 seconds in all. Idling the main
        // looper after each sleep lets results posted from background threads reach the views
        // before the next check.
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final check outside the loop turns a timeout into a test failure instead of a silent
        // pass.
        assertTrue(done.call());
    }

    /**
     * The editor hides its progress view when a background job ends, so the tests use GONE as
     * their done signal.
     */
    private static Callable<Boolean> gone(final View v) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return v.getVisibility() == View.GONE;
            }
        };
    }

    private static int pixel(ImageView image) {
        // (5, 5) lies inside every bitmap these tests show, the smallest being 12x8. The cast
        // assumes the editor sets a BitmapDrawable on the view.
        return ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
    }

    /** Keeps the editor's executor busy until the latch is counted down. */
    private static CountDownLatch hold(ImageEditActivity a) throws Exception {
        // The field is private, so it is read by reflection. Renaming it in ImageEditActivity
        // breaks this helper with NoSuchFieldException.
        Field f = ImageEditActivity.class.getDeclaredField("mExecutor");
        f.setAccessible(true);
        final CountDownLatch go = new CountDownLatch(1);
        ((ExecutorService) f.get(a)).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt just ends the task, which frees the executor the same way a
                    // countDown would.
                    go.await();
                } catch (InterruptedException e) {
                }
            }
        });
        return go;
    }

    private File image() throws Exception {
        // Every call writes the same path, overwriting it with a 20x10 red PNG. The file name is
        // why saved copies are expected to start with "cat_"; PNG is lossless, so the quality
        // argument has no effect.
        File f = new File(Environment.getExternalStorageDirectory(), "cat.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            filled(20, 10, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private Intent edit(File f, String wh) {
        // EXTRA_INDEX carries the file path and EXTRA_GIF_WIDTH the "WxH" string. The editor shows
        // that string as the first entry of its size spinner.
        return new Intent(app, ImageEditActivity.class).putExtra("EXTRA_INDEX", f.getPath()).putExtra("EXTRA_GIF_WIDTH", wh);
    }

    @Test
    public void editorFiltersResizesAndSavesTheImage() throws Exception {
        // setup() runs create, start and resume, but the image loads off the main thread, hence
        // the wait on the progress view.
        final ImageEditActivity a = Robolectric.buildActivity(ImageEditActivity.class, edit(image(), "20x10")).setup().get();
        final View progress = a.findViewById(R.id.progress);
        waitFor(gone(progress));
        final ImageView image = (ImageView) a.findViewById(R.id.image);

        HorizontalListView strip = (HorizontalListView) a.findViewById(R.id.hlvPicture);
        // The strip offers 50 filter entries.
        assertEquals(50, strip.getAdapter().getCount());
        // Position 4 is the filter that the assertion below expects to turn the red image cyan.
        strip.performItemClick(null, 4, 4);
        waitFor(gone(progress));
        assertEquals(Color.CYAN, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));

        // "320x240" is the 8th entry; entry 0 is the original size
        Spinner sizes = (Spinner) a.findViewById(R.id.spinnerResolution);
        assertEquals("20x10", sizes.getItemAtPosition(0));
        sizes.setSelection(7);
        // The looper is idled so the spinner's selection callback runs and starts the resize
        // before the wait begins.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(gone(progress));

        a.findViewById(R.id.menuSave).performClick();
        final File dir = new File(pictures, "All Edited Images and GIF");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold: the save button is back, which marks the job as done,
                // and exactly one file has been written.
                return a.findViewById(R.id.menuSave).getVisibility() == View.VISIBLE && dir.list().length == 1;
            }
        });
        File saved = dir.listFiles()[0];
        assertTrue(saved.getName().matches("cat_\\d+\\.png"));
        Bitmap out = BitmapFactory.decodeFile(saved.getPath());
        // The 20x10 source is scaled to the chosen 320x240, and the filter survives the resize, so
        // an interior pixel such as (100, 100) is still cyan.
        assertEquals(320, out.getWidth());
        assertEquals(240, out.getHeight());
        assertEquals(Color.CYAN, out.getPixel(100, 100));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(app.getString(R.string.msg_saved_pictures_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearDropsTheFilter() throws Exception {
        ImageEditActivity a = Robolectric.buildActivity(ImageEditActivity.class, edit(image(), "20x10")).setup().get();
        View progress = a.findViewById(R.id.progress);
        waitFor(gone(progress));
        ((HorizontalListView) a.findViewById(R.id.hlvPicture)).performItemClick(null, 4, 4);
        waitFor(gone(progress));
        // The executor is blocked before the clear is pressed, so the clear's job has to wait
        // behind it.
        CountDownLatch busy = hold(a);
        a.findViewById(R.id.menuClear).performClick();
        final ImageView image = (ImageView) a.findViewById(R.id.image);
        // the clear waits for the job still running on the executor
        assertEquals(Color.CYAN, pixel(image));
        // Releasing the latch lets the queued clear run, which restores the unfiltered red image.
        busy.countDown();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pixel(image) == Color.RED;
            }
        });
    }

    @Test
    public void saveTappedJustBeforeLeavingStillWritesTheImage() throws Exception {
        ActivityController<ImageEditActivity> c = Robolectric.buildActivity(ImageEditActivity.class, edit(image(), "20x10")).setup();
        waitFor(gone(c.get().findViewById(R.id.progress)));
        // Blocking first keeps the save from running until after the activity has been torn down.
        CountDownLatch busy = hold(c.get());
        c.get().findViewById(R.id.menuSave).performClick();
        // The whole lifecycle ends while the save is still queued. The rest of the test shows the
        // write still finishes, with no filter applied, so the pixel stays red.
        c.pause().stop().destroy();
        busy.countDown();
        final File dir = new File(pictures, "All Edited Images and GIF");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // posted once the file is written and closed
                return app.getString(R.string.msg_saved_pictures_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(1, dir.list().length);
        assertEquals(Color.RED, BitmapFactory.decodeFile(dir.listFiles()[0].getPath()).getPixel(5, 5));
    }

    @Test
    public void editorHandsAGifToEditGifService() throws Exception {
        File gif = new File(Environment.getExternalStorageDirectory(), "anim.gif");
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        try (FileOutputStream out = new FileOutputStream(gif)) {
            encoder.start(out);
            // A single 12x8 green frame is enough for the editor to treat the file as a GIF.
            encoder.addFrame(filled(12, 8, Color.GREEN));
            encoder.finish();
        }
        ImageEditActivity a = Robolectric.buildActivity(ImageEditActivity.class, edit(gif, "12x8")).setup().get();
        waitFor(gone(a.findViewById(R.id.progress)));
        ((HorizontalListView) a.findViewById(R.id.hlvPicture)).performItemClick(null, 0, 0);
        waitFor(gone(a.findViewById(R.id.progress)));
        // For a GIF, Save writes nothing itself. It starts EditGifService with the settings below
        // and finishes the editor.
        a.findViewById(R.id.menuSave).performClick();

        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(EditGifService.class.getName(), job.getComponent().getClassName());
        assertEquals(gif.getPath(), job.getStringExtra("EXTRA_GIF_PATH"));
        // The title is the file name without its extension.
        assertEquals("anim", job.getStringExtra("EXTRA_GIF_TITLE"));
        // The fallback values, -1 here and true for the resize flag, are the opposite of the
        // expected ones, so a missing extra fails the check.
        assertEquals(0, job.getIntExtra("FILTER_POSITION", -1));
        assertEquals(false, job.getBooleanExtra("EXTRA_GIF_IS_RESIZE", true));
        assertTrue(a.isFinishing());
    }

    @Test
    public void framesOfAGifAreSteppedThroughAndSaved() throws Exception {
        File gif = new File(Environment.getExternalStorageDirectory(), "steps.gif");
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        try (FileOutputStream out = new FileOutputStream(gif)) {
            // The three frames are red, green and blue 6x6 squares, one per frame.
            encoder.setRepeat(0);
            encoder.start(out);
            for (int c : colors) {
                encoder.addFrame(filled(6, 6, c));
            }
            encoder.finish();
        }
        final TakePicturesFromGifActivity a = Robolectric.buildActivity(TakePicturesFromGifActivity.class,
                new Intent(app, TakePicturesFromGifActivity.class).putExtra("EXTRA_INDEX", gif.getPath())).setup().get();
        // The save button turns enabled once the frames have been decoded, so it serves as the
        // ready signal.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(R.id.save).isEnabled();
            }
        });
        final TextView info = (TextView) a.findViewById(R.id.title);
        // Frames are counted from 1 in the title.
        assertEquals("1 / 3", info.getText().toString());
        a.findViewById(R.id.nextButton).performClick();
        a.findViewById(R.id.nextButton).performClick();
        a.findViewById(R.id.nextButton).performClick();
        // Starting at 1, three Next clicks reach 3 and stay there, and Prev then gives 2. This
        // trace shows that Next stops at the last frame instead of wrapping.
        a.findViewById(R.id.prevButton).performClick();
        assertEquals("2 / 3", info.getText().toString());

        a.findViewById(R.id.save).performClick();
        final File dir = new File(pictures, "All Images From GIF");
        // Saving runs in the background, and the button's state is polled again as the sign that
        // it is finished.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(R.id.save).isEnabled();
            }
        });
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        // The file name is the GIF title, the 1-based frame number and then digits.
        assertTrue(saved[0].getName().matches("steps_2_\\d+\\.png"));
        int c = BitmapFactory.decodeFile(saved[0].getPath()).getPixel(3, 3);
        // GIF encoding reduces frames to a palette, so the green may not survive exactly and only
        // channel ranges are checked.
        assertTrue(Color.green(c) > 200 && Color.red(c) < 50);
        assertEquals(app.getString(R.string.msg_saved_pictures_success), ShadowToast.getTextOfLatestToast());
    }
}
