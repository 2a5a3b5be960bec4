/*
 * Lets the user preview one image file with a chosen filter and output resolution, then save it.
 * The source path and its "WxH" size arrive as intent extras. Picking a filter in the horizontal
 * list, a resolution in the spinner, or the clear button updates mPosition or mWidth/mHeigth and
 * queues a re-render on a single-thread executor. The result is posted back through a Handler to
 * the ImageView. Renders, saves and the final recycle run on that one worker in submission order,
 * so a save job reads mBitmap only after the renders queued before it have finished. Still images
 * are encoded here; GIFs are handed to EditGifService with the chosen settings.
 */
package com.telrilio.mymediapro.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.service.EditGifService;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.views.HorizontalListView;

import HaoRan.ImageFilter.IImageFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageEditActivity extends Activity {

    private ImageView image;
    /**
     * Index of the selected filter row, also passed to MyImageUtil.getFilter and to
     * EditGifService; -1 means no filter has been picked.
     */
    private int mPosition = -1;
    private String mPath;
    /**
     * Last bitmap produced by getBitmap; it is written on the executor thread, read by saveImage's
     * job and recycled by onDestroy's job.
     */
    private Bitmap mBitmap;
    private boolean isGif;
    private BitmapFactory.Options mOptions;
    private HorizontalListView mHorListView;
    private ImageFilterAdapter mAdapter;
    private ProgressBar mProgress;
    private Handler mHandler;

    /**
     * Target output size chosen in the spinner; it starts at the original size.
     */
    private Integer mWidth;
    private Integer mHeigth;

    private View mSave;
    private View mClear;

    /**
     * Size reported by the caller, kept so saveGif can tell whether the user picked a different
     * resolution.
     */
    private Integer mOriginalWidth, mOriginalHeigth;

    private Spinner mSpinnerResolution;

    private File mRoot;
    private String mTrackTitle;
    private ExecutorService mExecutor;
    private RelativeLayout mButtonsSec;
    private String mParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);

        image = (ImageView) findViewById(R.id.image);
        // A single worker thread keeps renders, saves and the recycle strictly ordered, so two
        // renders never work on mBitmap at once.
        mExecutor = Executors.newSingleThreadExecutor();
        // Created on the UI thread, so posted runnables run there and may touch views.
        mHandler = new Handler();

        //Section menu
        mSave = findViewById(R.id.menuSave);
        mClear = findViewById(R.id.menuClear);

        mPath = getIntent().getStringExtra("EXTRA_INDEX");

        mRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + "All Edited Images and GIF");
        // If the folder cannot be made, the later FileOutputStream throws and saveImage shows the
        // failure toast.
        if (!mRoot.exists()) {
            mRoot.mkdirs();
        }

        mPath = getIntent().getStringExtra("EXTRA_INDEX");
        // Base file name without extension, e.g. "/storage/Pictures/cat.png" gives "cat", used to
        // name saved files; the path needs a dot after its last slash or substring throws.
        mTrackTitle = mPath.substring(mPath.lastIndexOf("/") + 1, mPath.lastIndexOf("."));

        // The extra is "WIDTHxHEIGHT", e.g. "640x480" gives 640 and 480; a value without an "x"
        // makes whSplit[1] throw.
        String[] whSplit = getIntent().getStringExtra("EXTRA_GIF_WIDTH").split("x");
        mWidth = mOriginalWidth = Integer.valueOf(whSplit[0]);
        mHeigth = mOriginalHeigth = Integer.valueOf(whSplit[1]);

        mSpinnerResolution = (Spinner) findViewById(R.id.spinnerResolution);
        String[] resolutionArr = getResources().getStringArray(R.array.entries_resolution);
        ArrayList<String> resolutionList = new ArrayList<>();

        // the first entry is always the original resolution
        resolutionList.add(mWidth + "x" + mHeigth);

        // Starts at 1 because index 0 of the resource array is replaced by the real original size
        // added above.
        for (int j = 1; j < resolutionArr.length; j++) {
            resolutionList.add(resolutionArr[j]);
        }

        mSpinnerResolution.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, resolutionList));
        mSpinnerResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                String value = (String) adapterView.getItemAtPosition(pos);
                // Every spinner entry must use the same "WxH" form, e.g. "320x240" sets 320 and
                // 240.
                String[] whSplit = value.split("x");
                mWidth = Integer.valueOf(whSplit[0]);
                mHeigth = Integer.valueOf(whSplit[1]);

                // Progress is shown at once on the UI thread; hiding it and showing the new bitmap
                // both happen in the posted runnable.
                mProgress.setVisibility(View.VISIBLE);
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bmp = getBitmap();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgress.setVisibility(View.GONE);
                                image.setImageBitmap(bmp);
                            }
                        });

                    }
                });


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //Section main
        mHorListView = (HorizontalListView) findViewById(R.id.hlvPicture);
        mButtonsSec = (RelativeLayout) findViewById(R.id.buttonsSec);
        // consume clicks so they do not reach the image below
        mButtonsSec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Tapping the image toggles the button bar and the filter strip together.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonsSec.getVisibility() == View.VISIBLE) {
                    mButtonsSec.setVisibility(View.GONE);
                    mHorListView.setVisibility(View.GONE);
                } else {
                    mButtonsSec.setVisibility(View.VISIBLE);
                    mHorListView.setVisibility(View.VISIBLE);
                }
            }
        });

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A GIF is rebuilt by the service from the source path, so only the settings are
                // needed; a still image saves the bitmap already rendered here.
                if (isGif) {
                    saveGif();
                } else {
                    saveImage();
                }


            }
        });


        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back to no filter. Like the other paths, the re-render runs on the executor, after
                // any render still running there.
                mPosition = -1;
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bmp = getBitmap();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageBitmap(bmp);
                            }
                        });
                    }
                });
                // Redraws the rows so the check mark leaves the previously selected filter.
                mAdapter.notifyDataSetChanged();

            }
        });

        // Only the ".gif" and ".GIF" spellings count; other casings take the still-image path.
        isGif = mPath.endsWith(".gif") || mPath.endsWith(".GIF");

        mProgress = (ProgressBar) findViewById(R.id.progress);

        mOptions = new BitmapFactory.Options();

        // Decoded here only to test that the file can be read; the shown image comes from
        // getBitmap on the executor.
        mBitmap = BitmapFactory.decodeFile(mPath, mOptions);

        mAdapter = new ImageFilterAdapter(this);

        mHorListView.setAdapter(mAdapter);
        mHorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Set on the UI thread before the job is queued, so getBitmap in that job reads
                // the new index.
                mPosition = position;
                final IImageFilter item = (IImageFilter) mAdapter.getItem(position);
                mProgress.setVisibility(View.VISIBLE);
                // The strip stays hidden while rendering, so no other filter can be picked until
                // the posted runnable shows it again.
                mHorListView.setVisibility(View.GONE);

                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            final Bitmap bmp = getBitmap();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mProgress.setVisibility(View.GONE);
                                    mHorListView.setVisibility(View.VISIBLE);
                                    image.setImageBitmap(bmp);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mProgress.setVisibility(View.GONE);
                                    mHorListView.setVisibility(View.VISIBLE);
                                    image.setImageBitmap(null);
                                    Toast.makeText(ImageEditActivity.this, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                });
            }
        });


        if (mBitmap == null) {
            Toast.makeText(this, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();

            finish();
        } else {
            // Selecting the first entry makes the spinner's listener queue the first render at the
            // original size.
            mSpinnerResolution.setSelection(0);
        }


    }

    // decodes the source file, applies the selected filter and scales to the chosen resolution
    private Bitmap getBitmap() {
        // Decodes the file afresh on each call, so filters never stack on an earlier result; e.g.
        // picking filter 3 after filter 5 shows only filter 3.
        mBitmap = BitmapFactory.decodeFile(mPath, mOptions);
        IImageFilter filter = MyImageUtil.getFilter(mPosition);
        Bitmap bitmap;
        // With a filter, the full-size image is filtered first and then scaled to mWidth x
        // mHeigth; without one it is only scaled.
        if (filter != null) {
            bitmap = MyImageUtil.resizeBitmap(MyImageUtil.applyFilter(filter, mBitmap), mWidth, mHeigth);
            mBitmap = bitmap;
        } else {
            bitmap = MyImageUtil.resizeBitmap(mBitmap, mWidth, mHeigth);
            mBitmap = bitmap;
        }
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycled on the executor, after the jobs already queued (a save still compressing
        // mBitmap among them). Those jobs may post to the handler afterwards.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mBitmap != null) {
                    mBitmap.recycle();
                }
                mBitmap = null;
            }
        });
        mExecutor.shutdown();
    }


    private void saveImage() {
        // Hidden until the save job posts its result, so a second tap cannot queue another save
        // meanwhile.
        mSave.setVisibility(View.GONE);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Read on the executor after every render queued before the save, so it is the
                // image the user last chose.
                Bitmap currentBitmap = mBitmap;
                try {
                    if (currentBitmap == null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageEditActivity.this, R.string.msg_saved_pictures_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        String format = ".png";
                        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;

                        // The format comes from the app-wide BaseActivity.isSaveAsJpeg flag, read
                        // at save time.
                        if (BaseActivity.isSaveAsJpeg) {
                            format = ".jpeg";
                            compressFormat = Bitmap.CompressFormat.JPEG;
                        }

                        // The time suffix keeps names unique, e.g. "cat_" followed by the current
                        // milliseconds and ".png".
                        String title = mTrackTitle + "_" + System.currentTimeMillis();

                        final File imageFile = new File(mRoot, title + format);
                        Uri.fromFile(imageFile);

                        OutputStream fOut = new FileOutputStream(imageFile);

                        // Quality 100 is the highest JPEG setting; PNG is lossless and ignores it.
                        boolean saved = currentBitmap.compress(compressFormat, 100, fOut);
                        fOut.flush();
                        fOut.close();
                        // A failed encode leaves no broken file behind, so the check below fails.
                        if (!saved) {
                            imageFile.delete();
                        }

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mSave.setVisibility(View.VISIBLE);
                                // Success is judged by the file existing, which the delete above
                                // makes false when encoding failed.
                                if (imageFile.exists()) {
                                    Toast.makeText(ImageEditActivity.this, R.string.msg_saved_pictures_success, Toast.LENGTH_SHORT).show();
                                    // RESULT_OK tells the caller that a new file was written.
                                    setResult(RESULT_OK);
                                    scanFile(imageFile);
                                } else {
                                    Toast.makeText(ImageEditActivity.this, R.string.msg_saved_pictures_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    // The exception's message, if any, is shown in a long toast before the generic
                    // failure toast.
                    final String msg = e.getLocalizedMessage();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSave.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(msg)) {
                                Toast.makeText(ImageEditActivity.this, msg, Toast.LENGTH_LONG).show();
                            }
                            Toast.makeText(ImageEditActivity.this, R.string.msg_saved_pictures_fail, Toast.LENGTH_SHORT).show();
                        }
                    });

                }

            }
        });


    }

    /**
     * Makes the new file visible to the media store: KitKat and later ask MediaScannerConnection
     * to scan the single path, and older versions broadcast ACTION_MEDIA_MOUNTED for the file URI.
     */
    protected void scanFile(File file) {

        String pathImages = file.getAbsolutePath();
        Context ctx = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(ctx, new String[]{pathImages}, null, null);
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + pathImages));
            sendBroadcast(intent);
        }
    }

    private void saveGif() {

        boolean isResize = false;
        // Integer.equals compares values, not identity, so a width of 640 against 640 is no resize
        // even outside the Integer cache; e.g. an original of 640x480 with "320x240" chosen sets
        // isResize.
        if (!mOriginalWidth.equals(mWidth) || !mOriginalHeigth.equals(mHeigth)) {
            isResize = true;
        }

        // The service gets what it needs to rebuild the GIF from the source: the title for the
        // output name, the path, the chosen size and the filter index.
        startService(new Intent(this, EditGifService.class)
                .putExtra("EXTRA_GIF_TITLE", mTrackTitle)
                .putExtra("EXTRA_GIF_PATH", mPath)
                .putExtra("EXTRA_GIF_IS_RESIZE", isResize)
                .putExtra("EXTRA_GIF_WIDTH", mWidth)
                .putExtra("EXTRA_GIF_HEIGTH", mHeigth)
                .putExtra("FILTER_POSITION", mPosition));
        mSave.setVisibility(View.GONE);


        Toast.makeText(this, R.string.please_wait_creating_gif, Toast.LENGTH_SHORT).show();

        // The activity closes right away, and the GIF is produced in the background by the
        // service.
        finish();

    }

    /**
     * The class attach to the list filter
     */
    public class ImageFilterAdapter extends BaseAdapter {

        /**
         * Filled once by MyImageUtil.initFilterList; its order must match the index getFilter
         * uses, since mPosition is a row index.
         */
        private List<MyImageUtil.FilterInfo> filterArray = new ArrayList<MyImageUtil.FilterInfo>();
        private Context mContext;
        private final LayoutInflater mLayoutInflater;

        public ImageFilterAdapter(Context c) {
            mContext = c;
            mLayoutInflater = LayoutInflater.from(c);
            MyImageUtil.initFilterList(filterArray);
        }

        public int getCount() {
            return filterArray.size();
        }

        public Object getItem(int position) {
            // Positions past the end give null instead of throwing.
            return position < filterArray.size() ? filterArray.get(position).filter : null;
        }

        public long getItemId(int position) {
            return position;
        }

        // inflate a new row for each filter referenced by the Adapter
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            View view = mLayoutInflater.inflate(R.layout.row_filters, null);

            ImageView imageView = (ImageView) view.findViewById(R.id.imageFilter);

            TextView number = (TextView) view.findViewById(R.id.number);
            TextView title = (TextView) view.findViewById(R.id.title);

            // Shows a 1-based number, e.g. row 0 shows "1".
            number.setText(String.valueOf(position + 1));

            ImageView isCurrentImage = (ImageView) view.findViewById(R.id.checkedId);

            MyImageUtil.FilterInfo item = filterArray.get(position);
            // The check mark goes on the row matching mPosition; after clear (-1) no row matches.
            if (mPosition == position) {
                isCurrentImage.setVisibility(View.VISIBLE);
            } else {
                isCurrentImage.setVisibility(View.GONE);
            }
            Bitmap bmImg = BitmapFactory.decodeResource(mContext.getResources(), item.filterID);

            bmImg.recycle();

            title.setText(item.name);

            // The thumbnail is the drawable resource for this filter.
            imageView.setImageResource(filterArray.get(position).filterID);

            return view;
        }

    }


}
