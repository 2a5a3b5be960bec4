/*
 * Provides an ImageView that always lays out square and loads artwork from the app's local cache
 * directory through Picasso. onMeasure makes the height equal the width. getBitmap loads a cached
 * file for a URL if it exists, and setImage loads two cache paths built from an artist and an
 * album id.
 */
package com.telrilio.mymediapro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.util.CachUtil;
import com.squareup.picasso.Picasso;

import java.io.File;

public class SquareImageView extends ImageView {

    public static final int size = 250;
    private Context mContext;

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SquareImageView(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // keep the view square: height follows the measured width
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    public void setDefaultImage() {
        this.setImageResource(R.drawable.drop_shadow_image);
    }

    public void setPlaceholder() {
        this.setImageResource(R.drawable.drop_shadow_image);
    }

    /**
     * Returns true only when the cached file exists and a Picasso load into this view was started;
     * a missing file or any exception, such as one from converting the URL, returns false.
     */
    public boolean getBitmap(String url) {
        try {
            String resourceImage = CachUtil.convertUrlToFileName(url);
            String saveFilePath = CachUtil.getDirectory() + "/" + resourceImage;

            File cachedFile = new File(saveFilePath);
            if (cachedFile.exists()) {
                Picasso.with(mContext).load(cachedFile).into(this);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Two loads target this view in turn: first the file named artist_albumId in the cache
     * directory, then the path CachUtil.getCoverPath gives for the same pair.
     */
    public void setImage(Context ctx, String artist, String albumId) {
        Picasso.with(mContext).load(CachUtil.getDirectory() + File.separator + artist + "_" + albumId).into(this);
        String pathCover = CachUtil.getCoverPath(artist, albumId);
        Picasso.with(ctx).load(pathCover).into(this);
    }
}
