/*
 * Saves video frames as PNG, or as JPEG when BaseActivity.isSaveAsJpeg is set, by overriding setup
 * and info hooks of TakePicturesGifActivity. A single save grabs the frame at the playback
 * position on mExecutor, writes it into a Pictures subfolder, then posts UI updates and a media
 * scan back through mHandler. With batch mode on, the chosen frame range, offset list, size and
 * filter go to CreateBatchService instead, and the screen closes. The settings dialog and the
 * interval spinner change shared state (mWidth, mHeight, mIsBatch, mFilterPosition,
 * mCurrentSeconds) that the save path and the relaunch intent later read.
 */
package com.telrilio.mymediapro.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.image.PreviewPicturesActivity;
import com.telrilio.mymediapro.service.CreateBatchService;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.util.MyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * Take Pictures as png or jpeg
 */
public class TakePicturesPngActivity extends TakePicturesGifActivity {
    private volatile boolean isScanningFolder;
    /**
     * Buffer and formatter used only by stringForTime; the formatter appends into this builder, so
     * the builder must be cleared before each use.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    /**
     * File extension, resolution label and Bitmap encoding, always set together in onCreate so the
     * saved format matches the label shown.
     */
    private String format;
    private String formatLabel;
    private Bitmap.CompressFormat compressFormat;

    /**
     * Fills the interval spinner, restores the saved index and maps it to an fps and a frame
     * count; each frame count is 30 times its fps, so every choice covers 30 seconds (index 2: 5
     * fps, 150 frames).
     */
    @Override
    protected void initSpinnerSeconds() {
        String[] seconds = getResources().getStringArray(R.array.entries_take_pictures_menu_gif);
        mAdapterType = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, seconds);
        mAdapterType
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerSeconds.setAdapter(mAdapterType);
        mSpinnerSeconds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean isFirstCall = true;

            @Override
            public void onItemSelected(AdapterView<?> adapter, View parent,
                                       int pos, long arg3) {
                // Saved before the relaunch so the new instance reads the new index in
                // initSpinnerSeconds.
                MyUtils.putPrefInt(TakePicturesPngActivity.this, "PREF_JPG_SECONDS", pos);
                // The programmatic setSelection at the end of this method also fires this
                // callback, but mCurrentSeconds already holds that index by then, so only a real
                // user change relaunches.
                if (mCurrentSeconds != pos) {
                    // Positions are reset because the frame list is rebuilt for the new interval,
                    // and old indexes would point at different times.
                    mCurrentPlayPosition = mCurrentPosition = 0;
                    // Relaunches the same intent carrying size, batch, custom-resolution and
                    // filter state, so the new instance restores them in onCreate and the settings
                    // code.
                    startActivity(getIntent()
                            .putExtra("EXTRA_GIF_WIDTH", mWidth)
                            .putExtra("EXTRA_GIF_HEIGTH", mHeight)
                            .putExtra("is_batch", mIsBatch)
                            .putExtra("is_custon_resolution", mIsCustonResolution)
                            .putExtra("origin_w", mOriginalWidth)
                            .putExtra("origin_h", mOriginalHeigth)
                            .putExtra("FILTER_POSITION", mFilterPosition)
                    );
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // The default index 1 gives 2 fps and 60 frames; stored values above 5 fall back to 1,
        // because the switch below and initListFrames only handle 0 to 5.
        mCurrentSeconds = MyUtils.getPrefInt(this, "PREF_JPG_SECONDS", 1);
        if (mCurrentSeconds > 5) {
            mCurrentSeconds = 1;
        }
        mSpinnerSeconds.setSelection(mCurrentSeconds);
        switch (mCurrentSeconds) {
            case 0:
                mCurrentFPS = 1;
                mCurrentFrames = 30;
                break;
            case 1:
                mCurrentFPS = 2;
                mCurrentFrames = 60;
                break;
            case 2:
                mCurrentFPS = 5;
                mCurrentFrames = 150;
                break;
            case 3:
                mCurrentFPS = 10;
                mCurrentFrames = 300;
                break;
            case 4:
                mCurrentFPS = 15;
                mCurrentFrames = 450;
                break;
            case 5:
                mCurrentFPS = 20;
                mCurrentFrames = 600;
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Format fields and intent extras are assigned before super.onCreate, so they are already
        // in place while the parent's setup runs.
        format = ".png";
        formatLabel = "PNG";
        compressFormat = Bitmap.CompressFormat.PNG;
        if (BaseActivity.isSaveAsJpeg) {
            format = ".jpeg";
            formatLabel = "JPG";
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        Intent i = getIntent();
        mIsBatch = i.getBooleanExtra("is_batch", false);
        // A filter position of -1, the default, means no filter, and mFilter is then left unset.
        mFilterPosition = i.getIntExtra("FILTER_POSITION", -1);
        if (mFilterPosition >= 0) {
            mFilter = MyImageUtil.getFilter(mFilterPosition);
        }

        super.onCreate(savedInstanceState);
        // Single-frame output goes to the "All Images From Video" folder under the public Pictures
        // directory, which is created here if it is missing.
        mRoot = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + "All Images From Video");
        if (!mRoot.exists()) {
            mRoot.mkdirs();
        }
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // The size info view is hidden for still images.
        mInfoSize.setVisibility(View.GONE);
    }

    /**
     * Installs the save handler: batch mode goes through createBatch (after a confirmation above
     * 100 frames), otherwise one frame is extracted, filtered, encoded and written on the
     * executor.
     */
    @Override
    protected void initSaveButton() {
        mSave = (ImageButton) findViewById(R.id.menuSave);
        mSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Context ctx = TakePicturesPngActivity.this;
                // Hidden so the save cannot be started twice. Every single-frame outcome posts it
                // back to visible, as does cancelling the batch confirmation.
                mSave.setVisibility(View.GONE);
                final boolean isResize;
                // Resizing is needed as soon as either dimension differs from the source; for
                // example, a 1920 x 1080 source with 1280 x 720 chosen gives true.
                if (mOriginalWidth == mWidth && mOriginalHeigth == mHeight) {
                    isResize = false;
                } else {
                    isResize = true;
                }
                // Copied into finals so the background task uses the size from click time, even if
                // the settings dialog changes mWidth or mHeight before it runs.
                final int w = mWidth;
                final int h = mHeight;
                Log.i("isResize", "" + isResize);
                // batch
                if (mIsBatch) {
                    // Inclusive count: a range from frame 10 to 120 gives 111 frames, which is
                    // above 100 and so asks for confirmation first.
                    int totalF = mMaxFrame - mMinFrame + 1;
                    if (totalF > 100) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TakePicturesPngActivity.this);
                        builder.setTitle(R.string.msg_to_much_frames);
                        builder.setMessage(R.string.msg_to_much_frames_msg);

                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming hands off to createBatch, which closes this
                                        // activity, so the save button is not restored on this
                                        // path.
                                        createBatch(ctx, isResize);
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mSave.setVisibility(View.VISIBLE);
                                        dialog.dismiss();
                                    }
                                });
                        // Dismissing the dialog with back or an outside tap also restores the save
                        // button, like the cancel button does.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mSave.setVisibility(View.VISIBLE);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        createBatch(ctx, isResize);
                    }
                } else {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Playback position in milliseconds minus one, multiplied by 1000
                                // when passed on; for example, 5000 ms becomes 4999 and then
                                // 4999000.
                                long pos = mVideoView.getCurrentPosition() - 1;
                                Bitmap bmp = MyImageUtil.getFrame(mRetriever, pos * 1000, isResize, w, h);
                                // A frame that cannot be extracted only restores the button, with
                                // no toast.
                                if (bmp == null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSave.setVisibility(View.VISIBLE);
                                        }
                                    });
                                } else {
                                    if (mFilter != null) {
                                        bmp = MyImageUtil.applyFilter(mFilter, bmp);
                                    }
                                    // Names the file after the track plus the current millisecond
                                    // time, for example "clip_123456.png", so repeated saves do
                                    // not overwrite each other.
                                    String title = mTrackName + "_"
                                            + System.currentTimeMillis();

                                    final File imageFile = new File(mRoot, title + format);
                                    Uri.fromFile(imageFile);
                                    OutputStream fOut = new FileOutputStream(imageFile);
                                    // Quality 100 is the maximum for JPEG; PNG is lossless and
                                    // ignores the quality value.
                                    boolean saved = bmp.compress(compressFormat, 100, fOut);
                                    fOut.flush();
                                    fOut.close();
                                    // A failed encode removes the partial file, so the exists
                                    // check on the UI thread reports the failure.
                                    if (!saved) {
                                        imageFile.delete();
                                    }

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSave.setVisibility(View.VISIBLE);
                                            // File existence decides the outcome: a written file
                                            // is passed to the media scanner and reported as
                                            // saved.
                                            if (imageFile.exists()) {
                                                scanFile(imageFile);

                                                Toast.makeText(
                                                        ctx,
                                                        R.string.msg_saved_pictures_success,
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(
                                                        ctx,
                                                        R.string.msg_saved_pictures_fail,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                // Any exception in extraction, filtering or writing shows its
                                // localized message, when there is one, followed by the generic
                                // failure toast.
                                e.printStackTrace();
                                final String msg = e.getLocalizedMessage();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSave.setVisibility(View.VISIBLE);
                                        if (!TextUtils.isEmpty(msg)) {
                                            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                        }
                                        Toast.makeText(
                                                ctx,
                                                R.string.msg_saved_pictures_fail,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts the batch export service and closes this screen.
     */
    private void createBatch(Context ctx, boolean isResize) {
        // Passes the frame offset list, the selected seek-bar range, the stream URL as a string,
        // fps, total frames, the resize flag, the target size and the filter position to the
        // service, which does the batch export.
        ctx.startService(new Intent(ctx, CreateBatchService.class)
                        .putIntegerArrayListExtra("EXTRA_GIF_LIST_FRAMES", mList)
                        .putExtra("EXTRA_GIF_TITLE", mTrackName)
                        .putExtra("EXTRA_GIF_MIN",
                                mRangeSeekBar.getSelectedMinValue())
                        .putExtra("EXTRA_GIF_MAX",
                                mRangeSeekBar.getSelectedMaxValue())
                        .putExtra("EXTRA_GIF_PATH", mTrack.getStreamUrl() + "")
                        .putExtra("EXTRA_GIF_FPS", mCurrentFPS)
                        .putExtra("EXTRA_GIF_TOTAL_FRAMES", mCurrentFrames)
                        .putExtra("EXTRA_GIF_IS_RESIZE", isResize)
                        .putExtra("EXTRA_GIF_WIDTH", mWidth)
                        .putExtra("EXTRA_GIF_HEIGTH", mHeight)
                        .putExtra("FILTER_POSITION", mFilterPosition));

        // The screen is closed straight after the service starts, so batch progress is not shown
        // here.
        mSave.setVisibility(View.GONE);
        Toast.makeText(ctx, R.string.please_wait, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Formats milliseconds as H:MM:SS when there is at least one hour, otherwise MM:SS; for
     * example, 3725000 ms gives "1:02:05" and 65000 ms gives "01:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Clearing is required because the formatter appends to the shared builder; without it
        // each call would return every earlier result as well.
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Makes a saved image visible in the media store, using MediaScannerConnection from KitKat on
     * and a media-mounted broadcast with a file URI on older releases.
     */
    protected void scanFile(File file) {
        String pathImages = file.getAbsolutePath();
        Context ctx = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(ctx, new String[]{pathImages}, null, null);
        } else {
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + pathImages)));
        }
    }

    /**
     * Builds the settings dialog with preset and custom size, last-used size and filter, batch
     * mode and a preview; OK applies the size only when both fields parse to positive numbers.
     */
    @Override
    protected void initSettingsButton() {
        mMenuSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                initSettings();
            }

            private void initSettings() {
                final Context ctx = TakePicturesPngActivity.this;
                LayoutInflater li = LayoutInflater.from(ctx);
                View view = li.inflate(R.layout.dialog_settings_jpg, null);
                final Spinner spinnerResolution = (Spinner) view.findViewById(R.id.spinnerResolution);
                final EditText wEditText = (EditText) view.findViewById(R.id.editWidth);
                final EditText hEditText = (EditText) view.findViewById(R.id.editHeigth);
                final Button aplyLastButton = (Button) view.findViewById(R.id.aplyLastButton);
                final Button aplyLastFilter = (Button) view.findViewById(R.id.aplyLastFilter);
                final ImageButton previewButton = (ImageButton) view.findViewById(R.id.previewButton);
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

                previewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        previewButton.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        try {
                            int pos;
                            // Previews the frame before the current one, except that index 0, or
                            // -1 on the first frame, is replaced by 1.
                            if (mCurrentPosition - 1 <= 0) {
                                pos = 1;
                            } else {
                                pos = mCurrentPosition - 1;
                            }
                            // A missing list, or one too short for the index, ends the preview
                            // with a toast and never reaches the executor.
                            if (mList == null || mList.size() <= pos) {
                                previewButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(TakePicturesPngActivity.this, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            final int i = pos;
                            // Read here, so text that is not a number is caught below.
                            final int newW = Integer.valueOf(wEditText.getText().toString());
                            final int newH = Integer.valueOf(hEditText.getText().toString());
                            mExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // A zero or negative width or height is treated as an
                                    // unloadable image.
                                    if (newW > 0 && newH > 0) {
                                        // The offset is multiplied as a long; with int math, an
                                        // offset of 3000000 ms times 1000 would overflow past
                                        // 2147483647.
                                        sFrameBitmap = MyImageUtil.getScaledFrame(mRetriever, mList.get(i) * 1000L, newW, newH, mFilterPosition);
                                        if (sFrameBitmap != null) {
                                            // The scaled frame and its byte count are stored in
                                            // fields before the preview screen opens with request
                                            // code 1111 and the current filter position.
                                            mFrameByteCount = sFrameBitmap.getByteCount();
                                            if (TakePicturesPngActivity.this != null) {
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        previewButton.setVisibility(View.VISIBLE);
                                                        progressBar.setVisibility(View.GONE);
                                                        previewButton.setEnabled(true);
                                                        startActivityForResult(new Intent(TakePicturesPngActivity.this,
                                                                PreviewPicturesActivity.class).putExtra("FILTER_POSITION", mFilterPosition), 1111);
                                                    }
                                                });
                                            }
                                        } else {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    previewButton.setVisibility(View.VISIBLE);
                                                    progressBar.setVisibility(View.GONE);
                                                    Toast.makeText(TakePicturesPngActivity.this, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    } else {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                previewButton.setVisibility(View.VISIBLE);
                                                progressBar.setVisibility(View.GONE);
                                                Toast.makeText(TakePicturesPngActivity.this, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            previewButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(TakePicturesPngActivity.this, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The last custom size is read from global prefs; the apply-last button is shown
                // only when both values are positive, otherwise it is hidden.
                int lastW = MyUtils.getGlobalPrefInt(ctx, "PREF_GIF_WIDTH", 0);
                int lastH = MyUtils.getGlobalPrefInt(ctx, "PREF_GIF_HEIGTH", 0);

                if (lastW > 0 && lastH > 0) {
                    final int finalLastW = lastW;
                    final int finalLastH = lastH;
                    aplyLastButton.setText(getString(R.string.apply_last_gif) + ": " + lastW + " x " + lastH);
                    aplyLastButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Only fills the fields; the size becomes active when OK is pressed.
                            wEditText.setText(String.valueOf(finalLastW));
                            hEditText.setText(String.valueOf(finalLastH));
                        }

                    });
                } else {
                    aplyLastButton.setVisibility(View.GONE);
                }
                // A stored filter of -1 means none, and the apply-last-filter button is hidden.
                final int lastFilter = MyUtils.getGlobalPrefInt(ctx, "last_filter", -1);

                if (lastFilter >= 0) {
                    String filterName = MyImageUtil.getFilterName(lastFilter);
                    aplyLastFilter.setText(getString(R.string.apply_last_gif) + ": " + filterName);
                    aplyLastFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Applies immediately, without OK: single saves use mFilter, while
                            // batch saves and the preview use mFilterPosition.
                            mFilterPosition = lastFilter;
                            mFilter = MyImageUtil.getFilter(mFilterPosition);
                        }
                    });
                } else {
                    aplyLastFilter.setVisibility(View.GONE);
                }
                final String[] resolutionArr = getResources().getStringArray(R.array.entries_resolution);

                final CheckBox checkboxCustonResolution = (CheckBox) view.findViewById(R.id.checkboxCustonResolution);
                // Custom resolution enables the size inputs; when checked, the fields take the
                // saved preset if its index is above 0, otherwise the source size, and unchecking
                // resets them to the source size.
                checkboxCustonResolution.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        wEditText.setEnabled(isChecked);
                        hEditText.setEnabled(isChecked);
                        aplyLastButton.setEnabled(isChecked);
                        spinnerResolution.setEnabled(isChecked);
                        mIsCustonResolution = isChecked;
                        if (isChecked) {
                            int spinnerResolutionInt = MyUtils.getGlobalPrefInt(ctx, "spinnerResolution", 0);
                            if (spinnerResolutionInt > 0) {
                                try {
                                    // An entry of the form "WxH" splits into the two fields; an
                                    // entry without an "x" has no arr[1], throws, and falls back
                                    // to the current size.
                                    String[] arr = resolutionArr[spinnerResolutionInt].split("x");
                                    wEditText.setText(String.valueOf(arr[0]));
                                    hEditText.setText(String.valueOf(arr[1]));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    wEditText.setText(String.valueOf(mWidth));
                                    hEditText.setText(String.valueOf(mHeight));
                                }
                            } else {
                                wEditText.setText(String.valueOf(mOriginalWidth));
                                hEditText.setText(String.valueOf(mOriginalHeigth));
                            }
                        } else {
                            wEditText.setText(String.valueOf(mOriginalWidth));
                            hEditText.setText(String.valueOf(mOriginalHeigth));
                        }
                    }
                });
                final CheckBox checkboxBatch = (CheckBox) view.findViewById(R.id.checkboxBatch);
                checkboxBatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Batch mode is stored at once and is later read by the save handler and
                        // updateInfo.
                        mIsBatch = isChecked;
                    }
                });
                if (mIsBatch) {
                    checkboxBatch.setChecked(true);
                }

                // Checking the box fills the fields from the preset or source size, and the next
                // two lines then overwrite them with the current size, so the dialog opens showing
                // the active size.
                checkboxCustonResolution.setChecked(mIsCustonResolution);
                wEditText.setText(String.valueOf(mWidth));
                hEditText.setText(String.valueOf(mHeight));
                spinnerResolution.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, resolutionArr));
                spinnerResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View parent, int pos, long l) {
                        String item = (String) adapterView.getItemAtPosition(pos);
                        // Every selection, including index 0, is saved globally and is read again
                        // by the checkbox handler and when the dialog next opens.
                        MyUtils.putGlobalPrefInt(ctx, "spinnerResolution", pos);
                        Log.i("onItemSelected", "" + pos);
                        // Index 0, or custom resolution being off, keeps the current size in the
                        // fields.
                        if (checkboxCustonResolution.isChecked() && pos > 0) {
                            try {
                                String[] arr = item.split("x");
                                wEditText.setText(String.valueOf(arr[0]));
                                hEditText.setText(String.valueOf(arr[1]));
                            } catch (Exception e) {
                                e.printStackTrace();
                                wEditText.setText(String.valueOf(mWidth));
                                hEditText.setText(String.valueOf(mHeight));
                            }
                        } else {
                            wEditText.setText(String.valueOf(mWidth));
                            hEditText.setText(String.valueOf(mHeight));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                int spinnerResolutionInt = MyUtils.getGlobalPrefInt(ctx, "spinnerResolution", 0);
                // Restoring the saved index fires onItemSelected, which may refill the fields from
                // that preset.
                spinnerResolution.setSelection(spinnerResolutionInt);
                spinnerResolution.setEnabled(false);
                checkboxCustonResolution.setChecked(mIsCustonResolution);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(R.string.settings);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Text that is not a number throws and is caught below, and
                                    // zero or negative values are skipped; in both cases the
                                    // dialog closes with no change.
                                    int newW = Integer.valueOf(wEditText.getText().toString());
                                    int newH = Integer.valueOf(hEditText.getText().toString());

                                    if (newW > 0 && newH > 0) {
                                        mWidth = newW;
                                        mHeight = newH;
                                        mInfoResolution.setText(formatLabel + " " + mWidth + " x " + mHeight);
                                        // The size is remembered for the apply-last button only
                                        // when it came from custom resolution.
                                        if (checkboxCustonResolution.isChecked()) {
                                            MyUtils.putGlobalPrefInt(ctx, "PREF_GIF_WIDTH", mWidth);
                                            MyUtils.putGlobalPrefInt(ctx, "PREF_GIF_HEIGTH", mHeight);
                                        }

                                        // The save button is shown again and the cached frame byte
                                        // count cleared before changeScreen is called for the
                                        // current position.
                                        mSave.setVisibility(View.VISIBLE);
                                        mFrameByteCount = 0;
                                        changeScreen(mCurrentPosition, true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // create alert dialog
                AlertDialog ad = builder.create();

                // set the settings view on the dialog
                ad.setView(view);

                // show it
                ad.show();
            }
        });
    }

    @Override
    protected void updateInfo() {
        // Inclusive frame count, with duration found by integer division; for example, 61 frames
        // at 2 fps shows 30 seconds. The fps set in initSpinnerSeconds is at least 1.
        int totalF = mMaxFrame - mMinFrame + 1;
        int s = totalF / mCurrentFPS;
        String text = totalF + " (" + s + " " + mSecondsStr + ")";
        // Batch mode is shown in the info text, since it changes what the save button does.
        if (mIsBatch) {
            text += " batch";
        }
        mInfo.setText(text);
        // Red marks a range above 100 frames, the same limit at which the save handler asks for
        // confirmation.
        if (totalF > 100) {
            mInfo.setTextColor(Color.RED);
        } else {
            mInfo.setTextColor(Color.WHITE);
        }
    }

    /**
     * Builds mCurrentFrames millisecond offsets from mPosition, with a step of 1000 divided by the
     * fps for the interval index; an index outside 0 to 5 leaves the list empty.
     */
    @Override
    protected void initListFrames() {
        mList = new ArrayList<Integer>();
        int count = 0;
        mList.clear();
        switch (mCurrentSeconds) {
            case 0:
                for (int i = 0; i < mCurrentFrames; i++) {
                    mList.add(mPosition + count);
                    count += 1000;
                }
                break;
            case 1:
                for (int i = 0; i < mCurrentFrames; i++) {
                    // Index 1 (2 fps, 500 ms step): with mPosition 10000 the offsets run 10000,
                    // 10500, up to 10000 + 59 * 500 = 39500.
                    mList.add(mPosition + count);
                    count += 500;
                }
                break;
            case 2:
                for (int i = 0; i < mCurrentFrames; i++) {
                    mList.add(mPosition + count);
                    count += 200;
                }
                break;
            case 3:
                for (int i = 0; i < mCurrentFrames; i++) {
                    mList.add(mPosition + count);
                    count += 100;
                }
                break;
            case 4:
                for (int i = 0; i < mCurrentFrames; i++) {
                    mList.add(mPosition + count);
                    // 1000 / 15 is truncated to 66 ms, so the 450 offsets span 449 * 66 = 29634 ms
                    // rather than a full 30 seconds.
                    count += 66;
                }
                break;
            case 5:
                for (int i = 0; i < mCurrentFrames; i++) {
                    mList.add(mPosition + count);
                    count += 50;
                }
                break;
        }
    }

    /**
     * Loads the source size through initWH when it is unknown, falls back to the source size when
     * no target size is set, and shows the label with the size, for example "PNG 1280 x 720".
     */
    @Override
    protected void updateInfoResolution() {
        if (mOriginalWidth <= 0 || mOriginalHeigth <= 0) {
            initWH();
        }
        if (mWidth <= 0 || mHeight <= 0) {
            mWidth = mOriginalWidth;
            mHeight = mOriginalHeigth;
        }
        mInfoResolution.setText(formatLabel + " " + mWidth + " x " + mHeight);
    }
}
