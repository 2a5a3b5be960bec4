/*
 * Shows the captured frame under a chosen filter and returns that choice. A click on a strip row
 * or on clear updates mPosition, rebinds the rows so the check mark follows, and calls render.
 * render filters on a single background thread and posts the bitmap back through the main-thread
 * handler. The executor runs one task at a time in submit order, so rapid clicks render in turn
 * and the last choice stays on screen. mPosition is both the strip row and the argument to
 * MyImageUtil.getFilter.
 */
package com.telrilio.mymediapro.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.TakePicturesGifActivity;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.views.HorizontalListView;

import HaoRan.ImageFilter.IImageFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Previews the frame TakePicturesGifActivity left in sFrameBitmap (already at the output size)
 * with a filter from the strip. Started for result (request 1111) with FILTER_POSITION; OK
 * returns the chosen FILTER_POSITION (-1 = none).
 */
public class PreviewPicturesActivity extends Activity {

    private ImageView mImage;
    private ProgressBar mProgress;
    private HorizontalListView mHorListView;
    private FilterAdapter mAdapter;
    /**
     * Selected filter row, or -1 for none. It starts from the caller's FILTER_POSITION and is what
     * OK hands back.
     */
    private int mPosition;
    private ExecutorService mExecutor;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_picture_dialog);
        // Without the shared frame there is nothing to preview, so the activity closes before the
        // executor and views exist; onDestroy then finds mExecutor null.
        if (TakePicturesGifActivity.sFrameBitmap == null) {
            Toast.makeText(this, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mPosition = getIntent().getIntExtra("FILTER_POSITION", -1);
        mExecutor = Executors.newSingleThreadExecutor();
        // Created on the main thread, so runnables posted from the executor run on the UI thread,
        // where views may be touched.
        mHandler = new Handler();
        mImage = (ImageView) findViewById(R.id.image);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mHorListView = (HorizontalListView) findViewById(R.id.hlv);
        mAdapter = new FilterAdapter();
        mHorListView.setAdapter(mAdapter);
        mHorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPosition = position;
                // Rebinds every row so the check mark moves right away, before the filtered image
                // is ready.
                mAdapter.notifyDataSetChanged();
                render();
            }
        });
        findViewById(R.id.menuClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPosition = -1;
                mAdapter.notifyDataSetChanged();
                render();
            }
        });
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("FILTER_POSITION", mPosition));
                finish();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets no result, so the caller receives RESULT_CANCELED.
                finish();
            }
        });
        render();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mExecutor != null) {
            // shutdownNow drops queued renders and interrupts the one running.
            mExecutor.shutdownNow();
        }
    }

    /**
     * Filters a copy of the frame, so the shared one stays as it was.
     */
    private void render() {
        // Resolved on the main thread so each task uses the filter for the click that queued it,
        // even if mPosition changes before the task runs.
        final IImageFilter filter = MyImageUtil.getFilter(mPosition);
        mProgress.setVisibility(View.VISIBLE);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap src = TakePicturesGifActivity.sFrameBitmap;
                // With no filter the shared bitmap is shown directly. Otherwise a mutable
                // ARGB_8888 copy is filtered, which gives the filter a writable bitmap.
                final Bitmap bmp = filter == null ? src
                        : MyImageUtil.applyFilter(filter, src.copy(Bitmap.Config.ARGB_8888, true));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                        mImage.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    private class FilterAdapter extends BaseAdapter {
        private final List<MyImageUtil.FilterInfo> mFilters = new ArrayList<MyImageUtil.FilterInfo>();
        private final LayoutInflater mInflater = LayoutInflater.from(PreviewPicturesActivity.this);

        FilterAdapter() {
            MyImageUtil.initFilterList(mFilters);
        }

        public int getCount() {
            return mFilters.size();
        }

        public Object getItem(int position) {
            // Returns the filter object rather than the row info; the click handler only uses the
            // position.
            return mFilters.get(position).filter;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. Every field is set below, so nothing stale
            // survives recycling.
            View view = convertView != null ? convertView : mInflater.inflate(R.layout.row_filters, parent, false);
            MyImageUtil.FilterInfo item = mFilters.get(position);
            ((ImageView) view.findViewById(R.id.imageFilter)).setImageResource(item.filterID);
            ((TextView) view.findViewById(R.id.number)).setText(String.valueOf(position + 1));
            ((TextView) view.findViewById(R.id.title)).setText(item.name);
            // The check follows mPosition, so -1 hides it on every row.
            view.findViewById(R.id.checkedId).setVisibility(mPosition == position ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
