/*
 * Renders both home-screen widgets, PlayerWidget and PlayerWidgetNew, through Robolectric's widget
 * manager and reads their views. What they show depends on whether a playlist is open in MyApp's
 * player engine and a MyPlayerService exists. Without them the title asks to choose songs and the
 * control bar is gone; with them the track's name and artist appear with the controls. The new
 * widget's shuffle and repeat buttons start the service with a player action.
 * MyPlayerService.sInstance is static, so it is cleared after each test and one test's service
 * cannot show in the next.
 */
package com.telrilio.mymediapro.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;
import android.view.View;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_music.MyPlaylist;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Both home-screen widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerWidgetTest.ByProvider.class)
public class PlayerWidgetTest {
    /** Robolectric's widget manager lacks the by-provider update the widgets use. */
    @Implements(AppWidgetManager.class)
    public static class ByProvider extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Turns the by-provider update into the id-array update that the shadow records, by
            // looking up every widget id made for that provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @After
    public void noService() {
        MyPlayerService.sInstance = null;
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutPlaylistBothAskToChooseSongs() {
        // createWidget makes an id and runs the provider's update. getViewFor applies the
        // RemoteViews to a real view so its text and visibility can be read.
        View v = widgets.getViewFor(widgets.createWidget(PlayerWidget.class, R.layout.widget_player));
        View n = widgets.getViewFor(widgets.createWidget(PlayerWidgetNew.class, R.layout.widget_player_new));
        for (View w : new View[]{v, n}) {
            assertEquals(app.getString(R.string.choose_songs), text(w, R.id.title));
            assertEquals(View.GONE, w.findViewById(R.id.playerBarControlls).getVisibility());
        }
    }

    @Test
    public void withATrackBothShowItAndTheirControls() {
        Track t = new Track();
        t.setId("a");
        t.setName("Song a");
        t.setArtistName("Band");
        t.setAlbumId("7");
        MyPlaylist pl = new MyPlaylist();
        pl.addTrack(t);
        // The playlist is opened before the service is created, so the widgets find a track when
        // they update.
        MyApp.getInstance().getPlayerEngine().openPlaylist(pl);
        // Only created, not started, so onCreate runs and no start command is delivered.
        Robolectric.buildService(MyPlayerService.class, new Intent("none")).create();
        View v = widgets.getViewFor(widgets.createWidget(PlayerWidget.class, R.layout.widget_player));
        View n = widgets.getViewFor(widgets.createWidget(PlayerWidgetNew.class, R.layout.widget_player_new));
        for (View w : new View[]{v, n}) {
            assertEquals("Song a", text(w, R.id.title));
            assertEquals("Band", text(w, R.id.desc));
            assertEquals(View.VISIBLE, w.findViewById(R.id.playerBarControlls).getVisibility());
        }
    }

    @Test
    public void theNewWidgetsShuffleAndRepeatAskTheService() {
        MyPlaylist pl = new MyPlaylist();
        // A blank Track is enough, since only the intents the buttons send are checked, not any
        // text.
        pl.addTrack(new Track());
        MyApp.getInstance().getPlayerEngine().openPlaylist(pl);
        Robolectric.buildService(MyPlayerService.class, new Intent("none")).create();
        View n = widgets.getViewFor(widgets.createWidget(PlayerWidgetNew.class, R.layout.widget_player_new));
        for (String action : new String[]{"shuffle", "repeat"}) {
            // Each click must start the service with the action prefix plus the button's name.
            // getNextStartedService returns the starts in order, so the shuffle start is checked
            // before repeat's.
            n.findViewById(action.equals("shuffle") ? R.id.shuffle : R.id.repeat).performClick();
            assertEquals("com.telrilio.mymediapro.player." + action, shadowOf(app).getNextStartedService().getAction());
        }
    }
}
