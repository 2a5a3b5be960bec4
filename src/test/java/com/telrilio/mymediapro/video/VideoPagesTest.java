/*
 * Exercises the video page of MainActivity and VideoPlayerActivity over three files in two folders
 * made through PageHarness, which opens MainActivity at page 1, where the content is a
 * VideosMedia. The page tests cover the album spinner (an all-videos row plus one row per folder
 * name), filtering, sorting, and what a click starts: the built-in player with the whole list and
 * the clicked index, or another app through ACTION_VIEW. The player tests build
 * VideoPlayerActivity from an intent carrying EXTRA_VIDEOS and EXTRA_POSITION and drive its
 * VideoView through Robolectric shadows. The BaseActivity and MySettings flags are static, so
 * setUp resets them before each test.
 */
package com.telrilio.mymediapro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.VideoView;

import com.telrilio.mymediapro.PageHarness;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.base.TakePicturesGifActivity;
import com.telrilio.mymediapro.base.TakePicturesPngActivity;
import com.telrilio.mymediapro.model.AlbumsModel;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_video.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoPagesTest {

    private File a, b, c;

    @After
    public void tearDown() {
        PageHarness.done();
    }

    @Before
    public void setUp() throws Exception {
        PageHarness.registerMediaLoadingAtOnce();
        // Two videos in Movies and one in Clips give the spinner three rows: all videos, Movies
        // and Clips.
        a = PageHarness.put("Movies/a.mp4", 0, 0);
        b = PageHarness.put("Movies/b.mp4", 0, 0);
        c = PageHarness.put("Clips/c.mp4", 0, 0);
        // The baseline is the built-in viewer on and sort order 0. Tests that need otherwise
        // change these before opening the page.
        BaseActivity.isBUiltInVideoViewer = true;
        MySettings.sortPositionVideo = 0;
    }

    @Test
    public void videoPageListsAlbumsAndPlaysFromTheClickedVideoAfterPausingTheMusic() {
        MainActivity act = PageHarness.open(1);
        Spinner spinner = (Spinner) act.findViewById(R.id.spinnerType);
        // Three rows: the "All videos" row counting all three files, plus the Movies and Clips
        // albums.
        assertEquals(3, spinner.getCount());
        AlbumsModel all = (AlbumsModel) spinner.getItemAtPosition(0);
        assertEquals("All videos", all.name);
        assertEquals(3, all.count);
        assertEquals(3, ((VideosMedia) PageHarness.content(act)).getAdapter().getCount());

        // A live MyPlayerService gives the page music to pause. Started services are cleared after
        // creating it, so the next started service is the one the click causes.
        MyPlayerService music = Robolectric.buildService(MyPlayerService.class).create().get();
        MySettings.isStopPlayingMusicWhenOpenVideo = true;
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Row 1 is b.mp4 under sort 0. With isStopPlayingMusicWhenOpenVideo on, the click must
        // first send the pause action and then start the player.
        PageHarness.clickLaidOut(act, 1);
        assertEquals("com.telrilio.mymediapro.player.pause",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        music.onDestroy();
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The player gets the whole list of three, not only the clicked video, plus the index to
        // start at.
        ArrayList<Track> videos = started.getParcelableArrayListExtra("EXTRA_VIDEOS");
        assertEquals(3, videos.size());
        assertEquals(1, started.getIntExtra("EXTRA_POSITION", -1));
        assertEquals(b.getAbsolutePath(), videos.get(1).getStreamUrl());
    }

    @Test
    public void albumRowListsOnlyItsBucketAndSortKeepsTheAlbum() {
        MainActivity act = PageHarness.open(1);
        Spinner spinner = (Spinner) act.findViewById(R.id.spinnerType);
        // The test does not fix the order of the two folder rows, so the Movies row is found by
        // name, at index 1 or 2.
        int movies = ((AlbumsModel) spinner.getItemAtPosition(1)).name.equals("Movies") ? 1 : 2;
        spinner.setSelection(movies);
        // Idling lets the reload for the chosen album finish before the rows are counted.
        PageHarness.idle();
        assertEquals(2, ((VideosMedia) PageHarness.content(act)).getAdapter().getCount());

        act.findViewById(R.id.sortButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView orders = (ListView) dialog.findViewById(R.id.grid);
        // Eight sort orders are offered. Clicking index 1 must store 1 in
        // MySettings.sortPositionVideo.
        assertEquals(8, orders.getCount());
        orders.performItemClick(null, 1, 1);
        PageHarness.idle();
        assertEquals(1, MySettings.sortPositionVideo);
        VideosMedia page = (VideosMedia) PageHarness.content(act);
        assertEquals(2, page.getAdapter().getCount());
        android.database.Cursor first = (android.database.Cursor) page.getAdapter().getItem(0);
        // Order 1 puts b before a, and after the reload the adapter still holds only the two
        // Movies rows.
        assertEquals("b", first.getString(first.getColumnIndex("title")));
    }

    @Test
    public void foldersWithTheSameNameShareOneAlbum() throws Exception {
        // DCIM/Movies shares the folder name Movies with the top-level folder. So the spinner
        // still has three rows, and the Movies album counts 3 videos across both folders.
        PageHarness.put("DCIM/Movies/d.mp4", 0, 0);
        MainActivity act = PageHarness.open(1);
        Spinner spinner = (Spinner) act.findViewById(R.id.spinnerType);
        assertEquals(3, spinner.getCount());
        int movies = ((AlbumsModel) spinner.getItemAtPosition(1)).name.equals("Movies") ? 1 : 2;
        assertEquals(3, ((AlbumsModel) spinner.getItemAtPosition(movies)).count);
    }

    @Test
    public void filterKeepsOnlyTheMatchingVideo() {
        MainActivity act = PageHarness.open(1);
        ((android.widget.EditText) act.findViewById(R.id.filterEdit)).setText("c");
        // Filtering may finish after setText returns, so waitFor retries the check until one row
        // is left.
        PageHarness.waitFor(() -> assertEquals(1, PageHarness.rows(act)));
        assertEquals(0, PageHarness.position(act, "c"));
    }

    @Test
    public void withoutTheBuiltInViewerTheVideoGoesToAnotherApp() {
        // With the built-in viewer off, a click sends ACTION_VIEW with the file's Uri and type. A
        // resolving activity is registered so the package manager finds an app for that intent.
        BaseActivity.isBUiltInVideoViewer = false;
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(a), "video/mp4");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "other.player";
        info.activityInfo.name = "other.player.Play";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, info);
        MainActivity act = PageHarness.open(1);

        // Row 0 is a.mp4 under sort order 0, matching the Uri checked below.
        PageHarness.clickLaidOut(act, 0);
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(a), started.getData());
    }

    /**
     * Opens the player straight from an intent holding a and b as Tracks, with position as the
     * start index, without going through the page.
     */
    private VideoPlayerActivity player(int position) {
        ArrayList<Track> list = new ArrayList<Track>();
        for (File f : new File[]{a, b}) {
            Track t = new Track();
            t.setId(f.getName());
            t.setName(f.getName());
            t.setStreamUrl(f.getAbsolutePath());
            list.add(t);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putParcelableArrayListExtra("EXTRA_VIDEOS", list).putExtra("EXTRA_POSITION", position);
        return Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get();
    }

    @Test
    public void playerSetsTheVideoVolumeAndSwitchesToTheNextVideo() throws Exception {
        // A volume setting of 40 must reach the player as 0.4f, so the setting scales from 0..100
        // to 0..1.
        MySettings.instance.setPlayerVolumVideo(RuntimeEnvironment.getApplication(), 40);
        BaseActivity.isSwitchNextVideo = true;
        VideoPlayerActivity act = player(0);
        ShadowVideoView video = shadowOf((VideoView) act.findViewById(R.id.videoSurface));
        assertEquals(a.getAbsolutePath(), video.getVideoPath());

        // Robolectric's shadow media player accepts a data source only after info for it is added:
        // here 5000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(a.getAbsolutePath());
        // The test fires prepared itself with this player, so the activity applies its volume to
        // it.
        video.getOnPreparedListener().onPrepared(mp);
        ShadowMediaPlayer shadowMp = shadowOf(mp);
        assertEquals(0.4f, shadowMp.getLeftVolume(), 0.001f);

        // With isSwitchNextVideo on, completing a loads b. The second completion below finds no
        // video after b and leaves b loaded.
        video.getOnCompletionListener().onCompletion(mp);
        assertEquals(b.getAbsolutePath(), video.getVideoPath());
        // The last video ends the list.
        video.getOnCompletionListener().onCompletion(mp);
        assertEquals(b.getAbsolutePath(), video.getVideoPath());
    }

    @Test
    public void playerStaysOnTheVideoWhenSwitchingIsOff() {
        BaseActivity.isSwitchNextVideo = false;
        VideoPlayerActivity act = player(0);
        ShadowVideoView video = shadowOf((VideoView) act.findViewById(R.id.videoSurface));
        // With switching off, a completion leaves the path on a.
        video.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(a.getAbsolutePath(), video.getVideoPath());
    }

    @Test
    public void frameButtonsOpenTheGrabbersOnTheVideoShown() {
        // Starting at index 1 makes b the shown video, so the GIF grabber must get b's track, plus
        // a position extra whose value is not checked.
        VideoPlayerActivity act = player(1);
        act.findViewById(R.id.takePicturesGif).performClick();
        Intent gif = shadowOf(act).getNextStartedActivity();
        assertEquals(TakePicturesGifActivity.class.getName(), gif.getComponent().getClassName());
        assertEquals(b.getAbsolutePath(), ((Track) gif.getParcelableExtra("EXTRA_TRACK")).getStreamUrl());
        assertTrue(gif.hasExtra("EXTRA_POSITION"));

        act.findViewById(R.id.takePicturesJpg).performClick();
        assertEquals(TakePicturesPngActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAlbumLoadEndingAfterTheVideoPageLeftChangesNothing() {
        MainActivity act = PageHarness.open(1);
        // Starts a new album load on the page's loader, keyed by the hash of "MainVideo".
        // Replacing the fragment before the load ends means the result arrives with the page gone,
        // and no spinner may come back.
        act.getLoaderManager().getLoader("MainVideo".hashCode()).forceLoad();
        act.getFragmentManager().beginTransaction().replace(R.id.main, new android.app.Fragment()).commitNow();
        PageHarness.idle();
        assertEquals(null, act.findViewById(R.id.spinnerType));
    }
}
