/*
 * Builds the same player widget as PlayerWidget, but from the widget_player_new layout and for its
 * own provider, with a separate static enable flag. onUpdate reads the selected track and engine
 * from the player service and hands them to updateWidget, which refuses to run while the flag is
 * false. updateWidget fills in the track text or a prompt, attaches a PendingIntent to each
 * control, sets the play, shuffle and repeat icons from the engine state and pushes the views to
 * every instance of this provider. Since the flag is separate from PlayerWidget's, each provider
 * is gated only by its own lifecycle and checks.
 */
package com.telrilio.mymediapro.views;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.layout.TracksListActivity;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerEngine;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_music.MyPlaylist;

public class PlayerWidgetNew extends AppWidgetProvider {
    private static final String TAG = "PlayerWidget";

    /**
     * This class has its own copy, so enabling or disabling PlayerWidget has no effect on it; it
     * starts false.
     */
    private static boolean sEnabled;

    @Override
    public void onEnabled(Context context) {
        // The first instance of this provider was placed, so updates can now be pushed.
        sEnabled = true;
    }

    @Override
    public void onDisabled(Context context) {
        // The last instance is gone, so later updateWidget calls do nothing.
        sEnabled = false;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Both remain null when no service is returned, which gives the prompt state with no
        // engine-driven icons.
        MyPlayerEngine playerEngine = null;
        Track track = null;
        MyPlayerService playerService = MyPlayerService.get(context);
        if (playerService != null) {
            playerEngine = playerService.getPlayerEngine();
            MyPlaylist playlist = playerEngine.getPlaylist();
            // A missing playlist leaves the track null and the prompt shown.
            if (playlist != null) {
                track = playlist.getSelectedTrack();
            }
        }
        // Forced true because updateWidget is a no-op while the flag is false.
        sEnabled = true;
        updateWidget(context, appWidgetManager, track, playerEngine);
    }

    public static void checkEnabled(Context context, AppWidgetManager appWidgetManager) {
        // Counts only this provider's instances: none placed gives false, any placed gives true.
        sEnabled = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlayerWidgetNew.class)).length != 0;
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, Track track,
            MyPlayerEngine playerEngine) {
        // Nothing is built unless the flag is set; track and engine may each be null.
        if (sEnabled) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_player_new);
            // set button icons
            views.setImageViewResource(R.id.play, MyTheme.play);
            views.setImageViewResource(R.id.next, MyTheme.next);
            views.setImageViewResource(R.id.prev, MyTheme.prev);
            views.setImageViewResource(R.id.playlist, MyTheme.playlist);
            views.setImageViewResource(R.id.stop, MyTheme.stop);

            if (track == null) {
                // no track selected: hide the controls and ask the user to choose songs
                views.setViewVisibility(R.id.title, View.VISIBLE);
                // Hiding the controls with GONE leaves only the title for the prompt text.
                views.setViewVisibility(R.id.playerBarControlls, View.GONE);
                views.setTextViewText(R.id.title, context.getText(R.string.choose_songs));
            } else {
                views.setViewVisibility(R.id.playerBarControlls, View.VISIBLE);
                views.setViewVisibility(R.id.title, View.VISIBLE);
                views.setTextViewText(R.id.title, track.getName());
                views.setTextViewText(R.id.desc, track.getArtistName());
                // The artwork is chosen by artist name and album id; the prompt branch leaves the
                // image view alone.
                views.setImageViewBitmap(R.id.image,
                        MyApp.getInstance().getMyImageUtil().getThumbAudio(track.getArtistName(), track.getAlbumId()));
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // A launcher-style main intent, so tapping the artwork opens the main activity as if
            // started from the launcher.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, intent,
                    0 /* no flags */);
            views.setOnClickPendingIntent(R.id.image, pendingIntent);

            Intent shuffleIntent = new Intent(context, MyPlayerService.class);
            shuffleIntent.setAction("com.telrilio.mymediapro.player.shuffle");
            // All of these share request code 0 with no flags; the service intents differ only by
            // action, which is enough to keep their pending intents apart.
            pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, shuffleIntent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.shuffle, pendingIntent);

            Intent repeatIntent = new Intent(context, MyPlayerService.class);
            repeatIntent.setAction("com.telrilio.mymediapro.player.repeat");
            pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, repeatIntent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.repeat, pendingIntent);

            Intent stopIntent = new Intent(context, MyPlayerService.class);
            stopIntent.setAction("com.telrilio.mymediapro.player.stop");
            pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, stopIntent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.stop, pendingIntent);

            Intent prevIntent = new Intent(context, MyPlayerService.class);
            prevIntent.setAction("com.telrilio.mymediapro.player.prev");
            pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, prevIntent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.prev, pendingIntent);

            Intent nextIntent = new Intent(context, MyPlayerService.class);
            nextIntent.setAction("com.telrilio.mymediapro.player.next");
            pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, nextIntent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.next, pendingIntent);

            // The next intent object is reused, and its action is changed to toggle_play just
            // before the play button's PendingIntent is made.
            nextIntent.setAction("com.telrilio.mymediapro.player.toggle_play");
            pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, nextIntent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.play, pendingIntent);

            Intent playlistIntent = new Intent(context, TracksListActivity.class);
            // With CLEAR_TOP, an existing TracksListActivity in the task has the activities above
            // it closed rather than getting a new copy on top.
            playlistIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, playlistIntent,
                    0 /* no flags */);
            views.setOnClickPendingIntent(R.id.playlist, pendingIntent);

            // Only here do shuffle and repeat receive icons, and play switches between pause and
            // play.
            if (playerEngine != null) {
                // playing
                if (playerEngine.isPlaying()) {
                    views.setImageViewResource(R.id.play, MyTheme.pause);
                } else {
                    views.setImageViewResource(R.id.play, MyTheme.play);
                }
                // set the icons for the shuffle / repeat buttons
                switch (playerEngine.getPlaybackMode()) {
                    case NORMAL:
                        views.setImageViewResource(R.id.shuffle, MyTheme.shuffle);
                        views.setImageViewResource(R.id.repeat, MyTheme.repeat);
                        break;
                    case REPEAT:
                        views.setImageViewResource(R.id.shuffle, MyTheme.shuffle);
                        views.setImageViewResource(R.id.repeat, MyTheme.repeatAciveWhite);
                        break;
                    case SHUFFLE:
                        views.setImageViewResource(R.id.shuffle, MyTheme.shuffleAciveWhite);
                        views.setImageViewResource(R.id.repeat, MyTheme.repeat);
                        break;
                    case SHUFFLE_AND_REPEAT:
                        views.setImageViewResource(R.id.shuffle, MyTheme.shuffleAciveWhite);
                        views.setImageViewResource(R.id.repeat, MyTheme.repeatAciveWhite);
                        break;
                }
            }

            // Update the widget
            ComponentName componentName = new ComponentName(context, PlayerWidgetNew.class);
            // Targeting the ComponentName pushes these views to every placed instance of this
            // provider at once.
            appWidgetManager.updateAppWidget(componentName, views);
        }
    }
}
