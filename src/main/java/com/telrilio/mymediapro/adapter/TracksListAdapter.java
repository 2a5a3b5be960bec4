/*
 * Builds each playlist row from a recycled or newly inflated row_list_track view. It fills in the
 * track's name in the theme color, its artist, and its length formatted by MyUtils. Every getView
 * call asks the app's player engine for the current playlist and compares its selected index with
 * the row position, so the play icon and highlighted background follow the selection whenever the
 * list is redrawn.
 */
package com.telrilio.mymediapro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlaylist;
import com.telrilio.mymediapro.util.MyUtils;

/**
 * Rows of the player's playlist: name, artist and length. The row at the playlist's selected
 * position is marked as playing.
 */
public class TracksListAdapter extends ArrayAdapter<Track> {
    private LayoutInflater inflater;

    public TracksListAdapter(Context ctx) {
        super(ctx, R.layout.row_list_track);
        // Kept so getView can inflate rows without looking the service up for each row.
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries the icon visibility and background of the track it last
        // showed; the branch below always sets both again.
        View row = convertView != null ? convertView
                : inflater.inflate(R.layout.row_list_track, parent, false);
        final Track track = getItem(position);
        TextView title = (TextView) row.findViewById(R.id.title);
        title.setText(track.getName());
        title.setTextColor(MyTheme.currentColor);
        ((TextView) row.findViewById(R.id.desc)).setText(track.getArtistName());
        ((TextView) row.findViewById(R.id.time)).setText(MyUtils.secondsToString(track.getDuration()));

        // Rows are in playlist order, so the selected index is the playing row.
        final MyPlaylist pl = MyApp.getInstance().getPlayerEngine().getPlaylist();
        final ImageView playImageView = (ImageView) row.findViewById(R.id.playImageView);
        // With no playlist no row is marked. For example, a selected index of 2 marks only the
        // third row.
        if (pl != null && pl.getSelectedIndex() == position) {
            playImageView.setVisibility(View.VISIBLE);
            row.setBackgroundResource(R.drawable.drop_shadow_row);
        } else {
            playImageView.setVisibility(View.GONE);
            row.setBackgroundResource(R.drawable.selector_row);
        }
        return row;
    }
}
