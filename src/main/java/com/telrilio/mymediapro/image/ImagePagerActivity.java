/*
 * Shows a list of Track images passed by the caller in a swipeable pager, starting at a given
 * position. onCreate refuses to open while CreateGifService is running. Otherwise it adds an inner
 * fragment whose view builds the ViewPager and stores it in the activity's mPager, which the menu
 * button reads to find the current Track. Each page is either a still image loaded through the
 * shared MyImageUtil, or, for GIF paths, a WebView page with an extract button that opens
 * TakePicturesFromGifActivity.
 */
package com.telrilio.mymediapro.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.base.BaseFragment;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.service.CreateGifService;
import com.telrilio.mymediapro.submenu.MenuImageActivity;
import com.telrilio.mymediapro.util.MyImageUtil;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerActivity extends Activity {

    private static final String TAG = "ImagePagerActivity";
    private ArrayList<Track> mPhotos;
    private ViewPager mPager;
    private int mPosition;

    private boolean mIsFiles;

    private MyImageUtil mMyImage;
    private ImageButton mMenuButton;
    private int mCurrentPosition;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No saved fragment is restored (the inner fragment cannot be re-instantiated); a new one
        // is added below on every create.
        super.onCreate(null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Opening is refused while a GIF is being created: the wait message is shown and the
        // activity closes.
        if (CreateGifService.isRunning()) {
            Toast.makeText(this, R.string.please_wait_creating_gif, Toast.LENGTH_SHORT).show();
            finish();
        } else {

            setContentView(R.layout.activity_image_pager);

            mMenuButton = (ImageButton) findViewById(R.id.menuButton);
            mMenuButton.setImageResource(MyTheme.menu);
            // The list, the start index and the files flag all come from the starting intent.
            mPhotos = getIntent().getParcelableArrayListExtra("EXTRA_PHOTOS");
            mPosition = getIntent().getIntExtra("EXTRA_POSITION", 0);
            mIsFiles = getIntent().getBooleanExtra("EXTRA_IS_FILES", false);

            mMyImage = MyApp.getInstance().getMyImageUtil();
            // The shared image loader's cache is emptied before the pages load.
            mMyImage.clearCache();

            getFragmentManager().beginTransaction().add(R.id.conteinerImages, new ImagePagerFragment()).commit();


            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mPager stays null until the fragment has created its view, so earlier taps
                    // do nothing.
                    if (mPager != null) {
                        int curItem = mPager.getCurrentItem();
                        // The pager index is also the index into mPhotos, since the adapter builds
                        // one page per list entry.
                        Track track = mPhotos.get(curItem);
                        if (track != null) {
                            // Only the track id is passed to the menu screen.
                            startActivity(new Intent(ImagePagerActivity.this, MenuImageActivity.class).putExtra("EXTRA_TRACK", track.getId()));
                        } else {
                            Toast.makeText(ImagePagerActivity.this, "Error", Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            });

        }
    }


    public class ImagePagerFragment extends BaseFragment {

        public static final int INDEX = 2;

        private ImageAdapter mAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fr_image_pager, container, false);
            mPager = (ViewPager) rootView.findViewById(R.id.pager);
            // Keeps one page built on each side of the current one, so neighbouring images are
            // ready when swiping.
            mPager.setOffscreenPageLimit(1);
            mAdapter = new ImageAdapter(getActivity());
            mPager.setAdapter(mAdapter);
            // Opens at the position from the intent; ViewPager clamps values outside 0..count-1.
            mPager.setCurrentItem(mPosition);

            return rootView;
        }

        private class ImageAdapter extends PagerAdapter implements View.OnClickListener {

            private LayoutInflater inflater;
            private boolean isFirstCall = true;
            private Activity ctx;

            ImageAdapter(Activity context) {
                this.ctx = context;
                inflater = LayoutInflater.from(context);
            }

            /**
             * Returns the Track for a pager index, which must be within mPhotos.
             */
            public Track getItemPath(int curItem) {
                return mPhotos.get(curItem);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The page object is the view itself, as returned by instantiateItem, so removing
                // it from the container discards the page.
                View imageView = (View) object;
                if (imageView != null)
                    container.removeView(imageView);
            }

            @Override
            public int getCount() {
                // One page per track; mPhotos must be non-null.
                return mPhotos.size();
            }

            @Override
            public Object instantiateItem(ViewGroup view, int position) {
                View imageLayout = null;

                Track track = mPhotos.get(position);
                String path = track.getArtworkUrl();
                // A track without a path gets a placeholder page after the error toast.
                if (TextUtils.isEmpty(path)) {
                    Toast.makeText(ctx, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();

                    imageLayout = (ImageView) inflater.inflate(R.layout.row_item_pager_image, view, false);

                } else {
                    try {

                        // Only the ".gif" and ".GIF" spellings select the WebView page.
                        final boolean isGif = path.endsWith(".gif") || path.endsWith(".GIF");


                        if (isGif) {
                            Log.i("instantiateItem", "is gif ");
                            imageLayout = inflater.inflate(R.layout.row_item_pager_image_gif, view, false);


                            final File file = new File(path);
                            if (!file.exists()) {
                                Toast.makeText(getActivity(), R.string.file_not_found, Toast.LENGTH_SHORT).show();
                                // For a missing GIF file, the page layout is returned with no
                                // content loaded.
                                return imageLayout;
                            } else {
                                WebView webView = (WebView) imageLayout.findViewById(R.id.image);

                                WebSettings settings = webView.getSettings();
                                settings.setUseWideViewPort(true);
                                settings.setLoadWithOverviewMode(true);

                                ImageButton menuExtract = (ImageButton) imageLayout.findViewById(R.id.menuExtract);

                                if (menuExtract != null) {
                                    // The tag carries the GIF path to onClick, which reads it
                                    // back.
                                    menuExtract.setTag(path);
                                    menuExtract.setOnClickListener(this);
                                }

                                // GIFs are shown in a WebView so that they animate
                                String content = "<html><head><style type='text/css'>body{margin:auto auto;text-align:center;background:#212121;} </style></head><body><img src=\"file://" +
                                        path + "\" width=\"100%\" ></body></html>";
                                // The HTML points the img tag at the local file URI with width
                                // 100%, so the GIF fills the page width and animates.
                                webView.loadDataWithBaseURL("", content, "text/html", "utf-8", "");
                            }

                        } else {
                            imageLayout = (ImageView) inflater.inflate(R.layout.row_item_pager_image, view, false);
                            // Still images go through MyImageUtil with no load listener.
                            mMyImage.displayImageWithListener(path, (ImageView) imageLayout, null);

                        }
                        // Added at index 0 of the pager's children.
                        view.addView(imageLayout, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On an error the toast is shown, and whatever layout was built, possibly
                        // null, is returned.
                        Toast.makeText(getActivity(), R.string.cannot_load_image, Toast.LENGTH_SHORT).show();

                    }
                }
                return imageLayout;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are keyed by their own view, matching the object instantiateItem returns.
                return view.equals(object);
            }

            /**
             * No adapter state is saved or restored; the pager rebuilds its pages from mPhotos.
             */
            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {
            }

            @Override
            public Parcelable saveState() {
                return null;
            }

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.menuExtract) {
                    // Extraction is blocked while a GIF is being created, in line with the check
                    // in onCreate.
                    if (CreateGifService.isRunning()) {
                        Toast.makeText(ImagePagerActivity.this, R.string.please_wait_creating_gif, Toast.LENGTH_SHORT).show();
                    } else {
                        String path = (String) v.getTag();
                        // The GIF path is sent under the key "EXTRA_INDEX".
                        startActivity(new Intent(ImagePagerActivity.this, TakePicturesFromGifActivity.class)
                                .putExtra("EXTRA_INDEX", path));
                    }
                }
            }
        }


    }


}
