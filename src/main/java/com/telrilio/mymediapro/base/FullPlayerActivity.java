/*
 * Full-screen player that shows a large cover for the current track. loadCover first checks an
 * in-memory LRU cache keyed by a hash of artist name and album id. On a miss it queues one job on
 * a single background thread that tries local artwork and, failing that, an artist image from
 * Last.fm, then posts the bitmap back through mHandler. mLoadingSet stops duplicate jobs for the
 * same key, and each result is drawn only if its track is still the selected one.
 */
package com.telrilio.mymediapro.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlaylist;
import com.telrilio.mymediapro.util.CachUtil;
import com.telrilio.mymediapro.util.LastFMApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FullPlayerActivity extends PlayerActivity {
    private static final String TAG = "FullPlayerActivity";
    private final static int ALBUM_COVER_SIZE = 800;
    /**
     * Cache budget in bytes, because sizeOf returns getByteCount: 8 * 1024 * 1024 = 8,388,608. At
     * 4 bytes per pixel an 800x800 cover takes 2,560,000 bytes, so about three fit before the
     * least recently used is evicted.
     */
    private final static int MAX_MEMORY = 8 * 1024 * 1024;
    private LruCache<Long, Bitmap> mBigCoverCache;
    private Set<Long> mLoadingSet = new HashSet<>();
    private ProgressBar mLoaderBar;
    private Handler mHandler = new Handler();
    private ExecutorService executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and executor are set before super.onCreate, so they exist while the inherited
        // onCreate runs.
        setContentView(R.layout.activity_full_player);
        executor = Executors.newSingleThreadExecutor();
        super.onCreate(savedInstanceState);
        mLoaderBar = (ProgressBar) findViewById(R.id.loaderBar);
        mBigCoverCache = new LruCache<Long, Bitmap>(MAX_MEMORY) {
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                return value.getByteCount();
            }
        };
        // Removes any click listener the parent set on the cover.
        mImageSong.setOnClickListener(null);
        findViewById(R.id.imageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void setImagePlayer(Track track) {
        loadCover(track);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running job and drops queued ones. The cache is then nulled,
        // which getBigCover and putBigCover both check, so late results are not stored.
        executor.shutdownNow();
        mBigCoverCache.evictAll();
        mBigCoverCache = null;
    }

    private void loadCover(final Track track) {

        Log.i(TAG, "loadCover");
        mImageSong.setImageBitmap(null);
        mLoaderBar.setVisibility(View.VISIBLE);

        final String idAlbum = track.getAlbumId();
        final String artistName = track.getArtistName();
        // Tracks with the same artist and album share one key, and the int hash is widened to
        // long. A null artist becomes the text "null" in the concatenation.
        final long hash = (artistName + idAlbum).hashCode();
        final Bitmap bmpCover = getBigCover(hash);

        if (bmpCover != null) {
            Log.i(TAG, "from cach big cover");
            mLoaderBar.setVisibility(View.GONE);
            mImageSong.setImageBitmap(bmpCover);
        } else {
            // A load for this key is already queued or running. The spinner stays on, and that
            // load's callback fills the image if the track still matches.
            if (mLoadingSet.contains(hash)) {
                Log.i(TAG, "mLoadingSet");
            } else {
                mLoadingSet.add(hash);
                final FullPlayerActivity activity = this;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Long.valueOf throws NumberFormatException for a null or non-numeric
                        // album id, which ends this job before the key leaves mLoadingSet.
                        final Long albumId = Long.valueOf(idAlbum);

                        final Bitmap bmp = CachUtil.getArtworkQuick(FullPlayerActivity.this, albumId, ALBUM_COVER_SIZE, ALBUM_COVER_SIZE);

                        if (bmp != null) {
                            putBigCover(hash, bmp);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLoadingSet.remove(hash);
                                    // The user may have moved on while the job ran; the cover is
                                    // cached either way but drawn only for the still-selected
                                    // track.
                                    if (track.getId()
                                            .equals(getCurrentTrackId())) {
                                        mLoaderBar.setVisibility(View.GONE);
                                        mImageSong.setImageBitmap(bmp);
                                    }
                                    Log.i(TAG, "from execute local");
                                }
                            });
                        } else {
                            // Runs the remote fetch synchronously on this same worker thread, so
                            // later jobs wait behind it.
                            loadRemoteImage(activity, track, artistName, hash);
                        }
                    }
                });
            }
        }

    }

    /**
     * Returns an empty string when there is no playlist or no selected track, so callers can
     * compare without a null check.
     */
    private String getCurrentTrackId() {
        final MyPlaylist pl = getPlayerEngine().getPlaylist();
        if (pl != null) {
            final Track track = pl.getSelectedTrack();
            if (track != null) {
                return track.getId();
            }
        }
        return "";
    }

    private void loadRemoteImage(FullPlayerActivity ctx, final Track track, String artistName, final long hash) {
        final String url = LastFMApi.getBigCoverUrlArtist(artistName);
        InputStream is = null;
        Bitmap scaledBmp = null;
        /** Get the artist image from last.fm **/
        try {
            final URL imageUrl = new URL(url);
            is = imageUrl.openConnection()
                    .getInputStream();
            final Bitmap decodedBmp = BitmapFactory.decodeStream(is);
            if (decodedBmp != null) {
                // Scales to exactly 800x800, stretching non-square images.
                scaledBmp = Bitmap.createScaledBitmap(decodedBmp, ALBUM_COVER_SIZE, ALBUM_COVER_SIZE, true);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        final Bitmap bmpLocal = scaledBmp;
        if (ctx == null || mHandler == null) return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                mLoadingSet.remove(hash);
                // Unlike the local path, a remote image is cached only if its track is still
                // current; otherwise it is dropped.
                if (track.getId()
                        .equals(getCurrentTrackId())) {
                    mLoaderBar.setVisibility(View.GONE);
                    if (bmpLocal != null) {
                        Log.i(TAG, "from execute remote");
                        mImageSong.setImageBitmap(bmpLocal);
                        putBigCover(hash, bmpLocal);
                    } else {
                        // No image was found, so the spinner is hidden and the cover is left
                        // empty.
                        mImageSong.setImageBitmap(null);
                    }
                }
            }
        });
    }


    public Bitmap getBigCover(long key) {
        return mBigCoverCache != null ? mBigCoverCache.get(key) : null;
    }

    public void putBigCover(long key, Bitmap value) {
        if (mBigCoverCache != null && value != null) mBigCoverCache.put(key, value);
    }
}
