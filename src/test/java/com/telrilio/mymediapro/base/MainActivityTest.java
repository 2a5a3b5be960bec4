/*
 * Tests MainActivity's start-up and its home menu under Robolectric with the media provider
 * registered. start builds the activity and idles the main looper, so posted fragment transactions
 * finish before assertions read R.id.main. The tests check that the first page is MainFolders and
 * that SetupService starts, that the launch is counted, that the music page chosen from the menu
 * is still shown on the next start, and that Settings opens. They also check the back-press rules:
 * a warning toast and then exit from a page other than folders, and hiding the player bar before
 * exiting on the folders page.
 */
package com.telrilio.mymediapro.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.folders.MainFolders;
import com.telrilio.mymediapro.service.SetupService;
import com.telrilio.mymediapro.music.MainMusic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Start and main menu of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void media() {
        // Registers the media provider under "media" so pages that query media content during
        // start-up have a provider to reach.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Idling the main looper after setup runs the fragment transactions and other work posted
     * while the activity was created.
     */
    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void startShowsFoldersStartsSetupAndCountsTheLaunch() {
        MainActivity a = start();
        assertTrue(a.getFragmentManager().findFragmentById(R.id.main) instanceof MainFolders);
        // Asserts on the first service the activity started, which must be SetupService.
        assertEquals(SetupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Reads the "launch_times" counter from the "rate_this_app" preferences; one start must
        // leave it at exactly 1.
        assertEquals(1, app.getSharedPreferences("rate_this_app", 0).getInt("launch_times", 0));
    }

    @Test
    public void menuItemOpensItsPageWhichTheNextStartShows() {
        MainActivity a = start();
        // The menu button must be clicked first so the menu item views exist and can take a click.
        a.findViewById(R.id.menuButton).performClick();
        a.findViewById(R.id.menuMusic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getFragmentManager().findFragmentById(R.id.main) instanceof MainMusic);
        // A second, fresh activity must open on the music page as well, so the page chosen in the
        // menu has been stored and is read on start.
        assertTrue(start().getFragmentManager().findFragmentById(R.id.main) instanceof MainMusic);
    }

    @Test
    public void menuSettingOpensSettings() {
        MainActivity a = start();
        a.findViewById(R.id.menuButton).performClick();
        a.findViewById(R.id.menuSetting).performClick();
        // Opening Settings starts SettingsActivity rather than swapping the fragment in R.id.main.
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOutsideFoldersExitsOnASecondPressWithinThreeSeconds() {
        MainActivity a = start();
        a.findViewById(R.id.menuButton).performClick();
        a.findViewById(R.id.menuMusic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first press on a page other than folders only shows the press-again toast.
        a.onBackPressed();
        assertEquals(a.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        // after 3 s the next press only asks again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the 3-second window this press only warns again, so the activity must still be
        // running.
        a.onBackPressed();
        assertFalse(exited(a));
        // This press comes within 3 seconds of the previous one, so it exits.
        a.onBackPressed();
        assertTrue(exited(a));
    }

    @Test
    public void backOnFoldersClosesThePlayerBarThenExits() {
        MainActivity a = start();
        // With the folders page showing, the first press hides the player bar and does not exit.
        a.onBackPressed();
        assertEquals(android.view.View.GONE, a.getPlayerBar().getVisibility());
        assertFalse(exited(a));
        // Once the bar is hidden, the next press exits.
        a.onBackPressed();
        assertTrue(exited(a));
    }

    /** Back on a root launcher activity moves its task back since Android 12 instead of finishing it. */
    private static boolean exited(MainActivity a) {
        return a.isFinishing() || shadowOf(a).isTaskMovedToBack();
    }
}
