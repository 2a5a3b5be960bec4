/*
 * Tests the player bar on the home screen and the buttons that drive playback. start puts a
 * one-track playlist into the app's player engine before MainActivity is built, so the bar has a
 * track to show. It then clears the services recorded during start-up, so each test sees only the
 * services its own clicks start. The tests check the labels and the intent actions the buttons
 * send, seeking through the seek bar with a running MyPlayerService, hiding the bar, the shuffle
 * and repeat icons after an update broadcast, and the extra controls shown when
 * BaseActivity.isShowPlaybarButtons is set.
 */
package com.telrilio.mymediapro.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.layout.TracksListActivity;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_music.MyPlaylist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The player views of the home screen: what they show and what their buttons send. */
@RunWith(RobolectricTestRunner.class)
public class PlayerBarTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void media() {
        // Registers the media provider under "media" for the queries MainActivity makes on start.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    private MainActivity start() {
        Track t = new Track();
        t.setId("a");
        t.setName("Song a");
        t.setArtistName("Band");
        t.setAlbumId("7");
        // The duration "200" is expected to appear as 3:20 on the bar.
        t.setDuration("200");
        MyPlaylist pl = new MyPlaylist();
        pl.addTrack(t);
        MyApp.getInstance().getPlayerEngine().openPlaylist(pl);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Start-up also starts services; clearing them makes getNextStartedService return the
        // first one a button click starts.
        shadowOf(app).clearStartedServices();
        return a;
    }

    /**
     * Reads the text shown in the TextView with the given id.
     */
    private String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void barShowsTheTrackAndItsButtonsSendTheirActions() {
        MainActivity a = start();
        assertEquals("Song a", text(a, R.id.titleSong));
        assertEquals("Band", text(a, R.id.artistSong));
        assertEquals("3:20", text(a, R.id.fullTime));
        // Reports 65 through the listener the player engine notifies; 65 is expected to show as
        // 1:05.
        MyApp.getInstance().getPlayerEngineListener().onTrackProgress(65);
        assertEquals("1:05", text(a, R.id.currentTime));
        // ids and actions are parallel arrays: the button at index i must start a service whose
        // action is "com.telrilio.mymediapro.player." plus actions[i].
        int[] ids = {R.id.play, R.id.next, R.id.prev, R.id.stop, R.id.shuffle, R.id.repeat};
        String[] actions = {"toggle_play", "next", "prev", "stop", "shuffle", "repeat"};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals("com.telrilio.mymediapro.player." + actions[i], shadowOf(app).getNextStartedService().getAction());
        }
        a.findViewById(R.id.playlist).performClick();
        assertEquals(TracksListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Clicking the cover image opens the full player.
        a.findViewById(R.id.imageSong).performClick();
        assertEquals(FullPlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void draggingTheSeekBarMovesPlaybackThere() {
        MainActivity a = start();
        Track t = MyApp.getInstance().getPlayerEngine().getPlaylist().getSelectedTrack();
        // Gives the selected track a stream path so MyPlayerService has a data source to play.
        t.setStreamUrl("/sdcard/Music/a.mp3");
        // Tells Robolectric's MediaPlayer shadow that this source lasts 200,000 ms with no
        // preparation delay, so playback can start and seek.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        // Starting the service with the play action makes it play the selected track. It must run
        // before the seek, or the seek would have nothing to move.
        ServiceController<MyPlayerService> player = Robolectric.buildService(MyPlayerService.class,
                new Intent("com.telrilio.mymediapro.player.play")).create().startCommand(0, 1);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar);
        bar.setProgress(65);
        // Calls the stop-tracking callback directly, because that is the point where a user's drag
        // finishes and the seek is sent.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The seek goes to 65 seconds, and one second of idled time advances playback, so the bar
        // is expected to show 1:06.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1:06", text(a, R.id.currentTime));
        // Destroys the service so its player does not keep running into later tests.
        player.destroy();
    }

    @Test
    public void switchPlayerBarHidesAndShowsTheBar() {
        MainActivity a = start();
        a.findViewById(R.id.switchPlayerBar).performClick();
        assertEquals(View.GONE, a.getPlayerBar().getVisibility());
        a.findViewById(R.id.switchPlayerBar).performClick();
        assertEquals(View.VISIBLE, a.getPlayerBar().getVisibility());
    }

    @Test
    public void playerBarUpdateRefreshesShuffleAndRepeat() {
        MainActivity a = start();
        // Changes the mode on the engine only; the bar is not expected to show it until the
        // broadcast below.
        MyApp.getInstance().getPlayerEngine().setPlaybackMode(MyPlaylist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT);
        // Sending "ACTION_UPDATE_PLAYER_BAR" and idling the looper lets the activity's receiver
        // refresh both icons.
        app.sendBroadcast(new Intent("ACTION_UPDATE_PLAYER_BAR"));
        shadowOf(Looper.getMainLooper()).idle();
        // getCreatedFromResId tells which drawable resource was set, here the active shuffle and
        // repeat icons.
        assertEquals(R.drawable.ic_shuffle_active_white, shadowOf(((ImageView) a.findViewById(R.id.shuffle)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_repeat_active_white, shadowOf(((ImageView) a.findViewById(R.id.repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSettingShowsAllPlayerButtonsOnTheBar() {
        // With the static flag at its starting value, the extra controls row is hidden.
        assertEquals(View.GONE, start().findViewById(R.id.playerBarControlls).getVisibility());
        // The flag is read when an activity is built, so only the second activity started below
        // shows the controls.
        BaseActivity.isShowPlaybarButtons = true;
        assertEquals(View.VISIBLE, start().findViewById(R.id.playerBarControlls).getVisibility());
    }
}
