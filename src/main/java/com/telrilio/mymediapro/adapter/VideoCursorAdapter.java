/*
 * Binds rows of a video cursor to list or grid item views and opens a menu screen for each video.
 * The constructor picks the item layout once, and newView inflates it. bindView fills the row from
 * the cursor's _id, title, _data and duration columns and tags the menu button with the id.
 * onClick reads that tag back to start MenuVideoActivity, so a row must be bound before its button
 * is clicked.
 */
package com.telrilio.mymediapro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.submenu.MenuVideoActivity;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.util.MyUtils;

public class VideoCursorAdapter extends MultiplySelectableCursorAdapter implements View.OnClickListener {

    protected LayoutInflater mInflater;

    private boolean isGrid;
    private MyImageUtil mMyImageUtil;

    /**
     * Layout resource id used by newView; the constructor replaces it with the grid layout when
     * grid mode is on.
     */
    private int row;

    private Activity ctx;

	@Override
	public void onClick(View v) {

        switch (v.getId()) {
            case R.id.menuButton:
                // This is the _id string that bindView stored on this row's button.
                String trackId = (String) v.getTag(); // track id
                ctx.startActivity(new Intent(ctx, MenuVideoActivity.class)
                        .putExtra("EXTRA_TRACK", trackId)
                        .putExtra("EXTRA_IS_FAVORITE", mIsFromFavorite)
                        .putExtra("EXTRA_PLAYLIST_NAME", mPlaylistName));
                break;

            default:
                break;
        }
		
	}
	
	public VideoCursorAdapter(Activity context, int row, Cursor c, String[] uiBindFrom, int[] uiBindTo, final boolean isFromFavorite, String playlistName) {
		super(context, row, MediaType.VIDEO, uiBindFrom, uiBindTo, 0, isFromFavorite, playlistName);
        this.row = row;
        this.ctx = context;

        mInflater = LayoutInflater.from(context);
        mMyImageUtil = MyApp.getInstance().getMyImageUtil();

        // Read only once here, so a later change to the setting does not affect an adapter already
        // built.
        isGrid = MySettings.layoutVideo != 0;
        if(isGrid) this.row = R.layout.row_video_grid;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(row, null);
    }
    
    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        // Here row is the item view, not the layout-id field of the same name.
        super.bindView(row, context, cursor);
        ImageButton menuToggleButton = (ImageButton) row.findViewById(R.id.menuButton);
        menuToggleButton.setImageResource(MyTheme.menu);

        TextView songText = (TextView) row.findViewById(R.id.title);
        TextView timeText = (TextView) row.findViewById(R.id.time);

        String id = cursor.getString(cursor.getColumnIndex("_id")); // Id PK
        String trackName = cursor.getString(cursor.getColumnIndex("title")); // Video title
        String trackPath = cursor.getString(cursor.getColumnIndex("_data")); // Video path
        // MediaStore durations are in milliseconds; the division by 1000 below turns 125000 into
        // 125 seconds before formatting.
        Long duration = cursor.getLong(cursor.getColumnIndex("duration")); // Video Time

        songText.setText(trackName);
        
        // Menu Item
        menuToggleButton.setTag(id);
        menuToggleButton.setOnClickListener(this);

        // total time
        timeText.setText(MyUtils.secondsToStringVideo(duration / 1000));

        ImageView thumbView = (ImageView) row.findViewById(R.id.image);

        // In grid mode the title keeps the color its layout defines.
        if (!isGrid) songText.setTextColor(MyTheme.currentColor);

        mMyImageUtil.loadImageLocalVideo(trackPath, thumbView);

        // Callers can read the id and file path back from the row's tag as a Pair.
        row.setTag(Pair.create(id, trackPath));

        setSelected(id, row);
    }
}
