/*
 * Tests MyPlayerEngine directly against Robolectric's ShadowMediaPlayer. Each track's path is
 * registered with a 3000 ms duration and no preparation delay, so it opens at once. A listener
 * records changed, stop, pause and error events, in order, into a list that the tests compare.
 * Playback time moves only when playFor idles the main looper by the given amount, and that is
 * what drives track completion and the move to the next track.
 */
package com.telrilio.mymediapro.player_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telrilio.mymediapro.model.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The engine's own rules: end of a track, repeat-one, sources that cannot be opened. */
@RunWith(RobolectricTestRunner.class)

public class MyPlayerEngineTest {
    private final List<String> events = new ArrayList<>();
    private final MyPlayerEngine engine = new MyPlayerEngine();

    /**
     * The listener is set and the playlist opened only after every track is added, so the engine
     * sees the full list.
     */
    private MyPlaylist playlist(String... ids) {
        MyPlaylist pl = new MyPlaylist();
        for (String id : ids) {
            Track t = new Track();
            t.setId(id);
            t.setStreamUrl("/sdcard/Music/" + id + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(3000, 0));
            pl.addTrack(t);
        }
        engine.setListener(new MyPlayerEngineListener() {
            public void onTrackBuffering(int percent) { }
            public void onTrackChanged(Track track) { events.add("changed " + track.getId()); }
            public void onTrackProgress(int seconds) { }
            public void onTrackStop() { events.add("stop"); }
            public boolean onTrackStart() { return true; }
            public void onTrackPause() { events.add("pause"); }
            public void onTrackStreamError() { events.add("error"); }
        });
        engine.openPlaylist(pl);
        return pl;
    }

    private void playFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tracksFollowEachOtherAndTheLastOneStops() {
        playlist("a", "b");
        engine.playTrack();
        // 3100 ms passes a's 3000 ms length, so completion moves the engine to b.
        playFor(3100);
        assertEquals("changed b", events.get(events.size() - 1));
        // The second end falls on the last track, so the engine stops instead of wrapping round to
        // a.
        playFor(3100);
        assertEquals(List.of("changed a", "changed b", "stop"), events);
        assertFalse(engine.isPlaying());
    }

    @Test
    public void repeatReplaysTheSameTrack() {
        MyPlaylist pl = playlist("a", "b");
        pl.setRepeat(true);
        engine.setPlaybackMode(MyPlaylist.PlaylistPlaybackMode.REPEAT);
        engine.playTrack();
        // 6200 ms covers two ends of the 3000 ms track, so a is announced three times: once by
        // playTrack and once for each repeat.
        playFor(6200);
        assertEquals(List.of("changed a", "changed a", "changed a"), events);
        assertTrue(engine.isPlaying());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        playlist("a", "b");
        engine.playTrack();
        engine.pauseTrack();
        engine.playTrack();
        assertTrue(engine.isPlaying());
        // Resuming after a pause sends no second changed event.
        assertEquals(List.of("changed a", "pause"), events);
    }

    @Test
    public void aSourceThatCannotBeOpenedIsReportedNotThrown() {
        MyPlaylist pl = playlist("a");
        Track missing = new Track();
        missing.setId("x");
        // This path has no media info registered, so the player cannot open it.
        missing.setStreamUrl("/sdcard/Music/missing.mp3");
        pl.addTrack(missing);
        engine.skipToTrack(1);
        assertEquals(List.of("error"), events);
        assertFalse(engine.isPlaying());
    }

    @Test
    public void afterARemoveTheLastPositionPlaysTheLastTrack() {
        MyPlaylist pl = playlist("a", "b", "c");
        pl.remove(0);
        // After a is removed the list is b, c; the expected c shows that selectPrev(true) lands on
        // the new last entry.
        pl.selectPrev(true);
        assertEquals("c", pl.getSelectedTrack().getId());
    }
}
