/*
 * Exercises MenuFileActivity, MenuVideoActivity, MenuMusicActivity and MenuImageActivity against
 * real rows in MediaProvider and MyProvider. Each test writes a file under "Media/" on external
 * storage with put and takes its _id from the files table with idOf. It then opens a menu with
 * start, passing that id plus favourite and playlist extras, and presses rows with click and ok.
 * Both helpers idle the main looper after pressing, so dialogs, provider writes and broadcasts
 * posted from click handlers are done before the test reads the provider with column or
 * favoritePlaylist, or inspects started intents and toasts. Static viewer switches on BaseActivity
 * are saved and restored in finally blocks, because they persist across tests.
 */
package com.telrilio.mymediapro.submenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.image.ImagePagerActivity;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_video.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The per-item menus, on media files put on external storage and indexed by the media library
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuActivitiesTest {
	/**
	 * The files table covers every media type, so one query finds PDFs, videos, songs and images
	 * alike.
	 */
	private static final Uri FILES = MediaStore.Files.getContentUri("external");
	private Application app;
	private ContentResolver cr;

	@Before
	public void setUp() {
		// The provider is registered again before each test, before the resolver is first used.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
	}

	/**
	 * Gives each file short, distinct content. The tests then expect idOf to find a row for the
	 * new path.
	 */
	private File put(String name) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), "Media/" + name);
		f.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(("data of " + name).getBytes());
		}
		return f;
	}

	/**
	 * Returns null when no row has this path. The delete test relies on that to show the row is
	 * gone.
	 */
	private String idOf(File f) {
		try (Cursor c = cr.query(FILES, new String[]{"_id"}, "_data = ?", new String[]{f.getAbsolutePath()}, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private String column(String id, String column) {
		try (Cursor c = cr.query(FILES, new String[]{column}, "_id = ?", new String[]{id}, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * setup() drives the activity through create, start and resume, so the menu has already read
	 * its item and chosen which rows are visible.
	 */
	private <T extends Activity> T start(Class<T> clz, String id, boolean isFavorite, String playlist) {
		Intent i = new Intent(app, clz).putExtra("EXTRA_TRACK", id).putExtra("EXTRA_IS_FAVORITE", isFavorite)
				.putExtra("EXTRA_PLAYLIST_NAME", playlist);
		return Robolectric.buildActivity(clz, i).setup().get();
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the positive button of the most recent dialog, then idles so its handler's posted
	 * work has finished.
	 */
	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a favourite row directly, for tests that start from an existing favourite.
	 */
	private void favorite(String id, String type, String playlist) {
		ContentValues v = new ContentValues();
		v.put("track_id", id);
		v.put("type", type);
		v.put("playlist_name", playlist);
		cr.insert(MyProvider.FAVORITE_URI, v);
	}

	private void playlist(String name) {
		ContentValues v = new ContentValues();
		v.put("playlist_name", name);
		cr.insert(MyProvider.PLAYLIST_URI, v);
	}

	/**
	 * Returns null when the id has no favourite row. An empty string would instead mean a
	 * favourite with no playlist.
	 */
	private String favoritePlaylist(String id) {
		try (Cursor c = cr.query(MyProvider.FAVORITE_URI, new String[]{"playlist_name"}, "track_id = ?", new String[]{id}, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void fileMenuShowsTheFileOpensAndSharesIt() throws Exception {
		File f = put("report.pdf");
		String id = idOf(f);
		// Registers an outside activity for VIEW and SEND on any type, so both intents have
		// somewhere to resolve. Without a target, the video test shows that opening is refused
		// with a toast.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addAction(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("*/*");
		ComponentName viewer = new ComponentName("other.app", "other.app.Viewer");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

		Activity a = Robolectric.buildActivity(MenuFileActivity.class, new Intent(app, MenuFileActivity.class)
				.putExtra("EXTRA_TRACK", id).putExtra("EXTRA_IS_FAVORITE", false).putExtra("EXTRA_PLAYLIST_NAME", "")
				.putExtra("EXTRA_TYPE", MediaType.FILES)).setup().get();
		// The title shown is the file name without its extension.
		assertEquals("report", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.mimeType)).getText().toString().contains("application/pdf"));
		assertEquals(View.GONE, a.findViewById(R.id.resolution).getVisibility());

		click(a, R.id.open);
		Intent view = shadowOf(a).getNextStartedActivity();
		// opeDocument's choice (the built-in PDF reader or another app), as the row's click.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The VIEW intent points at the file's own path.
		assertEquals(f.getAbsolutePath(), view.getData().getPath());

		click(a, R.id.share);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
	@Test
	public void addsAVideoToAPlaylist() throws Exception {
		String id = idOf(put("clip.mp4"));
		playlist("Trips");
		MenuVideoActivity a = start(MenuVideoActivity.class, id, false, "");
		assertEquals(View.GONE, a.findViewById(R.id.removeFavorite).getVisibility());
		click(a, R.id.addToFavorite);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 1 is the playlist created above, and item 0 is another entry.
		assertEquals("Trips", dialog.getItems()[1].toString());
		dialog.clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Trips", favoritePlaylist(id));
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_UPDATE_MAIN_FAVORITE".equals(i.getAction())));
	}

	@Test
	public void removesAFavoriteAfterConfirm() throws Exception {
		String id = idOf(put("clip.mp4"));
		favorite(id, "VIDEO", "Trips");
		MenuVideoActivity a = start(MenuVideoActivity.class, id, true, "Trips");
		assertEquals(View.GONE, a.findViewById(R.id.addToFavorite).getVisibility());
		click(a, R.id.removeFavorite);
		// The favourite must still be there while the confirm dialog is open.
		assertEquals("Trips", favoritePlaylist(id));
		ok();
		assertNull(favoritePlaylist(id));
		assertTrue(a.isFinishing());
	}

	@Test
	public void movesAFavoriteFoundFromAPlainListToAnotherPlaylist() throws Exception {
		String id = idOf(put("song.mp3"));
		playlist("A");
		playlist("B");
		favorite(id, "MUSIC", "A");
		// The menu is started as if from a plain list, with isFavorite false and no playlist. It
		// must still find the favourite row and offer Move instead of Add.
		MenuMusicActivity a = start(MenuMusicActivity.class, id, false, "");
		assertEquals(View.VISIBLE, a.findViewById(R.id.moveFavorite).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.addToFavorite).getVisibility());
		click(a, R.id.moveFavorite);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The playlist it is in is not offered.
		assertEquals(2, dialog.getItems().length);
		assertEquals("B", dialog.getItems()[1].toString());
		dialog.clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("B", favoritePlaylist(id));
	}

	@Test
	public void addingAFavoriteTwiceIsRefused() throws Exception {
		String id = idOf(put("clip.mp4"));
		// Both menus are opened before either adds, so the second one still offers Add for an item
		// the first one will already have added.
		MenuVideoActivity first = start(MenuVideoActivity.class, id, false, "");
		MenuVideoActivity second = start(MenuVideoActivity.class, id, false, "");
		click(first, R.id.addToFavorite);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(second, R.id.addToFavorite);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The second add is refused with a toast, and that menu stays open.
		assertEquals(app.getString(R.string.cannot_add_into_playlist), ShadowToast.getTextOfLatestToast());
		assertFalse(second.isFinishing());
	}

	/**
	 * Fills the rename dialog's title, file name and checkbox, then confirms. The dialog is
	 * returned in case a test wants to inspect it.
	 */
	private AlertDialog rename(Activity a, String title, String filename, boolean isRenameFile) {
		click(a, R.id.rename);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.titleEdit)).setText(title);
		((EditText) d.findViewById(R.id.fileNameEdit)).setText(filename);
		((CheckBox) d.findViewById(R.id.fileNameCheckbox)).setChecked(isRenameFile);
		ok();
		return d;
	}

	@Test
	public void renamesTheTitleOnly() throws Exception {
		File f = put("notes.txt");
		String id = idOf(f);
		Activity a = start(MenuFileActivity.class, id, false, "");
		// The file name "ignored" must have no effect while the checkbox is off.
		rename(a, "My notes", "ignored", false);
		assertEquals("My notes", column(id, "title"));
		assertTrue(f.exists());
		assertTrue(a.isFinishing());
	}

	@Test
	public void renamesTheFileWhenChecked() throws Exception {
		File f = put("notes.txt");
		String id = idOf(f);
		Activity a = start(MenuFileActivity.class, id, false, "");
		rename(a, "My notes", "my_notes", true);
		// The original ".txt" extension is kept after the new base name.
		File renamed = new File(f.getParentFile(), "my_notes.txt");
		assertFalse(f.exists());
		assertTrue(renamed.exists());
		// The provider row is updated to the new path as well as the new title.
		assertEquals(renamed.getAbsolutePath(), column(id, "_data"));
		assertEquals("My notes", column(id, "title"));
	}

	@Test
	public void renameRefusesAnEmptyTitle() throws Exception {
		String id = idOf(put("notes.txt"));
		Activity a = start(MenuFileActivity.class, id, false, "");
		// A title of only a space counts as empty, so the rename is refused and the title stays
		// "notes", taken from the file name.
		rename(a, " ", "x", false);
		assertEquals(app.getString(R.string.msg_cannot_edit_empty_filed), ShadowToast.getTextOfLatestToast());
		assertEquals("notes", column(id, "title"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void renamesASongWithItsArtistAndAlbum() throws Exception {
		String id = idOf(put("song.mp3"));
		MenuMusicActivity a = start(MenuMusicActivity.class, id, false, "");
		click(a, R.id.rename);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.titleArtistEdit)).setText("Queen");
		((EditText) d.findViewById(R.id.titleAlbumEdit)).setText("Opera");
		ok();
		assertEquals("Queen", column(id, "artist"));
		assertEquals("Opera", column(id, "album"));
		// Changing the artist and album leaves the title as "song", taken from the file name.
		assertEquals("song", column(id, "title"));
	}

	@Test
	public void deletesAfterConfirmAndTheListIsNotified() throws Exception {
		File f = put("photo.png");
		String id = idOf(f);
		favorite(id, "PHOTO", "");
		final boolean[] changed = {false};
		// The observer watches the images URI and its descendants. With a null handler, onChange
		// is called directly, so the flag is set by the time the delete returns.
		cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		MenuImageActivity a = start(MenuImageActivity.class, id, false, null);
		// The video-to-image row is hidden in the image menu.
		assertEquals(View.GONE, a.findViewById(R.id.videoToImage).getVisibility());
		click(a, R.id.delete);
		// Nothing is deleted before the confirm dialog is accepted.
		assertTrue(f.exists());
		ok();
		assertFalse(f.exists());
		assertNull(idOf(f));
		// Deleting also removes the item's favourite row.
		assertNull(favoritePlaylist(id));
		assertTrue(changed[0]);
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelledDeleteKeepsTheFile() throws Exception {
		File f = put("photo.png");
		MenuImageActivity a = start(MenuImageActivity.class, idOf(f), false, null);
		click(a, R.id.delete);
		// Presses the negative button, and idles so any work it posts has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(f.exists());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aVanishedItemClosesTheMenu() throws Exception {
		File f = put("photo.png");
		String id = idOf(f);
		// The provider row stays while the file is removed, so the menu finds an id whose file no
		// longer exists.
		f.delete();
		MenuImageActivity a = start(MenuImageActivity.class, id, false, null);
		assertTrue(a.isFinishing());
		assertEquals(app.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensTheSongsArtistAlbumAndGenrePages() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "Media/hit.mp3");
		// The tags are keyed by absolute path and registered before put writes and indexes the
		// file.
		ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Queen");
		ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Opera");
		ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
		String id = idOf(put("hit.mp3"));
		int[] views = {R.id.artist, R.id.album, R.id.genre};
		Constant.Pages[] pages = {Constant.Pages.MEDIA_ARTIST, Constant.Pages.MEDIA_ALBUM, Constant.Pages.MEDIA_GENRE};
		String[] names = {"Queen", "Opera", "Rock"};
		// Each page is expected to receive the provider's own artist, album or genre id together
		// with its name.
		String[] ids = {column(id, "artist_id"), column(id, "album_id"), column(id, "genre_id")};
		for (int i = 0; i < 3; i++) {
			// A fresh menu is built for each row, because clicking one row starts a page.
			MenuMusicActivity a = start(MenuMusicActivity.class, id, false, "");
			assertTrue(((TextView) a.findViewById(views[i])).getText().toString().contains(names[i]));
			click(a, views[i]);
			Intent page = shadowOf(a).getNextStartedActivity();
			assertEquals("com.telrilio.mymediapro.base.NewWindowActivity", page.getComponent().getClassName());
			assertEquals(pages[i], page.getSerializableExtra("EXTRA_PAGE"));
			Track track = page.getParcelableExtra("EXTRA_TRACK");
			assertEquals(ids[i], track.getId());
			assertEquals(names[i], track.getName());
		}
	}

	@Test
	public void aSongWithoutGenreHasNoGenreRow() throws Exception {
		// No genre tag is registered for this song, so both the genre row and its separator are
		// hidden while the artist row still shows.
		MenuMusicActivity a = start(MenuMusicActivity.class, idOf(put("song.mp3")), false, "");
		assertEquals(View.GONE, a.findViewById(R.id.genre).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.sepGenre).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.artist).getVisibility());
	}

	@Test
	public void takesPicturesFromTheVideo() throws Exception {
		File f = put("clip.mp4");
		MenuVideoActivity a = start(MenuVideoActivity.class, idOf(f), false, "");
		click(a, R.id.videoToImage);
		Intent grab = shadowOf(a).getNextStartedActivity();
		assertEquals("com.telrilio.mymediapro.base.TakePicturesGifActivity", grab.getComponent().getClassName());
		Track track = grab.getParcelableExtra("EXTRA_TRACK");
		assertEquals(f.getAbsolutePath(), track.getStreamUrl());
		// The grab screen starts at position 0.
		assertEquals(0, grab.getIntExtra("EXTRA_POSITION", -1));
		assertTrue(a.isFinishing());
	}
	@Test
	public void opensAVideoInTheBuiltInPlayerOrOutside() throws Exception {
		File f = put("clip.mp4");
		String id = idOf(f);
		// The static switch is saved so it can be restored afterwards, whichever branch fails.
		boolean builtIn = BaseActivity.isBUiltInVideoViewer;
		try {
			BaseActivity.isBUiltInVideoViewer = true;
			MenuVideoActivity a = start(MenuVideoActivity.class, id, false, "");
			click(a, R.id.open);
			Intent player = shadowOf(a).getNextStartedActivity();
			assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
			ArrayList<Track> videos = player.getParcelableArrayListExtra("EXTRA_VIDEOS");
			// The player receives a one-item list holding only this video.
			assertEquals(1, videos.size());
			assertEquals(f.getAbsolutePath(), videos.get(0).getStreamUrl());

			// With the built-in player off, opening falls to another app. None is registered in
			// this test, so nothing starts and a toast is shown.
			BaseActivity.isBUiltInVideoViewer = false;
			a = start(MenuVideoActivity.class, id, false, "");
			click(a, R.id.open);
			// No app plays it here: MyUtils.opeDocument says so.
			assertNull(shadowOf(a).getNextStartedActivity());
			assertEquals(app.getString(R.string.msg_no_app_to_launch_file), ShadowToast.getTextOfLatestToast());
		} finally {
			BaseActivity.isBUiltInVideoViewer = builtIn;
		}
	}

	@Test
	public void imageMenuOpensThePagerAndSharesAnImage() throws Exception {
		File f = com.telrilio.mymediapro.PageHarness.put("Media/pic.png", 4, 4);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		ComponentName target = new ComponentName("other.app", "other.app.Share");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
		boolean builtIn = BaseActivity.isBUiltInImageViewer;
		try {
			BaseActivity.isBUiltInImageViewer = true;
			MenuImageActivity a = start(MenuImageActivity.class, idOf(f), false, "");
			click(a, R.id.open);
			Intent pager = shadowOf(a).getNextStartedActivity();
			assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
			ArrayList<Track> photos = pager.getParcelableArrayListExtra("EXTRA_PHOTOS");
			assertEquals(f.getAbsolutePath(), photos.get(0).getArtworkUrl());
			// Opening the pager leaves the menu open, while sharing closes it.
			assertFalse(a.isFinishing());

			click(a, R.id.share);
			Intent send = shadowOf(a).getNextStartedActivity();
			assertEquals("image/*", send.getType());
			assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertTrue(a.isFinishing());
		} finally {
			BaseActivity.isBUiltInImageViewer = builtIn;
		}
	}

	@Test
	public void opensASongInThePlayer() throws Exception {
		File f = put("song.mp3");
		MenuMusicActivity a = start(MenuMusicActivity.class, idOf(f), false, "");
		click(a, R.id.open);
		// Opening a song starts the player service with the play action and puts the song first in
		// the engine's playlist.
		assertEquals("com.telrilio.mymediapro.player.play", shadowOf(app).getNextStartedService().getAction());
		assertEquals(f.getAbsolutePath(), MyApp.getInstance().getPlayerEngine().getPlaylist().getTrack(0).getStreamUrl());
		assertTrue(a.isFinishing());
	}
}
