/*
 * Reads the video's length and size through one FFmpegMediaMetadataRetriever, builds mList with 30
 * seconds of frame times, and shows them as a thumbnail strip, a large current frame and a range
 * bar. Every decode through the retriever runs in queue order on the single-thread mExecutor, and
 * results return to the UI thread through mHandler. The current frame is decoded at the output
 * size with the current filter, and its byte count drives the size estimate. A new frame rate
 * restarts the screen with the size and filter passed as extras. Saving hands the frame list and
 * range to CreateGifService and closes the screen.
 */
package com.telrilio.mymediapro.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.TakePicturesAdapter;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.image.PreviewPicturesActivity;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.service.CreateGifService;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.util.MyUtils;
import com.telrilio.mymediapro.views.HorizontalListView;
import com.telrilio.mymediapro.views.RangeSeekBar;

import HaoRan.ImageFilter.IImageFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Takes frames from a video and saves a range of them as one animated GIF (CreateGifService).
 * Started with EXTRA_TRACK (Track of the video, path in getStreamUrl()) and EXTRA_POSITION (start
 * time in ms). The spinner picks the frames per second over 30 seconds from that time; the range
 * bar picks the frames (1-based, inclusive) that go into the GIF.
 */
public class TakePicturesGifActivity extends BaseActivity {
    /**
     * The frame scaled for the settings preview; PreviewPicturesActivity shows it.
     */
    public static Bitmap sFrameBitmap;

    protected ArrayAdapter<String> mAdapterType;
    protected Spinner mSpinnerSeconds;
    /** Spinner index: 0..5 for 1, 2, 5, 10, 15 and 20 frames per second. */
    protected int mCurrentSeconds;
    /** mCurrentPosition is an index into mList; mCurrentPlayPosition its time in ms. */
    protected int mCurrentPlayPosition, mCurrentPosition;
    /**
     * Output size of the GIF; 0 means not set yet, and updateInfoResolution then replaces it with
     * the video's size.
     */
    protected int mWidth, mHeight;
    /**
     * The video's own size; when it differs from mWidth/mHeight, frames are resized.
     */
    protected int mOriginalWidth, mOriginalHeigth;
    /**
     * mIsCustonResolution is whether the dialog's custom-size box was ticked when the dialog was
     * last confirmed.
     */
    protected boolean mIsBatch, mIsCustonResolution;
    /**
     * -1 means no filter, and mFilter then stays null.
     */
    protected int mFilterPosition = -1;
    protected IImageFilter mFilter;
    /**
     * mCurrentFrames is always mCurrentFPS * 30; for example 5 fps gives 150 frames.
     */
    protected int mCurrentFPS, mCurrentFrames;
    protected File mRoot;
    protected TextView mInfoSize;
    protected TextView mInfo;
    protected TextView mInfoResolution;
    protected String mSecondsStr;
    protected View mMenuSettings;
    protected ImageButton mSave;
    /** The inclusive 1-based frame range chosen on the range bar. */
    protected int mMinFrame, mMaxFrame;
    protected RangeSeekBar mRangeSeekBar;
    /** One thread for every use of mRetriever: frame strip, current frame, preview and save. */
    protected ExecutorService mExecutor;
    protected Handler mHandler;
    protected VideoView mVideoView;
    protected FFmpegMediaMetadataRetriever mRetriever;
    protected String mTrackName;
    protected Track mTrack;
    /** Frame times in ms. */
    protected ArrayList<Integer> mList;
    /** Start time in ms. */
    protected int mPosition;
    /** Byte count of the current frame at the output size; 0 until one is decoded. */
    protected int mFrameByteCount;

    private ImageView mImage;
    private HorizontalListView mHorListView;
    private TakePicturesAdapter mAdapter;
    private TextView mSecondFrom, mSecondTo;
    /**
     * Video length in ms from the metadata; it stays 0 if it could not be read.
     */
    private int mDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // EXTRA_TRACK is required: its name and stream path are used without a null check.
        mTrack = i.getParcelableExtra("EXTRA_TRACK");
        mPosition = i.getIntExtra("EXTRA_POSITION", 0);
        mTrackName = mTrack.getName();
        // Extras of a relaunch after a new spinner choice (see initSpinnerSeconds).
        mWidth = i.getIntExtra("EXTRA_GIF_WIDTH", 0);
        mHeight = i.getIntExtra("EXTRA_GIF_HEIGTH", 0);
        mIsCustonResolution = i.getBooleanExtra("is_custon_resolution", false);
        mOriginalWidth = i.getIntExtra("origin_w", 0);
        mOriginalHeigth = i.getIntExtra("origin_h", 0);
        // Only a relaunch carries a filter; on a first start -1 leaves mFilter null.
        mFilterPosition = i.getIntExtra("FILTER_POSITION", -1);
        if (mFilterPosition >= 0) {
            mFilter = MyImageUtil.getFilter(mFilterPosition);
        }
        mSecondsStr = getString(R.string.seconds);
        mHandler = new Handler();
        // One core thread and an unbounded queue: jobs run one after another in the order queued,
        // so no two jobs use the retriever at the same time.
        mExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        // CreateGifService writes here (and makes the folder).
        mRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + "All Images GIF From Video");

        mRetriever = new FFmpegMediaMetadataRetriever();
        // A failure here is only logged; mDuration stays 0 and the screen is still built.
        try {
            mRetriever.setDataSource(this, Uri.fromFile(new File(mTrack.getStreamUrl())));
            mDuration = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_take_pictures_gif);
        mSpinnerSeconds = (Spinner) findViewById(R.id.spinnerSeconds);
        mInfo = (TextView) findViewById(R.id.info);
        mInfoSize = (TextView) findViewById(R.id.infoSize);
        mInfoResolution = (TextView) findViewById(R.id.infoResolution);
        mMenuSettings = findViewById(R.id.menuSetting);
        mVideoView = (VideoView) findViewById(R.id.previewVideo);
        mImage = (ImageView) findViewById(R.id.imageTakePictures);
        mHorListView = (HorizontalListView) findViewById(R.id.hlvTakePictures);
        mSecondFrom = (TextView) findViewById(R.id.secondFrom);
        mSecondTo = (TextView) findViewById(R.id.secondTo);

        findViewById(R.id.prevButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changeScreen ignores -1 and indexes past the end, so both buttons stop at the
                // ends of the list.
                changeScreen(mCurrentPosition - 1, false);
            }
        });
        findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreen(mCurrentPosition + 1, false);
            }
        });
        // Plays the video from the shown frame; pausing leaves the video where it stopped, and
        // a single-picture save takes that moment.
        findViewById(R.id.menuPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting hides the still image so the video shows through; pausing leaves the
                // image hidden.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mImage.setVisibility(View.GONE);
                    mVideoView.start();
                }
            }
        });

        // The order matters: the size needs the retriever, the range bar needs mCurrentFrames from
        // initSpinnerSeconds, and updateRangeTimes needs mList from initListFrames.
        updateInfoResolution();
        initSpinnerSeconds();
        initListFrames();

        // The whole list is selected at start; for example frames 1..60 at 2 fps.
        mMinFrame = 1;
        mMaxFrame = mCurrentFrames;
        mRangeSeekBar = new RangeSeekBar(1, mCurrentFrames, this);
        mRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue) {
                // The frame of the thumb that moved is shown.
                int moved = minValue != mMinFrame ? minValue : maxValue;
                // Example: dragging 1..60 to 1..45 leaves the minimum at 1, so frame 45, list
                // index 44, is shown.
                mMinFrame = minValue;
                mMaxFrame = maxValue;
                updateRangeTimes();
                updateInfo();
                changeScreen(moved - 1, false);
            }
        });
        ((ViewGroup) findViewById(R.id.secondSection)).addView(mRangeSeekBar,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        updateRangeTimes();

        // The adapter gets the same retriever and executor, so thumbnail decoding queues behind
        // the same single thread as frame and preview jobs.
        mAdapter = new TakePicturesAdapter(this, mTrack, mPosition, mRetriever, mDuration, mExecutor);
        // The items are the frame times in ms, so a strip position is also an mList index.
        mAdapter.addAll(mList);
        mHorListView.setAdapter(mAdapter);
        mHorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped strip position is used directly as the mList index.
                changeScreen(position, false);
            }
        });

        updateInfo();
        initSaveButton();
        initSettingsButton();

        mVideoView.setVideoPath(mTrack.getStreamUrl());
        // Forced, because mCurrentPosition already starts at 0 and changeScreen would skip it
        // otherwise.
        changeScreen(0, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.stopPlayback();
        // Queued frame jobs are dropped; the retriever is released after the running one.
        ((ThreadPoolExecutor) mExecutor).getQueue().clear();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mRetriever.release();
            }
        });
        // shutdown still lets the queued release run but rejects any job submitted after it.
        mExecutor.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The preview returns the filter chosen there; it is kept as the last used filter.
        if (requestCode == 1111 && resultCode == RESULT_OK && data != null) {
            mFilterPosition = data.getIntExtra("FILTER_POSITION", -1);
            // -1, from a result without the extra, is passed to getFilter as well; only a
            // non-negative choice is stored as last_filter.
            mFilter = MyImageUtil.getFilter(mFilterPosition);
            if (mFilterPosition >= 0) {
                MyUtils.putGlobalPrefInt(this, "last_filter", mFilterPosition);
            }
            // Forced so the same frame is decoded again with the new filter.
            changeScreen(mCurrentPosition, true);
        }
    }

    /**
     * Fills the spinner and sets mCurrentSeconds, mCurrentFPS and mCurrentFrames (always 30
     * seconds of frames). A new choice relaunches the screen with the current settings.
     */
    protected void initSpinnerSeconds() {
        // Spinner position i maps to fps[i] at the end of this method, so the string array must
        // list the six rates in that order.
        mAdapterType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.entries_take_pictures_menu));
        mAdapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerSeconds.setAdapter(mAdapterType);
        mCurrentSeconds = MySettings.takePicturesMenuPosition;
        // A stored index outside 0..5 falls back to 1, which is 2 frames per second.
        if (mCurrentSeconds < 0 || mCurrentSeconds > 5) {
            mCurrentSeconds = 1;
        }
        // The selection is set before the listener is attached; the callback that later reports
        // this same index matches mCurrentSeconds and is ignored.
        mSpinnerSeconds.setSelection(mCurrentSeconds);
        mSpinnerSeconds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View parent, int pos, long id) {
                if (mCurrentSeconds != pos) {
                    // The choice is saved before the relaunch, and the new screen reads
                    // MySettings.takePicturesMenuPosition in initSpinnerSeconds.
                    MySettings.instance.setCurrentTakePicturesMenu(TakePicturesGifActivity.this, pos);
                    // Reuses this screen's intent with the current size, custom flag and filter
                    // added, so onCreate restores them while the frame list is rebuilt for the new
                    // rate.
                    startActivity(getIntent()
                            .putExtra("EXTRA_GIF_WIDTH", mWidth)
                            .putExtra("EXTRA_GIF_HEIGTH", mHeight)
                            .putExtra("is_custon_resolution", mIsCustonResolution)
                            .putExtra("origin_w", mOriginalWidth)
                            .putExtra("origin_h", mOriginalHeigth)
                            .putExtra("FILTER_POSITION", mFilterPosition));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    // The screen finishes after starting its replacement, so only the new one
                    // stays.
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        int[] fps = {1, 2, 5, 10, 15, 20};
        mCurrentFPS = fps[mCurrentSeconds];
        // Always 30 seconds of frames; for example index 3 gives 10 fps and 300 frames.
        mCurrentFrames = mCurrentFPS * 30;
    }

    /**
     * Frame times from mPosition, 1000 / fps ms apart.
     */
    protected void initListFrames() {
        mList = new ArrayList<Integer>();
        // Integer division: at 15 fps the step is 66 ms, so the last of 450 frames is 449 * 66 =
        // 29634 ms after the start.
        int step = 1000 / mCurrentFPS;
        for (int i = 0; i < mCurrentFrames; i++) {
            mList.add(mPosition + i * step);
        }
    }

    protected void updateInfo() {
        // Inclusive count; frames 10..20 give 11.
        int totalF = mMaxFrame - mMinFrame + 1;
        // The seconds use integer division; for example 11 frames at 5 fps show 2.
        mInfo.setText(totalF + " " + getString(R.string.frames) + " (" + totalF / mCurrentFPS + " " + mSecondsStr + ")");
        // A GIF keeps about one byte a pixel before compression, a quarter of the ARGB frame.
        if (mFrameByteCount > 0) {
            // Example: a 320 x 240 ARGB frame is 307200 bytes, and a quarter of that times 11
            // frames is 844800. The long cast keeps the product from overflowing int.
            mInfoSize.setText("~" + Formatter.formatShortFileSize(this, (long) mFrameByteCount / 4 * totalF));
        } else {
            mInfoSize.setText("");
        }
    }

    protected void updateInfoResolution() {
        // The video size is looked up only when the relaunch extras did not supply it.
        if (mOriginalWidth <= 0 || mOriginalHeigth <= 0) {
            initWH();
        }
        // With no chosen size, the GIF keeps the video's size.
        if (mWidth <= 0 || mHeight <= 0) {
            mWidth = mOriginalWidth;
            mHeight = mOriginalHeigth;
        }
        mInfoResolution.setText("GIF " + mWidth + " x " + mHeight);
    }

    /**
     * The video size from its metadata, or else from the first frame.
     */
    protected void initWH() {
        try {
            // extractMetadata gives null for a missing key, and parseInt then throws, which moves
            // on to the frame fallback.
            mOriginalWidth = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mOriginalHeigth = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            // Decodes the frame at the start position, with ms scaled to microseconds; if no frame
            // is decoded, the sizes are left as they are.
            Bitmap frame = mRetriever.getFrameAtTime(mPosition * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            if (frame != null) {
                mOriginalWidth = frame.getWidth();
                mOriginalHeigth = frame.getHeight();
                // Recycled at once, because only its size was needed.
                frame.recycle();
            }
        }
    }

    private void updateRangeTimes() {
        // Frame numbers are 1-based and list indexes 0-based; times are cut to whole seconds, so
        // 62500 ms is passed as 62.
        mSecondFrom.setText(MyUtils.secondsToStringVideo(mList.get(mMinFrame - 1) / 1000));
        mSecondTo.setText(MyUtils.secondsToStringVideo(mList.get(mMaxFrame - 1) / 1000));
    }

    /**
     * Shows the frame at index position of mList, at the output size and with the filter, and
     * moves the video there. Out-of-range positions are ignored, as is the same position unless
     * forced.
     */
    protected void changeScreen(int position, boolean force) {
        if (position < 0 || position >= mList.size() || (position == mCurrentPosition && !force)) {
            return;
        }
        mCurrentPosition = position;
        mCurrentPlayPosition = mList.get(position);
        // Pausing and seeking here means the play button starts the video from this frame.
        mVideoView.pause();
        mVideoView.seekTo(mCurrentPlayPosition);
        // The still image covers the video until the play button hides it.
        mImage.setVisibility(View.VISIBLE);
        // The retriever works in microseconds, so 2500 ms becomes 2500000.
        final long timeUs = mCurrentPlayPosition * 1000L;
        // The settings are copied into finals now, so a later change does not alter a job already
        // queued.
        final boolean isResize = mWidth != mOriginalWidth || mHeight != mOriginalHeigth;
        final int w = mWidth;
        final int h = mHeight;
        final IImageFilter filter = mFilter;
        // Jobs finish in queue order, so after quick taps the frame queued last is the one left on
        // screen.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = MyImageUtil.getFrame(mRetriever, timeUs, isResize, w, h);
                if (bmp != null && filter != null) {
                    bmp = MyImageUtil.applyFilter(filter, bmp);
                }
                final Bitmap frame = bmp;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null frame leaves the size estimate as it was, but the image is still
                        // cleared.
                        if (frame != null) {
                            mFrameByteCount = frame.getByteCount();
                            updateInfo();
                        }
                        mImage.setImageBitmap(frame);
                    }
                });
            }
        });
    }

    /**
     * Starts CreateGifService with the chosen range, unless a GIF is already being made.
     */
    protected void initSaveButton() {
        mSave = (ImageButton) findViewById(R.id.menuSave);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one GIF at a time; if the service is busy, the screen stays open and
                // nothing is sent.
                if (CreateGifService.isRunning()) {
                    Toast.makeText(TakePicturesGifActivity.this, R.string.please_wait_creating_gif, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The same test as in changeScreen, telling the service whether to scale the
                // frames.
                boolean isResize = mOriginalWidth != mWidth || mOriginalHeigth != mHeight;
                // The whole frame list is sent together with the 1-based range bounds read from
                // the bar.
                startService(new Intent(TakePicturesGifActivity.this, CreateGifService.class)
                        .putIntegerArrayListExtra("EXTRA_GIF_LIST_FRAMES", mList)
                        .putExtra("EXTRA_GIF_TITLE", mTrackName)
                        .putExtra("EXTRA_GIF_MIN", mRangeSeekBar.getSelectedMinValue())
                        .putExtra("EXTRA_GIF_MAX", mRangeSeekBar.getSelectedMaxValue())
                        .putExtra("EXTRA_GIF_PATH", mTrack.getStreamUrl())
                        .putExtra("EXTRA_GIF_FPS", mCurrentFPS)
                        .putExtra("EXTRA_GIF_TOTAL_FRAMES", mCurrentFrames)
                        .putExtra("EXTRA_GIF_IS_RESIZE", isResize)
                        .putExtra("EXTRA_GIF_WIDTH", mWidth)
                        .putExtra("EXTRA_GIF_HEIGTH", mHeight)
                        .putExtra("FILTER_POSITION", mFilterPosition));
                Toast.makeText(TakePicturesGifActivity.this, R.string.please_wait_creating_gif, Toast.LENGTH_SHORT).show();
                // The screen closes right after the service is started.
                finish();
            }
        });
    }

    /**
     * The settings dialog: output size (custom, from the list or the last one), the last filter,
     * and a preview of the current frame at the typed size.
     */
    protected void initSettingsButton() {
        mMenuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context ctx = TakePicturesGifActivity.this;
                // A new dialog view is inflated on each click, so its fields start from the
                // current settings every time.
                View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_settings_gif, null);
                final Spinner spinnerResolution = (Spinner) view.findViewById(R.id.spinnerResolution);
                final EditText wEditText = (EditText) view.findViewById(R.id.editWidth);
                final EditText hEditText = (EditText) view.findViewById(R.id.editHeigth);
                final Button aplyLastButton = (Button) view.findViewById(R.id.aplyLastButton);
                final Button aplyLastFilter = (Button) view.findViewById(R.id.aplyLastFilter);
                final ImageButton previewButton = (ImageButton) view.findViewById(R.id.previewButton);
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                final CheckBox checkboxCustonResolution = (CheckBox) view.findViewById(R.id.checkboxCustonResolution);
                final String[] resolutionArr = getResources().getStringArray(R.array.entries_resolution);

                previewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The preview uses the typed size even if it has not been confirmed, and
                        // leaves mWidth and mHeight unchanged.
                        final int newW, newH;
                        try {
                            newW = Integer.parseInt(wEditText.getText().toString());
                            newH = Integer.parseInt(hEditText.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(ctx, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        previewButton.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        // Time of the frame on screen, in microseconds.
                        final long timeUs = mList.get(mCurrentPosition) * 1000L;
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // A zero or negative size skips decoding and ends in the
                                // cannot-load message.
                                sFrameBitmap = newW > 0 && newH > 0
                                        ? MyImageUtil.getScaledFrame(mRetriever, timeUs, newW, newH, mFilterPosition) : null;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        previewButton.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        if (sFrameBitmap != null) {
                                            // The filter chosen in the preview comes back through
                                            // onActivityResult under request code 1111.
                                            startActivityForResult(new Intent(ctx, PreviewPicturesActivity.class)
                                                    .putExtra("FILTER_POSITION", mFilterPosition), 1111);
                                        } else {
                                            Toast.makeText(ctx, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });

                // Only a confirmed custom size is stored under these keys, so the button stays
                // hidden until one exists.
                final int lastW = MyUtils.getGlobalPrefInt(ctx, "PREF_GIF_WIDTH", 0);
                final int lastH = MyUtils.getGlobalPrefInt(ctx, "PREF_GIF_HEIGTH", 0);
                if (lastW > 0 && lastH > 0) {
                    aplyLastButton.setText(getString(R.string.apply_last_gif) + ": " + lastW + " x " + lastH);
                    aplyLastButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wEditText.setText(String.valueOf(lastW));
                            hEditText.setText(String.valueOf(lastH));
                        }
                    });
                } else {
                    aplyLastButton.setVisibility(View.GONE);
                }
                final int lastFilter = MyUtils.getGlobalPrefInt(ctx, "last_filter", -1);
                if (lastFilter >= 0) {
                    aplyLastFilter.setText(getString(R.string.apply_last_gif) + ": " + MyImageUtil.getFilterName(lastFilter));
                    aplyLastFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Takes effect at once, even without OK, and redraws the frame with
                            // the filter.
                            mFilterPosition = lastFilter;
                            mFilter = MyImageUtil.getFilter(mFilterPosition);
                            changeScreen(mCurrentPosition, true);
                        }
                    });
                } else {
                    aplyLastFilter.setVisibility(View.GONE);
                }

                spinnerResolution.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, resolutionArr));
                spinnerResolution.setSelection(MyUtils.getGlobalPrefInt(ctx, "spinnerResolution", 0));
                spinnerResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View parent, int pos, long l) {
                        // The choice is remembered even if the dialog is then cancelled.
                        MyUtils.putGlobalPrefInt(ctx, "spinnerResolution", pos);
                        // Entry 0 is the video's own size; the others are "WxH".
                        if (checkboxCustonResolution.isChecked()) {
                            // Example: an entry of the form 640x480 fills in 640 and 480.
                            String[] arr = pos > 0 ? resolutionArr[pos].split("x")
                                    : new String[]{"" + mOriginalWidth, "" + mOriginalHeigth};
                            wEditText.setText(arr[0]);
                            hEditText.setText(arr[1]);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                checkboxCustonResolution.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        wEditText.setEnabled(isChecked);
                        hEditText.setEnabled(isChecked);
                        aplyLastButton.setEnabled(isChecked);
                        spinnerResolution.setEnabled(isChecked);
                        // Unticking puts the video's own size back into the fields.
                        if (!isChecked) {
                            wEditText.setText(String.valueOf(mOriginalWidth));
                            hEditText.setText(String.valueOf(mOriginalHeigth));
                        }
                    }
                });
                // The listener runs only if this changes the state, so the enables are also set
                // directly below.
                checkboxCustonResolution.setChecked(mIsCustonResolution);
                wEditText.setEnabled(mIsCustonResolution);
                hEditText.setEnabled(mIsCustonResolution);
                aplyLastButton.setEnabled(mIsCustonResolution);
                spinnerResolution.setEnabled(mIsCustonResolution);
                wEditText.setText(String.valueOf(mWidth));
                hEditText.setText(String.valueOf(mHeight));

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(R.string.settings_gif);
                builder.setView(view);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            int newW = Integer.parseInt(wEditText.getText().toString());
                            int newH = Integer.parseInt(hEditText.getText().toString());
                            // Zero, negative or non-numeric values close the dialog with nothing
                            // changed.
                            if (newW > 0 && newH > 0) {
                                mWidth = newW;
                                mHeight = newH;
                                mIsCustonResolution = checkboxCustonResolution.isChecked();
                                if (mIsCustonResolution) {
                                    // Only a custom size becomes the size the apply-last button
                                    // offers.
                                    MyUtils.putGlobalPrefInt(ctx, "PREF_GIF_WIDTH", mWidth);
                                    MyUtils.putGlobalPrefInt(ctx, "PREF_GIF_HEIGTH", mHeight);
                                }
                                mInfoResolution.setText("GIF " + mWidth + " x " + mHeight);
                                // The estimate is cleared until the frame at the new size has been
                                // decoded.
                                mFrameByteCount = 0;
                                changeScreen(mCurrentPosition, true);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }
        });
    }
}
