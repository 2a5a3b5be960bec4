/*
 * Extracts chosen frames from a video file and saves each one as its own PNG or JPEG picture in a
 * new folder under the public Pictures directory, then has the media scanner index that folder.
 * onCreate sets up the notification manager, the output root, a handler on the main thread and a
 * partial wake lock, and it shows an ongoing notification that opens the abort screen when tapped.
 * onHandleIntent runs on the worker thread, walks an index range of the frame list, optionally
 * resizes and filters each frame, writes it to disk and updates a progress bar. The static flag
 * mIsInProccess is set at the start of the run and polled on each loop pass, so abort() stops the
 * run after the current frame. The finally block removes the notification, releases the retriever
 * and clears the flag, and onDestroy releases the wake lock.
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
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.util.MyUtils;

import HaoRan.ImageFilter.IImageFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class CreateBatchService extends IntentService {

    private static final String TAG = "CreateBatchService";
    /**
     * The initial notification and the progress updates share this id, so each update replaces the
     * same entry; the GIF service uses a different id.
     */
    private static int NOTIFY_ID = 1334789;
    private File mRoot;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    private Handler mHandler;

    /**
     * Static so that abort() and isRunning() work from callers that hold no service instance.
     */
    private static AtomicBoolean mIsInProccess = new AtomicBoolean();

    private PowerManager.WakeLock wakeLock;


    /**
     * Takes effect only at the next loop pass, so a frame that is being decoded or written still
     * finishes; ctx is not used.
     */
    public static void abort(Context ctx) {
        // the extraction loop checks this flag and stops
        mIsInProccess.set(false);
    }


    public CreateBatchService(String name) {
        super("CreateBatchService");


    }

    public CreateBatchService() {
        super("CreateBatchService");


    }


    /**
     * True from the start of onHandleIntent until the run ends, is aborted or the service is
     * destroyed.
     */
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

    private void notifyRemove() {
        mNotifyManager.cancel(NOTIFY_ID);
    }

    /**
     * Replaces the notification under NOTIFY_ID with a determinate bar out of 100, and keeps the
     * ongoing flag and the content intent that getNotification put on the shared builder.
     */
    private void notify(int percentage, String title) {
        mBuilder.setContentTitle("" + title);
        mBuilder.setContentText(getString(R.string.creating_in_progress) + " " + percentage + "%");

        mBuilder.setProgress(100, percentage, false);


        mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * Builds the first notification with an indeterminate bar (max 0). FLAG_CANCEL_CURRENT
     * replaces any earlier pending intent that uses request code 0.
     */
    private Notification getNotification() {
        mBuilder.setContentTitle(getString(R.string.create)).setContentText(getString(R.string.creating_in_progress));
        mBuilder.setSmallIcon(R.drawable.ic_jpg);
        mBuilder.setProgress(0, 0, true);
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        // tapping the notification opens the abort screen
        Intent notificationIntent = new Intent(this, AbortCreateJpg.class).setFlags(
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
        // This static setting applies to every retriever in the process, including the one in the
        // GIF service.
        FFmpegMediaMetadataRetriever.IN_PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
        mHandler = new Handler();

        PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        // Acquired without a timeout, so it is held until onDestroy.
        wakeLock.acquire();

        mBuilder = new NotificationCompat.Builder(this);

        getNotification();

    }


    @Override
    protected void onHandleIntent(final Intent intent) {

        FFmpegMediaMetadataRetriever retriever = null;
        mIsInProccess.set(true);
        File dirImagesJpg = null;


        try {


            ArrayList<Integer> list = intent.getIntegerArrayListExtra("EXTRA_GIF_LIST_FRAMES");

            // EXTRA_GIF_MIN is 1-based and becomes a 0-based start index; for example, MIN 3 and
            // MAX 7 process indices 2 to 6, which is five frames.
            int startMin = intent.getIntExtra("EXTRA_GIF_MIN", 1) - 1;

            if (startMin < 0) {
                startMin = 0;
            }

            int startMax = intent.getIntExtra("EXTRA_GIF_MAX", 300);
            int fps = intent.getIntExtra("EXTRA_GIF_FPS", 2);
            int totalFrames = intent.getIntExtra("EXTRA_GIF_TOTAL_FRAMES", 2);
            String gifTitle = intent.getStringExtra("EXTRA_GIF_TITLE");
            boolean isResize = intent.getBooleanExtra("EXTRA_GIF_IS_RESIZE", false);
            int width = intent.getIntExtra("EXTRA_GIF_WIDTH", 0);
            int heigth = intent.getIntExtra("EXTRA_GIF_HEIGTH", 0);
            int filterPosition = intent.getIntExtra("FILTER_POSITION", -1);

            // For example "Batch clip_40_" plus the current millis; the timestamp keeps repeated
            // runs with the same title apart.
            String path = "Batch " + gifTitle + "_" + totalFrames + "_" + System.currentTimeMillis();
            dirImagesJpg = new File(mRoot, path);

            if (!dirImagesJpg.exists()) {

                dirImagesJpg.mkdirs();

            }


            // If either size is missing, both fall back to 480x320 and resizing is forced, so a
            // width given without a height is dropped.
            if (width == 0 || heigth == 0) {

                width = 480;
                heigth = 320;
                isResize = true;

            }


            String videoPath = intent.getStringExtra("EXTRA_GIF_PATH");
            // A missing path makes new File throw NullPointerException; the outer catch then
            // removes the still-empty folder and shows the failure toast.
            Uri videoURI = Uri.fromFile(new File(videoPath));

            retriever = new FFmpegMediaMetadataRetriever();
            retriever.setDataSource(CreateBatchService.this, videoURI);

            Bitmap tempBitmap;

            // A null filter means frames are saved without any filter.
            IImageFilter filter = MyImageUtil.getFilter(filterPosition);

            int countInt = 0;
            // startMax is an exclusive bound, so the list needs at least startMax entries. rangeSize is
            // the progress denominator, and countInt also advances for frames that come back null.
            for (int i = startMin, rangeSize = startMax - startMin; i < startMax; i++, countInt++) {

                // Returning from inside the try still runs the finally block, which releases the
                // retriever.
                if (!mIsInProccess.get()) {

                    if (dirImagesJpg != null) {

                        scanFile(dirImagesJpg);
                    }

                    notifyRemove();

                    mIsInProccess.set(false);
                    return;
                }

                // The long literal keeps the product from overflowing int; for example, an entry
                // of 5000 is passed as 5000000.
                tempBitmap = MyImageUtil.getFrame(retriever, list.get(i) * 1000L, isResize, width, heigth);


                if (tempBitmap != null) {

                    // A failure while writing one frame is only logged, and the loop goes on to
                    // the next index.
                    try {


                        if (filter != null)
                            tempBitmap = MyImageUtil.applyFilter(filter, tempBitmap);


                        String extension = ".png";
                        Bitmap.CompressFormat bitmapFormat = Bitmap.CompressFormat.PNG;
                        // The format is read from the static BaseActivity flag for each frame; PNG
                        // ignores the quality value of 100.
                        if (BaseActivity.isSaveAsJpeg) {
                            extension = ".jpeg";
                            bitmapFormat = Bitmap.CompressFormat.JPEG;
                        }

                        // The suffix is the 1-based index, so index 2 gives a name that ends in
                        // "_3".
                        String nameImage = gifTitle + "_" + System.currentTimeMillis() + "_" + (i + 1);

                        File filePath = new File(dirImagesJpg, nameImage + extension);

                        OutputStream fOut = new FileOutputStream(filePath);

                        boolean saved = tempBitmap.compress(bitmapFormat, 100, fOut);
                        fOut.flush();
                        fOut.close();
                        // A file whose compression failed is deleted so that no broken picture is
                        // left in the folder.
                        if (!saved) {
                            filePath.delete();
                        }


                        tempBitmap.recycle();


                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    tempBitmap.recycle();

                    // Progress is reported only for frames that decoded. For example, countInt 5
                    // with rangeSize 20 is the fifth of twenty.
                    int percentage = MyUtils.getPercentage(countInt, rangeSize);

                    notify(percentage, gifTitle);

                    Log.i("isResize", isResize + "  " + width + " x " + heigth);
                }


            }


            Log.i("gifCreator", "gifCreator");


        } catch (final Exception e) {
            e.printStackTrace();
            // A folder left empty is removed and reported as a failure instead of being scanned.
            if (dirImagesJpg != null && dirImagesJpg.delete()) {
                dirImagesJpg = null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.msg_saved_pictures_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } finally {

            // Reached on every path; the folder is null only when the catch block deleted it.
            if (dirImagesJpg != null) {

                scanFile(dirImagesJpg);
            }

            notifyRemove();
            if (retriever != null) {
                try {
                    retriever.release();
                    Log.i("mRetriever", "mRetriever release()");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }


            mIsInProccess.set(false);
        }
    }

    private void saveImage(FFmpegMediaMetadataRetriever retriever, Bitmap tempBitmap) {

    }


    /**
     * Work is posted to the main thread through mHandler because a Toast needs a Looper thread.
     * From KitKat on, the folder path goes to MediaScannerConnection; older versions broadcast
     * ACTION_MEDIA_MOUNTED with a file URI. The success toast appears whenever this runs,
     * including after an abort.
     */
    private void scanFile(final File file) {

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                Context ctx = getApplicationContext();
                Toast.makeText(ctx, R.string.msg_saved_pictures_success, Toast.LENGTH_SHORT).show();

                String pathImages = file.getAbsolutePath();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    MediaScannerConnection.scanFile(ctx, new String[]{pathImages}, null, null);

                } else {

                    ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + pathImages)));
                }
            }
        });

    }


}
