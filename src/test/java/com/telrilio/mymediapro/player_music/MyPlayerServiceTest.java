/*
 * Exercises playback through MyPlayerService on ShadowMediaPlayer. track() builds a Track and,
 * when it is playable, registers its path with a 200000 ms duration; unplayable tracks get no
 * media info. Tests open a playlist on the player engine held by MyApp, build the service with a
 * start intent, and send further actions to the same instance through onStartCommand using the
 * prefix P. Assertions read the engine's state and selected track, MyApp's playing-song check, the
 * posted notification and the broadcasts. The static service instance is cleared after every test.
 */
package com.telrilio.mymediapro.player_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.base.BaseFragment;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.views.PlayerWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback: a song list through BaseFragment.runPlayer, MyPlayerService's actions, the notification. */
@RunWith(RobolectricTestRunner.class)
public class MyPlayerServiceTest {
    /**
     * Every service action is this prefix followed by the action name, such as "play" or
     * "skip_to".
     */
    private static final String P = "com.telrilio.mymediapro.player.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    /**
     * A minimal BaseFragment that lets a test call runPlayer with its own track list.
     */
    public static class Songs extends BaseFragment {
        void play(List<Track> tracks, int position) {
            runPlayer(tracks, position);
        }
    }

    @After
    public void noService() {
        // Reset so that the next test starts with no service instance held.
        MyPlayerService.sInstance = null;
    }

    static Track track(String id, boolean playable) {
        Track t = new Track();
        t.setId(id);
        t.setName("Song " + id);
        t.setArtistName("Band");
        t.setAlbumId("7");
        t.setDuration("200");
        t.setStreamUrl("/sdcard/Music/" + id + ".mp3");
        if (playable) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
        return t;
    }

    private MyPlayerEngine engine() {
        return MyApp.getInstance().getPlayerEngine();
    }

    private MyPlayerService service(String action) {
        // Builds and creates the service, then runs one start command with start id 1.
        return Robolectric.buildService(MyPlayerService.class, new Intent(action)).create().startCommand(0, 1).get();
    }

    private void send(MyPlayerService s, String action, int index) {
        // The command goes to the existing instance with start id 2; EXTRA_INDEX is only
        // meaningful for skip_to here.
        s.onStartCommand(new Intent(P + action).putExtra("EXTRA_INDEX", index), 0, 2);
    }

    private String selected() {
        return engine().getPlaylist().getSelectedTrack().getId();
    }

    private void listen() {
        MyApp.getInstance().setPlayerEngineListener(new MyPlayerEngineListener() {
            public void onTrackBuffering(int percent) { }
            public void onTrackChanged(Track track) { heard.add("changed " + track.getId()); }
            public void onTrackProgress(int seconds) { }
            public void onTrackStop() { heard.add("stop"); }
            public boolean onTrackStart() { return true; }
            public void onTrackPause() { }
            public void onTrackStreamError() { heard.add("error"); }
        });
    }

    @Test
    public void aClickedSongPlaysAndShowsInTheNotificationWidgetsAndRows() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Songs songs = new Songs();
        // commitNow attaches the fragment at once, before play is called.
        host.getFragmentManager().beginTransaction().add(songs, "songs").commitNow();
        songs.play(Arrays.asList(track("a", true), track("b", true), track("c", true)), 1);

        // runPlayer only starts the service, so the test builds the service from that intent to
        // run the command.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(P + "play", play.getAction());
        Robolectric.buildService(MyPlayerService.class, play).create().startCommand(0, 1);
        assertTrue(engine().isPlaying());
        assertEquals("b", selected());
        assertTrue(MyApp.getInstance().isPlayingSongLocal("b"));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9123);
        // The notification's content view is inflated, and its title reads as artist, then " - ",
        // then song name.
        assertEquals("Band - Song b", ((TextView) n.contentView.apply(app, null).findViewById(R.id.title)).getText().toString());
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The widget update is sent explicitly to the PlayerWidget component, while the row
            // update is sent by action name, so each intent is recorded by whichever of the two it
            // has.
            sent.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        assertTrue(sent.toString(), sent.contains(PlayerWidget.class.getName()) && sent.contains("ACTION_UPDATE_PLAYING_ROW"));
    }

    @Test
    public void actionsMoveThroughThePlaylistAlsoWithRepeatOn() {
        MyPlaylist pl = new MyPlaylist();
        pl.addTracks(Arrays.asList(track("a", true), track("b", true), track("c", true)));
        engine().openPlaylist(pl);
        MyPlayerService s = service(P + "play");
        // Repeat is switched on first to show that next, prev and skip_to still move the selection
        // while it is on.
        send(s, "repeat", 0);
        send(s, "next", 0);
        assertEquals("b", selected());
        send(s, "prev", 0);
        assertEquals("a", selected());
        send(s, "skip_to", 2);
        assertEquals("c", selected());
        send(s, "pause", 0);
        assertFalse(engine().isPlaying());
        send(s, "toggle_play", 0);
        assertTrue(engine().isPlaying());
        // toggle_play resumes the paused track c rather than moving on.
        assertEquals("c", selected());
        send(s, "stop", 0);
        assertFalse(engine().isPlaying());
        // Stopping also removes the notification.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9123));
    }

    @Test
    public void repeatWithoutPlaylistAndShuffleOnAFreshOneDoNotCrash() {
        MyPlayerService s = service(P + "repeat");
        // Repeat is accepted before any playlist exists and sets the engine's mode.
        assertEquals(MyPlaylist.PlaylistPlaybackMode.REPEAT, engine().getPlaybackMode());
        MyPlaylist pl = new MyPlaylist();
        pl.addTracks(Arrays.asList(track("a", true), track("b", true)));
        engine().openPlaylist(pl);
        // Earlier broadcasts are cleared, so only those caused by shuffle are checked.
        shadowOf(app).clearBroadcastIntents();
        send(s, "shuffle", 0);
        assertEquals(MyPlaylist.PlaylistPlaybackMode.SHUFFLE, engine().getPlaybackMode());
        assertTrue(engine().isPlaying());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_UPDATE_PLAYER_BAR".equals(i.getAction())));
    }

    @Test
    public void aScreenListeningAfterTheServiceStartedLeavesTheServiceItsListener() {
        MyPlaylist pl = new MyPlaylist();
        pl.addTracks(Arrays.asList(track("a", true), track("b", true)));
        engine().openPlaylist(pl);
        service(P + "play");
        // The test's listener is set after the service has started; the checks below show the
        // service still reacts to the engine.
        listen();
        // the engine moves on by itself (no start command in between), as at the end of a track
        engine().nextTrack(false);
        // The service still updates the playing song even though the screen's listener was added
        // later.
        assertTrue("playing row still marked", MyApp.getInstance().isPlayingSongLocal("b"));
        assertEquals(Arrays.asList("changed b"), heard);
    }

    @Test
    public void aSongThatCannotBeOpenedIsReportedAndTheServiceGoesOn() {
        // The listener is set first so that the failure on the first play is recorded.
        listen();
        MyPlaylist pl = new MyPlaylist();
        pl.addTracks(Arrays.asList(track("gone", false), track("b", true)));
        engine().openPlaylist(pl);
        MyPlayerService s = service(P + "play");
        // The first track has no media info, so play leaves the engine stopped.
        assertFalse(engine().isPlaying());
        send(s, "next", 0);
        assertTrue(engine().isPlaying());
        assertEquals(Arrays.asList("error", "changed b"), heard);
    }

    @Test
    public void playWithoutPlaylistGoesForegroundWithAnIcon() {
        // Even with no playlist, play puts the service in the foreground with a notification that
        // has a small icon.
        assertNotNull(shadowOf(service(P + "play")).getLastForegroundNotification().getSmallIcon());
    }

    @Test
    public void aDestroyedServiceNeitherRefreshesNorHearsTheEngine() {
        MyPlaylist pl = new MyPlaylist();
        pl.addTracks(Arrays.asList(track("a", true), track("b", true)));
        engine().openPlaylist(pl);
        // The service is destroyed right after its first start command.
        service(P + "play").onDestroy();
        ShadowLog.clear();
        // Idling 11 s of main-looper time lets any timed refresh that is still pending run; the
        // empty log shows that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(ShadowLog.getLogsForTag("updateWidget()").isEmpty());
        engine().nextTrack(false);
        // Once destroyed, the service no longer marks b as playing when the engine moves on.
        assertFalse(MyApp.getInstance().isPlayingSongLocal("b"));
    }
}
