/*
 * Decodes a GIF file into frames and lets the user step through, play and save them. onCreate
 * wires the controls first. A single-thread executor then decodes the file, and the main-thread
 * handler copies the frames and delays into the lists, attaches the strip and enables save. Every
 * control goes through showFrame, which keeps mCurrent and the counter text in step. Manual
 * actions call stop first, so playback never competes with them. Saving uses the same executor, so
 * it queues after decoding and runs one save at a time.
 */
package com.telrilio.mymediapro.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.gif.GifDecoder;
import com.telrilio.mymediapro.views.HorizontalListView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the frames of a GIF (EXTRA_INDEX: its path) one at a time; prev/next or the strip choose
 * one, play runs them with the GIF's delays, and save writes the shown frame as PNG, or JPEG when
 * that is the setting, under Pictures/All Images From GIF.
 */
public class TakePicturesFromGifActivity extends Activity {

    /**
     * Filled once on the main thread after decoding and only read after that. Index i in mFrames
     * pairs with index i in mDelays.
     */
    private final ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
    private final ArrayList<Integer> mDelays = new ArrayList<Integer>();
    /**
     * Index of the frame on screen. Only showFrame changes it, so once loading has finished it
     * always lies within mFrames.
     */
    private int mCurrent;
    /**
     * Set by play and cleared by stop. mPlayNext checks it, so a callback that runs after stop
     * does nothing.
     */
    private boolean mIsPlaying;
    private String mTitle;
    private File mRoot;
    private ImageView mImage;
    private TextView mInfo;
    private View mSave;
    private ProgressBar mProgress;
    private HorizontalListView mHorListView;
    private ExecutorService mExecutor;
    private Handler mHandler;

    /**
     * Each tick shows the next frame, wrapping from the last frame to 0. It then reschedules
     * itself with the delay of the frame it just showed, so each frame stays up for its own delay.
     * Example: with 3 frames, current 2 and a delay of 10 on frame 0, it shows frame 0 and waits
     * 20 ms because of the floor.
     */
    private final Runnable mPlayNext = new Runnable() {
        @Override
        public void run() {
            if (mIsPlaying) {
                showFrame((mCurrent + 1) % mFrames.size());
                mHandler.postDelayed(this, Math.max(mDelays.get(mCurrent), 20));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_picture_from_gif);
        final String path = getIntent().getStringExtra("EXTRA_INDEX");
        mTitle = new File(path).getName();
        // Strips the extension only when at least one character comes before the dot, so "cat.gif"
        // becomes "cat" while ".gif" stays whole. The title prefixes the saved file names.
        if (mTitle.lastIndexOf('.') > 0) {
            mTitle = mTitle.substring(0, mTitle.lastIndexOf('.'));
        }
        // Public Pictures folder. It is created by mkdirs on each save, not here.
        mRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + "All Images From GIF");
        mExecutor = Executors.newSingleThreadExecutor();
        mHandler = new Handler();

        mImage = (ImageView) findViewById(R.id.imageTakePictures);
        mInfo = (TextView) findViewById(R.id.title);
        mSave = findViewById(R.id.save);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mHorListView = (HorizontalListView) findViewById(R.id.hlvTakePictures);
        // Save stays disabled until frames exist, because save reads mFrames at mCurrent.
        mSave.setEnabled(false);

        findViewById(R.id.prevButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
                // Stepping stops at either end instead of wrapping, unlike playback.
                if (mCurrent > 0) {
                    showFrame(mCurrent - 1);
                }
            }
        });
        findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
                if (mCurrent < mFrames.size() - 1) {
                    showFrame(mCurrent + 1);
                }
            }
        });
        findViewById(R.id.menuPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPlaying) {
                    stop();
                } else if (!mFrames.isEmpty()) {
                    mIsPlaying = true;
                    // The first step waits the delay of the current frame before moving on, the
                    // same way mPlayNext schedules later steps.
                    mHandler.postDelayed(mPlayNext, Math.max(mDelays.get(mCurrent), 20));
                }
            }
        });
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
                save(mCurrent);
            }
        });
        mHorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stop();
                showFrame(position);
            }
        });

        // Every frame is decoded at once; the strip and the steps then only show them.
        mProgress.setVisibility(View.VISIBLE);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final GifDecoder decoder = new GifDecoder();
                // A read failure is only logged. The frame count checked below decides what
                // happens next.
                try {
                    InputStream in = new BufferedInputStream(new FileInputStream(path));
                    decoder.read(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                        // The lists are filled here on the main thread rather than in the worker,
                        // so the adapter and click handlers never see them half built.
                        for (int i = 0; i < decoder.getFrameCount(); i++) {
                            mFrames.add(decoder.getFrame(i));
                            mDelays.add(decoder.getDelay(i));
                        }
                        // No frames means nothing could be decoded, so the page closes instead of
                        // showing an empty strip.
                        if (mFrames.isEmpty()) {
                            Toast.makeText(TakePicturesFromGifActivity.this, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        mHorListView.setAdapter(new FramesAdapter());
                        mSave.setEnabled(true);
                        showFrame(0);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing mPlayNext keeps the handler from touching views after destruction. shutdownNow
        // interrupts a decode or save in progress and drops queued ones.
        stop();
        mExecutor.shutdownNow();
    }

    private void stop() {
        mIsPlaying = false;
        mHandler.removeCallbacks(mPlayNext);
    }

    private void showFrame(int index) {
        // Every path to a new frame goes through here so mCurrent, the image and the counter stay
        // in step; index 0 of 12 frames shows "1 / 12".
        mCurrent = index;
        mImage.setImageBitmap(mFrames.get(index));
        mInfo.setText((index + 1) + " / " + mFrames.size());
    }

    /**
     * Writes frame index on the executor: <title>_<frame>_<millis>.png|.jpeg.
     */
    private void save(final int index) {
        final Context ctx = getApplicationContext();
        // The bitmap is picked on the main thread, so the save writes the frame shown at the click
        // even if it runs later.
        final Bitmap frame = mFrames.get(index);
        // Stays disabled until the result is posted back, so one save cannot queue behind another.
        mSave.setEnabled(false);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String format = ".png";
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
                // The format setting is read when the task runs, not when save was clicked.
                if (BaseActivity.isSaveAsJpeg) {
                    format = ".jpeg";
                    compressFormat = Bitmap.CompressFormat.JPEG;
                }
                String msg = null;
                // Frame numbers are 1-based, and the millisecond suffix keeps repeated saves of
                // one frame apart. The third frame of cat.gif becomes cat_3_ followed by the time
                // and .png.
                final File file = new File(mRoot, mTitle + "_" + (index + 1) + "_" + System.currentTimeMillis() + format);
                try {
                    // A folder that cannot be made shows up as the exception from FileOutputStream
                    // below, and its message is reported.
                    mRoot.mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    frame.compress(compressFormat, 100, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    msg = e.getLocalizedMessage();
                }
                final String error = msg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSave.setEnabled(true);
                        // Success also requires the file to exist. The media scan adds the new
                        // image to the media store so media queries can find it.
                        if (error == null && file.exists()) {
                            MediaScannerConnection.scanFile(ctx, new String[]{file.getAbsolutePath()}, null, null);
                            Toast.makeText(ctx, R.string.msg_saved_pictures_success, Toast.LENGTH_SHORT).show();
                        } else {
                            // A failure with no message shows only the generic toast.
                            if (!TextUtils.isEmpty(error)) {
                                Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                            }
                            Toast.makeText(ctx, R.string.msg_saved_pictures_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private class FramesAdapter extends ArrayAdapter<Bitmap> {
        FramesAdapter() {
            // Backed by mFrames itself, so the strip shows the same list the step buttons index
            // into.
            super(TakePicturesFromGifActivity.this, 0, mFrames);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.row_take_pictures, parent, false);
            ((TextView) view.findViewById(R.id.title)).setText(String.valueOf(position + 1));
            ((ImageView) view.findViewById(R.id.imageTakePicturesRow)).setImageBitmap(getItem(position));
            return view;
        }
    }
}
