/*
 * Runs CreateBatchService, CreateGifService and EditGifService on the test thread and checks what
 * they write under the public Pictures folder, what they toast, and the static running flags they
 * leave behind. Each service is built and created, and then onHandleIntent is called directly, so
 * the job finishes before the call returns. The main looper is then idled so that work posted from
 * the job, such as the toast, has run before any assertion. Video frames come from
 * ShadowMediaMetadataRetriever, one solid colour per timestamp, so a pixel of any output frame
 * shows which source frame it came from. The last tests set the shared static mIsInProccess flag
 * to check that the abort screens, the pager and the image rows honour it. The GIF-flag tests
 * clear it again in finally blocks.
 */
package com.telrilio.mymediapro.service;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.ImageCursorAdapter;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.gif.GifDecoder;
import com.telrilio.mymediapro.image.ImageEditActivity;
import com.telrilio.mymediapro.image.ImagePagerActivity;
import com.telrilio.mymediapro.image.TakePicturesFromGifActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The batch, GIF and edited-GIF jobs, their notifications' abort screens, and the refusal to start
 * another GIF job while one runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageServicesTest {
    /**
     * Indexed by position in the frame list: index 0 is red at 0 ms, index 1 is green at 500 ms,
     * and so on, so an output colour maps back to one timestamp.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private Application app;
    private File video;
    private File pictures;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This static setting outlives a test, so it is reset here. With PNG output, the batch
        // test can parse frame numbers from ".png" names and read the pixels back without loss.
        BaseActivity.isSaveAsJpeg = false;
        // Nothing is ever written to this file. Its URI is the key the shadow frames are stored
        // under, and its path is the EXTRA_GIF_PATH the services read.
        video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Every pixel has the same colour, so a single sample such as the centre (4,3) of an 8x6 frame
     * identifies the frame. This still holds after resizing or GIF palette reduction.
     */
    private static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Four frames 500 ms apart, each of its own colour. */
    private Intent videoJob(Class<?> service) {
        // The list holds times in milliseconds, but addFrame keys frames by microseconds. That is
        // why each entry is multiplied by 1000, so 1500 ms is stored at 1,500,000.
        ArrayList<Integer> list = new ArrayList<>(Arrays.asList(0, 500, 1000, 1500));
        for (int i = 0; i < list.size(); i++) {
            ShadowMediaMetadataRetriever.addFrame(app, Uri.fromFile(video), list.get(i) * 1000L, filled(8, 6, COLORS[i]));
        }
        // EXTRA_GIF_WIDTH and EXTRA_GIF_HEIGTH match the 8x6 bitmaps, so no resizing should change
        // the sampled pixel. MIN 2 and MAX 4 choose the part of the four-frame list that the tests
        // expect back.
        return new Intent(app, service)
                .putIntegerArrayListExtra("EXTRA_GIF_LIST_FRAMES", list)
                .putExtra("EXTRA_GIF_TITLE", "clip")
                .putExtra("EXTRA_GIF_MIN", 2)
                .putExtra("EXTRA_GIF_MAX", 4)
                .putExtra("EXTRA_GIF_PATH", video.getPath())
                .putExtra("EXTRA_GIF_FPS", 2)
                .putExtra("EXTRA_GIF_TOTAL_FRAMES", 4)
                .putExtra("EXTRA_GIF_WIDTH", 8)
                .putExtra("EXTRA_GIF_HEIGTH", 6);
    }

    /**
     * Runs every task queued on the main looper. The services post toasts and notification updates
     * there, and these would otherwise still be pending when the assertions run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole GIF into memory. The stream is closed by try-with-resources before the
     * decoder is returned, so callers query frames and delays from memory only.
     */
    private static GifDecoder decode(File gif) throws Exception {
        GifDecoder decoder = new GifDecoder();
        try (FileInputStream in = new FileInputStream(gif)) {
            decoder.read(in);
        }
        return decoder;
    }

    @Test
    public void batchWritesOneFileNamedByFramePerFrameOfTheRange() {
        Intent i = videoJob(CreateBatchService.class);
        // create() runs onCreate. The direct onHandleIntent call then does the job synchronously
        // instead of on the service's worker thread.
        CreateBatchService svc = Robolectric.buildService(CreateBatchService.class, i).create().get();
        svc.onHandleIntent(i);
        idle();

        // Only the prefix is matched, because the rest of the folder name is not fixed by the
        // test.
        File[] dirs = pictures.listFiles((d, name) -> name.startsWith("Batch clip_4_"));
        assertEquals(1, dirs.length);
        String[] names = dirs[0].list();
        Arrays.sort(names);
        // list indices 1..3 (EXTRA_GIF_MIN 2, EXTRA_GIF_MAX 4 exclusive)
        assertEquals(3, names.length);
        for (String name : names) {
            // Takes the number between the last underscore and ".png". For example, a name ending
            // in "_3.png" gives 3, which maps to COLORS[2], blue, at list index 2.
            int frame = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1, name.indexOf(".png")));
            Bitmap saved = BitmapFactory.decodeFile(new File(dirs[0], name).getPath());
            // (4,3) is the centre of the 8x6 frame.
            assertEquals(COLORS[frame - 1], saved.getPixel(4, 3));
        }
        assertEquals(app.getString(R.string.msg_saved_pictures_success), ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification must be gone once the job completes.
        assertEquals(0, shadowOf(nm).size());
        assertFalse(CreateBatchService.isRunning());
    }

    @Test
    public void gifJobMakesItsFolderAndEncodesTheRange() throws Exception {
        File dir = new File(pictures, "All Images GIF From Video");
        // The folder is absent at the start, so the test proves that the GIF job creates it
        // itself.
        assertFalse(dir.exists());
        Intent i = videoJob(CreateGifService.class).putExtra("FILTER_POSITION", 4);
        CreateGifService svc = Robolectric.buildService(CreateGifService.class, i).create().get();
        svc.onHandleIntent(i);
        idle();

        File[] gifs = dir.listFiles();
        assertEquals(1, gifs.length);
        assertTrue(gifs[0].getName().matches("clip_\\d+_videotoimagegif\\.gif"));
        GifDecoder decoder = decode(gifs[0]);
        // Three frames: the same list indices 1 to 3 as the batch job.
        assertEquals(3, decoder.getFrameCount());
        // This equals 1000 ms divided by EXTRA_GIF_FPS 2.
        assertEquals(500, decoder.getDelay(0));
        // invert (filter 4) of green, blue and yellow
        int c = decoder.getFrame(0).getPixel(4, 3);
        // The first encoded frame is green (0,255,0), and inverting it gives (255,0,255). The
        // thresholds are loose because GIF colour quantisation can shift channels slightly.
        assertTrue(Color.red(c) > 200 && Color.green(c) < 50 && Color.blue(c) > 200);
        assertEquals(app.getString(R.string.gif_created), ShadowToast.getTextOfLatestToast());
        assertFalse(CreateGifService.isRunning());
    }

    @Test
    public void editGifWritesTheResizedFramesWithTheirDelays() throws Exception {
        File src = new File(Environment.getExternalStorageDirectory(), "anim.gif");
        // Builds a two-frame source GIF. setRepeat(0) makes it loop, and each setDelay applies to
        // the addFrame call after it, giving 300 ms for red and 700 ms for blue.
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        try (FileOutputStream out = new FileOutputStream(src)) {
            encoder.setRepeat(0);
            encoder.start(out);
            encoder.setDelay(300);
            encoder.addFrame(filled(10, 10, Color.RED));
            encoder.setDelay(700);
            encoder.addFrame(filled(10, 10, Color.BLUE));
            encoder.finish();
        }
        File dir = new File(pictures, "All Edited Images and GIF");
        // Unlike the GIF job test, the output folder is made in advance here.
        dir.mkdirs();
        // FILTER_POSITION -1 is paired with the check at the end that the blue frame is still
        // blue.
        Intent i = new Intent(app, EditGifService.class).putExtra("EXTRA_GIF_TITLE", "anim")
                .putExtra("EXTRA_GIF_PATH", src.getPath()).putExtra("EXTRA_GIF_IS_RESIZE", true)
                .putExtra("EXTRA_GIF_WIDTH", 5).putExtra("EXTRA_GIF_HEIGTH", 4).putExtra("FILTER_POSITION", -1);
        EditGifService svc = Robolectric.buildService(EditGifService.class, i).create().get();
        svc.onHandleIntent(i);
        idle();

        File[] gifs = dir.listFiles();
        assertEquals(1, gifs.length);
        assertTrue(gifs[0].getName().endsWith("_edited.gif"));
        GifDecoder decoder = decode(gifs[0]);
        assertEquals(2, decoder.getFrameCount());
        // The second frame was 10x10 and must come out at the requested 5x4.
        assertEquals(5, decoder.getFrame(1).getWidth());
        assertEquals(4, decoder.getFrame(1).getHeight());
        // The per-frame delay of the source frame is carried into the edited GIF unchanged.
        assertEquals(700, decoder.getDelay(1));
        // (2,2) lies inside the 5x4 frame.
        int c = decoder.getFrame(1).getPixel(2, 2);
        assertTrue(Color.blue(c) > 200 && Color.red(c) < 50);
    }

    @Test
    public void batchNotificationOpensAbortCreateJpgWhoseOkStopsTheJob() throws Exception {
        Intent i = videoJob(CreateBatchService.class);
        // Only onCreate runs. That is enough to post the progress notification whose content
        // intent is checked here, and no frames are produced.
        Robolectric.buildService(CreateBatchService.class, i).create();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the numeric id the batch service posts it under.
        Notification n = shadowOf(nm).getNotification(1334789);
        // Takes the Intent wrapped in the notification's PendingIntent, so the abort screen can be
        // started from exactly the intent the user would tap.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AbortCreateJpg.class.getName(), open.getComponent().getClassName());

        // The flag is read by reflection because this test cannot reach it directly, whereas
        // CreateGifService's flag is set directly later in this file.
        Field flag = CreateBatchService.class.getDeclaredField("mIsInProccess");
        flag.setAccessible(true);
        ((AtomicBoolean) flag.get(null)).set(true);
        AbortCreateJpg abort = Robolectric.buildActivity(AbortCreateJpg.class, open).setup().get();
        // Cancel must leave the job running.
        abort.findViewById(R.id.cancel).performClick();
        assertTrue(CreateBatchService.isRunning());
        // A fresh abort screen is built for the OK path.
        abort = Robolectric.buildActivity(AbortCreateJpg.class, open).setup().get();
        abort.findViewById(R.id.ok).performClick();
        assertFalse(CreateBatchService.isRunning());
        assertTrue(abort.isFinishing());
    }

    @Test
    public void gifNotificationOpensAbortCreateGifWhoseOkStopsTheJob() {
        Intent i = videoJob(CreateGifService.class);
        // As in the batch case, onCreate alone posts the notification, here under a different id.
        Robolectric.buildService(CreateGifService.class, i).create();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(nm).getNotification(2334789).contentIntent).getSavedIntent();
        assertEquals(AbortCreateGif.class.getName(), open.getComponent().getClassName());

        CreateGifService.mIsInProccess.set(true);
        AbortCreateGif abort = Robolectric.buildActivity(AbortCreateGif.class, open).setup().get();
        abort.findViewById(R.id.ok).performClick();
        assertFalse(CreateGifService.isRunning());
        assertTrue(abort.isFinishing());
    }

    @Test
    public void pagerRefusesWhileAGifIsBeingMade() {
        // The flag is set before the pager is created, so onCreate sees a GIF job in progress and
        // finishes straight away.
        CreateGifService.mIsInProccess.set(true);
        try {
            ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class,
                    new Intent(app, ImagePagerActivity.class)).create().get();
            assertTrue(pager.isFinishing());
            assertEquals(app.getString(R.string.please_wait_creating_gif), ShadowToast.getTextOfLatestToast());
        } finally {
            // The flag is static and shared by every test in the JVM, so it is cleared even if an
            // assertion fails.
            CreateGifService.mIsInProccess.set(false);
        }
    }

    @Test
    public void imageRowsRefuseExtractAndEditWhileAGifIsBeingMade() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The column names are the ones the adapter reads. Values are strings, and width and
        // height later appear joined as "40x30".
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "width", "height", "title"});
        c.addRow(new Object[]{"7", "/sdcard/anim.gif", "40", "30", "anim"});
        ImageCursorAdapter adapter = new ImageCursorAdapter(host, R.layout.row_images, c,
                new String[]{}, new int[]{}, false, null);
        adapter.changeCursor(c);
        // Inflates and binds row 0. The click handlers are attached to this view, so the test
        // clicks its menu items directly.
        View row = adapter.getView(0, null, new FrameLayout(host));

        // Both menu items are clicked while the flag is set. Neither may start an activity, and
        // the refusal is shown as a toast.
        CreateGifService.mIsInProccess.set(true);
        try {
            row.findViewById(R.id.menuExtract).performClick();
            row.findViewById(R.id.menuEdit).performClick();
        } finally {
            CreateGifService.mIsInProccess.set(false);
        }
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(app.getString(R.string.please_wait_creating_gif), ShadowToast.getTextOfLatestToast());

        // With the flag cleared, the same clicks must now go through.
        row.findViewById(R.id.menuExtract).performClick();
        Intent extract = shadowOf(host).getNextStartedActivity();
        assertEquals(TakePicturesFromGifActivity.class.getName(), extract.getComponent().getClassName());
        // The extract screen gets the row's _data path in EXTRA_INDEX.
        assertEquals("/sdcard/anim.gif", extract.getStringExtra("EXTRA_INDEX"));
        row.findViewById(R.id.menuEdit).performClick();
        Intent edit = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen gets the width and height columns joined as "WxH".
        assertEquals("40x30", edit.getStringExtra("EXTRA_GIF_WIDTH"));
    }
}
