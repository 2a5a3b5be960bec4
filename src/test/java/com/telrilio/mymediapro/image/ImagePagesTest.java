/*
 * Exercises the image page of the main screen, its row buttons and the full-screen pager, over
 * three files that setUp puts into the media library. These are a 40x30 cat.png and a 20x10
 * dog.png in a Pets folder, and an 8x8 anim.gif in Download. PageHarness opens MainActivity at
 * page 2, lays out and clicks grid rows, and idles or waits for the asynchronous loads. Two static
 * settings, the built-in viewer flag and the image sort position, are reset before each test
 * because tests change them. Under sort position 0 the rows come in title order: anim, cat, dog.
 */
package com.telrilio.mymediapro.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.telrilio.mymediapro.PageHarness;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.model.AlbumsModel;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.submenu.MenuImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImagePagesTest {

    private File cat, dog, anim;

    @After
    public void tearDown() {
        PageHarness.done();
    }

    @Before
    public void setUp() throws Exception {
        PageHarness.registerMediaLoadingAtOnce();
        cat = PageHarness.put("Pictures/Pets/cat.png", 40, 30);
        dog = PageHarness.put("Pictures/Pets/dog.png", 20, 10);
        anim = PageHarness.put("Download/anim.gif", 8, 8);
        // This flag is static and one test turns it off, so each test starts with it on.
        BaseActivity.isBUiltInImageViewer = true;
        MySettings.sortPositionImage = 0;
    }

    @Test
    public void imagePageListsAlbumsAndOpensThePagerAtTheClickedImage() {
        MainActivity act = PageHarness.open(2);
        Spinner spinner = (Spinner) act.findViewById(R.id.spinnerType);
        // The four entries are the two fixed ones checked here plus one per folder, Pets and
        // Download.
        assertEquals(4, spinner.getCount());
        assertEquals("All images", ((AlbumsModel) spinner.getItemAtPosition(0)).name);
        assertEquals("Animation GIF", ((AlbumsModel) spinner.getItemAtPosition(1)).name);
        // All three files appear under "All images".
        assertEquals(3, ((ImagesMedia) PageHarness.content(act)).getAdapter().getCount());

        PageHarness.clickLaidOut(act, 1);
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), started.getComponent().getClassName());
        // Position 1 in title order is cat, which is why photos.get(1) is the cat file.
        assertEquals(1, started.getIntExtra("EXTRA_POSITION", -1));
        ArrayList<Track> photos = started.getParcelableArrayListExtra("EXTRA_PHOTOS");
        assertEquals(3, photos.size());
        // title order: anim, cat, dog
        assertEquals(cat.getAbsolutePath(), photos.get(1).getArtworkUrl());
    }

    @Test
    public void gifAndBucketRowsNarrowTheGridAndSortReordersIt() {
        MainActivity act = PageHarness.open(2);
        Spinner spinner = (Spinner) act.findViewById(R.id.spinnerType);
        spinner.setSelection(1);
        PageHarness.idle();
        // The "Animation GIF" entry keeps only anim.gif.
        assertEquals(1, ((ImagesMedia) PageHarness.content(act)).getAdapter().getCount());

        // The two folder entries can come in either order, so the test looks up whichever index is
        // named Pets.
        int pets = ((AlbumsModel) spinner.getItemAtPosition(2)).name.equals("Pets") ? 2 : 3;
        // The count of 2 is cat and dog.
        assertEquals(2, ((AlbumsModel) spinner.getItemAtPosition(pets)).count);
        spinner.setSelection(pets);
        PageHarness.idle();
        // Picking a folder replaces the page content with a ByAlbumImages page.
        assertEquals(ByAlbumImages.class, PageHarness.content(act).getClass());
        assertEquals(2, ((ImagesMedia) PageHarness.content(act)).getAdapter().getCount());

        act.findViewById(R.id.sortButton).performClick();
        ListView orders = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.grid);
        // The sort dialog lists six orders. The click below stores position 1 in MySettings and
        // reloads the page.
        assertEquals(6, orders.getCount());
        orders.performItemClick(null, 1, 1);
        PageHarness.idle();
        assertEquals(1, MySettings.sortPositionImage);
        ImagesMedia page = (ImagesMedia) PageHarness.content(act);
        assertEquals(ByAlbumImages.class, page.getClass());
        Cursor first = (Cursor) page.getAdapter().getItem(0);
        // Under sort position 1, dog comes before cat, the reverse of title order.
        assertEquals("dog", first.getString(first.getColumnIndex("title")));
    }

    @Test
    public void filterKeepsOnlyTheMatchingImage() {
        MainActivity act = PageHarness.open(2);
        ((android.widget.EditText) act.findViewById(R.id.filterEdit)).setText("do");
        // Filtering runs asynchronously, so the test waits for it. Only "dog" contains "do"; "cat"
        // and "anim" do not.
        PageHarness.waitFor(() -> assertEquals(1, PageHarness.rows(act)));
        Cursor row = (Cursor) PageHarness.grid(act).getAdapter().getItem(0);
        assertEquals("dog", row.getString(row.getColumnIndex("title")));
    }

    @Test
    public void withoutTheBuiltInViewerTheImageGoesToAnotherAppOrTheNoAppToast() {
        BaseActivity.isBUiltInImageViewer = false;
        MainActivity act = PageHarness.open(2);
        PageHarness.clickLaidOut(act, 1);
        // With the built-in viewer off, no activity is recorded as started and the no-app toast is
        // shown.
        assertEquals(null, shadowOf(act).getNextStartedActivity());
        assertEquals(act.getString(R.string.msg_no_app_to_launch_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowButtonsOpenTheEditorAndTheGifExtractor() {
        MainActivity act = PageHarness.open(2);
        // Clicking position 0 lays the grid out. The pager intent it starts is drained on the next
        // line so later getNextStartedActivity calls see only the button intents.
        PageHarness.clickLaidOut(act, 0); // lays the grid out
        shadowOf(act).getNextStartedActivity();
        AbsListView grid = (AbsListView) PageHarness.content(act).getView().findViewById(R.id.grid);
        // Child 0 is anim.gif in title order, the only row with an extract button.
        View gifRow = grid.getChildAt(0);
        gifRow.findViewById(R.id.menuExtract).performClick();
        Intent extract = shadowOf(act).getNextStartedActivity();
        assertEquals(TakePicturesFromGifActivity.class.getName(), extract.getComponent().getClassName());
        assertEquals(anim.getAbsolutePath(), extract.getStringExtra("EXTRA_INDEX"));

        View catRow = grid.getChildAt(1);
        // Non-GIF rows hide the extract button.
        assertEquals(View.GONE, catRow.findViewById(R.id.menuExtract).getVisibility());
        catRow.findViewById(R.id.menuEdit).performClick();
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the image's own size as the "WxH" string the editor expects.
        assertEquals("40x30", edit.getStringExtra("EXTRA_GIF_WIDTH"));
    }

    @Test
    public void pagerSwipesBetweenImagesShowsGifsInAWebViewAndOpensItsMenus() {
        ArrayList<Track> photos = new ArrayList<Track>();
        for (File f : new File[]{cat, anim}) {
            Track t = new Track();
            t.setId(f.getName());
            t.setArtworkUrl(f.getAbsolutePath());
            photos.add(t);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)
                .putParcelableArrayListExtra("EXTRA_PHOTOS", photos).putExtra("EXTRA_POSITION", 1);
        ImagePagerActivity act = Robolectric.buildActivity(ImagePagerActivity.class, i).setup().get();
        PageHarness.idle();
        ViewPager pager = (ViewPager) act.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        View gifPage = act.findViewById(R.id.menuExtract);
        // GIF pages show the image in a WebView, not an ImageView.
        assertTrue(act.findViewById(R.id.image) instanceof WebView);
        gifPage.performClick();
        assertEquals(anim.getAbsolutePath(), shadowOf(act).getNextStartedActivity().getStringExtra("EXTRA_INDEX"));

        pager.setCurrentItem(0);
        act.findViewById(R.id.menuButton).performClick();
        Intent menu = shadowOf(act).getNextStartedActivity();
        assertEquals(MenuImageActivity.class.getName(), menu.getComponent().getClassName());
        // EXTRA_TRACK carries the track id, which was set to the file name.
        assertEquals("cat.png", menu.getStringExtra("EXTRA_TRACK"));
    }

    @Test
    public void pagerIsBuiltAgainWhenTheScreenIsRecreated() {
        Track t = new Track();
        t.setArtworkUrl(cat.getAbsolutePath());
        ArrayList<Track> photos = new ArrayList<Track>();
        photos.add(t);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class).putParcelableArrayListExtra("EXTRA_PHOTOS", photos);
        // recreate() destroys and rebuilds the activity. No EXTRA_POSITION is given here, and the
        // pager must still hold the single photo afterwards.
        ImagePagerActivity act = Robolectric.buildActivity(ImagePagerActivity.class, i).setup().recreate().get();
        PageHarness.idle();
        assertEquals(1, ((ViewPager) act.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
