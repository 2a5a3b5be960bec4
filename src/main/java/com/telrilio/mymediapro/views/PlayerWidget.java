/*
 * Drives a home-screen player widget by building a single RemoteViews from the selected track and
 * the player engine's state, wiring every button to a PendingIntent and pushing the result to all
 * placed instances of this provider. A static sEnabled flag gates updateWidget; the lifecycle
 * callbacks, onUpdate and checkEnabled are what set it. onUpdate pulls the track and engine from
 * the player service, when one is returned, and passes them to updateWidget. Being public and
 * static, updateWidget can also be called directly with any track and engine, and a null for
 * either one selects a fallback display.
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

public class PlayerWidget extends AppWidgetProvider {
    private static final String TAG = "PlayerWidget";

    /**
     * While false, updateWidget builds and pushes nothing; being static, it is one flag per
     * process and starts out false.
     */
    private static boolean sEnabled;

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance of this widget is placed, so later updates are allowed
        // through.
        sEnabled = true;
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed, turning later updateWidget calls into no-ops.
        sEnabled = false;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Both stay null when no service is returned; updateWidget then shows the prompt text with
        // the default icons.
        MyPlayerEngine playerEngine = null;
        Track track = null;
        MyPlayerService playerService = MyPlayerService.get(context);
        if (playerService != null) {
            playerEngine = playerService.getPlayerEngine();
            MyPlaylist playlist = playerEngine.getPlaylist();
            // With no playlist the track stays null, which produces the "choose songs" state.
            if (playlist != null) {
                track = playlist.getSelectedTrack();
            }
        }
        // Set before the call because updateWidget does nothing while the flag is false.
        sEnabled = true;
        updateWidget(context, appWidgetManager, track, playerEngine);
    }

    public static void checkEnabled(Context context, AppWidgetManager appWidgetManager) {
        // Recomputes the flag from the number of placed instances: zero gives false, one or more
        // gives true.
        sEnabled = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlayerWidget.class)).length != 0;
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, Track track,
            MyPlayerEngine playerEngine) {
        // A null track selects the prompt layout, and a null engine keeps the default icons below.
        if (sEnabled) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_player);
            // set button icons
            views.setImageViewResource(R.id.play, MyTheme.play);
            views.setImageViewResource(R.id.next, MyTheme.next);
            views.setImageViewResource(R.id.prev, MyTheme.prev);
            views.setImageViewResource(R.id.playlist, MyTheme.playlist);
            views.setImageViewResource(R.id.stop, MyTheme.stop);
            views.setImageViewResource(R.id.shuffle, MyTheme.shuffle);
            views.setImageViewResource(R.id.repeat, MyTheme.repeat);

            if (track == null) {
                // no track selected: hide the controls and ask the user to choose songs
                views.setViewVisibility(R.id.title, View.VISIBLE);
                // GONE takes the controls out of the layout, so the title alone shows the prompt.
                views.setViewVisibility(R.id.playerBarControlls, View.GONE);
                views.setTextViewText(R.id.title, context.getText(R.string.choose_songs));
            } else {
                views.setViewVisibility(R.id.playerBarControlls, View.VISIBLE);
                views.setViewVisibility(R.id.title, View.VISIBLE);
                views.setTextViewText(R.id.title, track.getName());
                views.setTextViewText(R.id.desc, track.getArtistName());
                // The thumbnail is looked up by artist name and album id; in the prompt state the
                // image view is not touched here.
                views.setImageViewBitmap(R.id.image,
                        MyApp.getInstance().getMyImageUtil().getThumbAudio(track.getArtistName(), track.getAlbumId()));
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Every PendingIntent uses request code 0 and no flags; the service ones stay distinct
            // because their actions differ, and pending intents are matched on action too.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, intent,
                    0 /* no flags */);
            views.setOnClickPendingIntent(R.id.image, pendingIntent);

            Intent shuffleIntent = new Intent(context, MyPlayerService.class);
            shuffleIntent.setAction("com.telrilio.mymediapro.player.shuffle");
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

            // The next intent object is reused for the play button, with toggle_play set just
            // before its PendingIntent is made.
            nextIntent.setAction("com.telrilio.mymediapro.player.toggle_play");
            pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, nextIntent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.play, pendingIntent);

            Intent playlistIntent = new Intent(context, TracksListActivity.class);
            // CLEAR_TOP closes any activities above an existing TracksListActivity in the task
            // instead of stacking another one on top.
            playlistIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, playlistIntent,
                    0 /* no flags */);
            views.setOnClickPendingIntent(R.id.playlist, pendingIntent);

            // With no engine the play, shuffle and repeat icons keep the defaults set at the top.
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
            ComponentName componentName = new ComponentName(context, PlayerWidget.class);
            // Updating by ComponentName rather than by the ids given to onUpdate applies the same
            // views to every placed instance.
            appWidgetManager.updateAppWidget(componentName, views);
        }
    }
}
