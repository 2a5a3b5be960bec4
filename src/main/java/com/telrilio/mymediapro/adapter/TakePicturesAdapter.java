/*
 * Lists candidate frame times of a video for picture taking, each item being a time in
 * milliseconds. getView shows the time as text at once, then grabs the frame from the shared
 * MediaMetadataRetriever on the given executor and posts the bitmap back through a Handler to the
 * thread that built the adapter. The image tag holds a (time text, bitmap) Pair whose bitmap is
 * null until the frame has arrived.
 */
package com.telrilio.mymediapro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.model.Track;

import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class TakePicturesAdapter extends ArrayAdapter<Integer> {
	private static final String TAG = "TakePicturesAdapter";
	private Track mTrack;
	private int mPosition;
	private int mDuration;
	private MediaMetadataRetriever mRetriever;
	private Context ctx;
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;
	private LayoutInflater mInflater;
	private int mLayoutId = R.layout.row_take_pictures;
	private ExecutorService mExecutor;
	private Handler mHandler;

	public TakePicturesAdapter(Context context, Track track, int pos, MediaMetadataRetriever retriever, int dur, ExecutorService executor) {
		super(context, 0);
		mTrack = track;
		mPosition = pos;
		mDuration = dur;
		mRetriever = retriever;
		ctx = context;
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		mInflater = LayoutInflater.from(context);
		mExecutor = executor;
		mHandler = new Handler();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and starts a new frame grab; convertView is not reused.
		final View row = mInflater.inflate(mLayoutId, parent, false);
		TextView title = (TextView) row.findViewById(R.id.title);
		final ImageView image = (ImageView) row.findViewById(R.id.imageTakePicturesRow);

		final Integer val = getItem(position);
		final String time = ""+stringForTime(val);
		title.setText(time);
		// Until the frame arrives the tag carries a null bitmap, so code reading it can tell the
		// frame is not loaded yet.
		image.setTag(Pair.create(time, null));

		// grab the frame off the UI thread, then show it on the UI thread
		mExecutor.execute(new Runnable() {
			@Override
			public void run() { 
				try {
					// Item values are milliseconds and getFrameAtTime takes microseconds; the long
					// multiplier keeps large times from overflowing int, e.g. 3,000,000 ms becomes
					// 3,000,000,000 µs.
					final Bitmap frame = mRetriever.getFrameAtTime(val * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (frame != null) {
								image.setImageBitmap(frame);
							} else {
								image.setImageBitmap(null);
							}
							// The tag is replaced even when the grab returned null, so its time
							// text stays and its bitmap is null.
							image.setTag(Pair.create(time, frame));
						}

					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		return row;
	}

	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		// 3,725,000 ms gives 3725 s, which is 1 h, 2 min, 5 s and prints "1:02:05"; 65,000 ms has
		// no hours and prints "01:05". The shared builder is cleared just before, otherwise
		// results would pile up.
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("%02d:%02d", minutes, seconds).toString();
	}
}
