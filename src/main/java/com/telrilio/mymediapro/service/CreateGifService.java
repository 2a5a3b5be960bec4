/*
 * Encodes chosen frames of a video file into a single animated GIF, stored under a fixed subfolder
 * of the public Pictures directory, and then has the media scanner index the file. onCreate makes
 * the output folder, one AnimatedGifEncoder that is reused for each intent, a main-thread handler,
 * a partial wake lock and an ongoing notification that opens the abort screen. onHandleIntent
 * configures the encoder, opens a buffered stream on the output file, adds each decoded, resized
 * and optionally filtered frame, and updates a progress bar. The static mIsInProccess flag is
 * polled on each loop pass; when abort() clears it, the partial GIF is finished, closed and
 * deleted. The finally block finishes the encoder, closes the stream, scans the file if it exists,
 * releases the retriever and clears the flag.
 */
package com.telrilio.mymediapro.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.util.MyUtils;

import HaoRan.ImageFilter.IImageFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class CreateGifService extends IntentService {
    protected static final String TAG = "CreateGifService";
    protected NotificationCompat.Builder mBuilder;
    /**
     * This id differs from the batch service's id, so both notifications can be shown at once.
     */
    protected static int NOTIFY_ID = 2334789;
    protected NotificationManager mNotifyManager;
    /**
     * A single encoder is created in onCreate and set up again before start() for each intent.
     */
    protected AnimatedGifEncoder mGifCreator;
    protected File mRoot;
    protected Handler mHandler;

    protected static AtomicBoolean mIsInProccess = new AtomicBoolean();

    protected PowerManager.WakeLock wakeLock;


    /**
     * Unlike the batch service, an aborted run deletes its output file.
     */
    public static void abort(Context ctx) {
        // the encoding loop checks this flag and stops
        mIsInProccess.set(false);
    }


    public CreateGifService(String name) {
        super("CreateGifService");


    }

    public CreateGifService() {
        super("CreateGifService");


    }


    public static boolean isRunning() {
        return mIsInProccess != null ? mIsInProccess.get() : false;
    }


    @Override
    public void onDestroy() {
        mIsInProccess.set(false);

        if (wakeLock != null)
            wakeLock.release();

        super.onDestroy();
    }

    protected void notifyRemove() {
        mNotifyManager.cancel(NOTIFY_ID);
    }

    /**
     * Also resets the small icon on the shared builder before it replaces the notification under
     * NOTIFY_ID.
     */
    protected void notify(int percentage, String title) {

        mBuilder.setContentTitle("" + title);
        mBuilder.setContentText(getString(R.string.creating_in_progress) + " " + percentage + "%");

        mBuilder.setProgress(100, percentage, false);

        mBuilder.setSmallIcon(R.drawable.ic_gif);

        mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * Shows an indeterminate bar (max 0) that the user cannot swipe away; tapping it launches
     * AbortCreateGif.
     */
    protected Notification getNotification() {

        mBuilder.setContentTitle(getString(R.string.create_gif)).setContentText(
                getString(R.string.creating_in_progress));
        mBuilder.setSmallIcon(R.drawable.ic_gif);
        mBuilder.setProgress(0, 0, true);
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);


        // tapping the notification opens the abort screen
        Intent notificationIntent = new Intent(this, AbortCreateGif.class).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(notifyIntent);

        Notification n = mBuilder.build();

        mNotifyManager.notify(NOTIFY_ID, n);

        return n;
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        FFmpegMediaMetadataRetriever.IN_PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() +
                File.separator + "All Images GIF From Video");
        // The root is created once here so that the output file can be opened inside it later.
        mRoot.mkdirs();
        mGifCreator = new AnimatedGifEncoder();
        mHandler = new Handler();

        PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();

        mBuilder = new NotificationCompat.Builder(this);

        getNotification();

    }


    @Override
    protected void onHandleIntent(final Intent intent) {

        BufferedOutputStream bos = null;
        FFmpegMediaMetadataRetriever retriever = null;
        mIsInProccess.set(true);
        File outPut = null;


        try {

            ArrayList<Integer> list = intent.getIntegerArrayListExtra("EXTRA_GIF_LIST_FRAMES");

            int startMin = intent.getIntExtra("EXTRA_GIF_MIN", 1) - 1;

            if (startMin < 0) {
                startMin = 0;
            }

            int startMax = intent.getIntExtra("EXTRA_GIF_MAX", 300);
            // The default frame rate here is 5, and it is passed to the encoder.
            int fps = intent.getIntExtra("EXTRA_GIF_FPS", 5);
            int totalFrames = intent.getIntExtra("EXTRA_GIF_TOTAL_FRAMES", 2);
            String gifTitle = intent.getStringExtra("EXTRA_GIF_TITLE");
            boolean isResize = intent.getBooleanExtra("EXTRA_GIF_IS_RESIZE", false);
            int width = intent.getIntExtra("EXTRA_GIF_WIDTH", 0);
            int heigth = intent.getIntExtra("EXTRA_GIF_HEIGTH", 0);

            int filterPosition = intent.getIntExtra("FILTER_POSITION", -1);

            // The title and the current millis keep each GIF name unique across runs.
            String path = gifTitle + "_" + System.currentTimeMillis() + "_videotoimagegif.gif";

            // If either size is missing, both fall back to 480x320 with resizing forced; the same
            // values then become the encoder's width and height.
            if (width == 0 || heigth == 0) {

                width = 480;
                heigth = 320;
                isResize = true;

            }


            outPut = new File(mRoot, path);

            String videoPath = intent.getStringExtra("EXTRA_GIF_PATH");
            Uri videoURI = Uri.fromFile(new File(videoPath));

            retriever = new FFmpegMediaMetadataRetriever();
            retriever.setDataSource(CreateGifService.this, videoURI);


            Bitmap tempBitmap;

            IImageFilter filter = MyImageUtil.getFilter(filterPosition);

            // Opening the stream creates the output file; if that fails, the outer catch logs it
            // and the finally block finds no stream to close.
            bos = new BufferedOutputStream(new FileOutputStream(outPut));
            mGifCreator.setRepeat(0);

            mGifCreator.width = width;
            mGifCreator.height = heigth;

            mGifCreator.setFrameRate(fps);

            // All settings are made before start(bos); addFrame and finish then write through this
            // same buffered stream.
            mGifCreator.start(bos);

            int countInt = 0;
            for (int i = startMin, rangeSize = startMax - startMin; i < startMax; i++, countInt++) {

                // After the file is deleted, the return still runs the finally block, which skips
                // the scan because the file no longer exists.
                if (!mIsInProccess.get()) {

                    try {
                        mGifCreator.finish();
                        bos.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (outPut.exists()) {

                        outPut.delete();
                    }

                    notifyRemove();

                    mIsInProccess.set(false);
                    return;
                }

                // A frame that fails is logged and skipped. Unlike the batch service, progress is
                // reported on each pass, even when the frame came back null.
                try {
                    tempBitmap = MyImageUtil
                            .getFrame(retriever, list.get(i) * 1000L,
                                    isResize, width, heigth);

                    if (tempBitmap != null) {

                        if (filter != null)
                            tempBitmap = MyImageUtil.applyFilter(filter, tempBitmap);

                        if (tempBitmap != null)
                            mGifCreator.addFrame(tempBitmap);
                    }


                    // For example, with rangeSize 20, countInt goes from 0 to 19 over the loop.
                    int percentage = MyUtils.getPercentage(countInt, rangeSize);

                    notify(percentage, gifTitle);

                    Log.i("isResize", isResize + "  " + width + " x " + heigth);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }


        } catch (final Exception e) {
            // The error is only logged; the finally block still closes out the file and scans it
            // if it exists.
            e.printStackTrace();
        } finally {


            // Finishing and closing here ensures the stream is closed whether the loop ended,
            // threw or was aborted.
            try {
                if (mGifCreator != null)
                    mGifCreator.finish();

                if (bos != null)
                    bos.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            Log.i("gifCreator", "gifCreator");

            if (outPut != null && outPut.exists()) {

                scanFile(outPut);
            }

            notifyRemove();

            if (retriever != null) {
                try {
                    retriever.release();
                    Log.i("mRetriever", "mRetriever release()");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            mIsInProccess.set(false);
        }

    }


    /**
     * The GIF-created toast and the scan are posted to the main thread; from KitKat on the single
     * file is scanned, otherwise ACTION_MEDIA_MOUNTED is broadcast for its path.
     */
    protected void scanFile(final File sharedFile) {

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                Context context = getApplicationContext();

                Toast.makeText(context, R.string.gif_created, Toast.LENGTH_SHORT).show();

                String pathImages = sharedFile.getAbsolutePath();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    MediaScannerConnection.scanFile(context, new String[]{pathImages}, null, null);

                } else {

                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + pathImages)));
                }
            }
        });
    }


}
