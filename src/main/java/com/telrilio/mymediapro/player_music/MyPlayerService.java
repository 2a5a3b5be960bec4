/*
 * Runs music playback as an Android started service around the engine held by MyApp, and keeps an
 * ongoing notification and home-screen widgets in step with it. onCreate attaches a listener that
 * forwards engine events to whichever listener MyApp holds at that moment, redraws the
 * notification on track changes, and starts a ten-second refresh loop. Notification buttons send
 * action intents back to onStartCommand, which drives the engine and, for every action except
 * stop, puts the service in the foreground with a freshly built notification. updateWidget is the
 * shared refresh path: it builds the notification from the playlist's selected track, posts it and
 * broadcasts widget updates. The static sInstance lets other code reach the running service
 * between onCreate and onDestroy.
 */
package com.telrilio.mymediapro.player_music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.layout.TracksListActivity;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.util.MyUtils;
import com.telrilio.mymediapro.views.PlayerWidget;
import com.telrilio.mymediapro.views.PlayerWidgetNew;

import java.util.concurrent.TimeUnit;

public class MyPlayerService extends Service {
	/**
	 * One id is used for posting, cancelling and foregrounding, so each update replaces the same
	 * single notification instead of adding another.
	 */
	public static final int PLAYING_NOTIFY_ID = 9123;
	private static final String TAG = "PlayerService";
	/**
	 * Set at the end of onCreate and cleared first in onDestroy, so it is null whenever no service
	 * instance is alive.
	 */
	public static MyPlayerService sInstance;
	private Handler mHandler;
	private NotificationManager mNotificationManager = null;
	/**
	 * Reposts itself, so once onCreate posts it, it refreshes the notification and widgets every
	 * 10 seconds until onDestroy removes it. Passing false only skips updateWidget's own row
	 * broadcast; updateBigWidget still sends one.
	 */
	private Runnable updateWidgetRunnable = new Runnable() {
		public void run() {
			updateWidget(false);
			Log.i("updateWidget()", "updateWidget()");
			mHandler.postDelayed(this, TimeUnit.SECONDS.toMillis(10));
		}
	};
	private MyApp mApp;
	private MyPlayerEngine mPlayerEngine;
	private MyImageUtil mMyImageUtil;
	/**
	 * Installed on the engine in onCreate. Each event goes to the listener the app holds at that
	 * moment, when one exists, plus the service's own bookkeeping.
	 */
	private MyPlayerEngineListener mLocalEngineListener = new MyPlayerEngineListener() {

		@Override
		public void onTrackBuffering(int percent) {
			if (mApp.getPlayerEngineListener() != null) {
				mApp.getPlayerEngineListener().onTrackBuffering(percent);
			}
		}

		@Override
		public void onTrackChanged(Track track) {
			// The id is stored before forwarding so the app's listener already sees the new
			// current track, and updateWidget(true) then redraws the notification, widgets and
			// playing row for it.
			mApp.setmCurrentTrackId(track.getId());
			if (mApp.getPlayerEngineListener() != null) {
				mApp.getPlayerEngineListener().onTrackChanged(track);
			}
			updateWidget(true);
		}

		@Override
		public void onTrackProgress(int seconds) {
			if (mApp.getPlayerEngineListener() != null) {
				mApp.getPlayerEngineListener().onTrackProgress(seconds);
			}
		}

		@Override
		public void onTrackStop() {
			// Only a stop removes the notification here; a pause leaves it in place.
			mNotificationManager.cancel(PLAYING_NOTIFY_ID);
			if (mApp.getPlayerEngineListener() != null) {
				mApp.getPlayerEngineListener().onTrackStop();
			}
		}

		@Override
		public boolean onTrackStart() {
			// With no app listener the answer is true; otherwise the decision belongs to the app
			// listener.
			if (mApp.getPlayerEngineListener() == null) {
				return true;
			}
			return mApp.getPlayerEngineListener().onTrackStart();
		}

		@Override
		public void onTrackPause() {
			if (mApp.getPlayerEngineListener() != null) {
				mApp.getPlayerEngineListener().onTrackPause();
			}
		}

		@Override
		public void onTrackStreamError() {
			if (mApp.getPlayerEngineListener() != null) {
				mApp.getPlayerEngineListener().onTrackStreamError();
			}
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is driven only through start
		// intents.
		return null;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "Player Service onCreate");
		// Created on the thread that runs onCreate, which for a service is the main thread, so the
		// refresh runnable also runs there.
		mHandler = new Handler();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mApp = MyApp.getInstance();
		mPlayerEngine = mApp.getPlayerEngine();
		// From here on the engine reports to mLocalEngineListener; onDestroy detaches it again.
		mPlayerEngine.setListener(mLocalEngineListener);
		mMyImageUtil = mApp.getMyImageUtil();
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mHandler.postDelayed(updateWidgetRunnable,
				TimeUnit.SECONDS.toMillis(10));
		sInstance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if ((intent != null)) {
			String action = intent.getAction();
			if (action != null) {
				Log.i(TAG, "Player Service onStart - " + action);
				// Stop pauses rather than stops the engine, removes the notification, refreshes
				// the widgets and ends only this start request by its id, so a newer start request
				// keeps the service alive. It skips the startForeground call below.
				if (action.equals("com.telrilio.mymediapro.player.stop")) {
					mPlayerEngine.pauseTrack();
					mNotificationManager.cancel(PLAYING_NOTIFY_ID);
					updateBigWidget();
					stopSelfResult(startId);
				} else {
					if (action.equals("com.telrilio.mymediapro.player.toggle_play")) {
						Log.i(TAG, "PLAYER ACTION_TOGGLE_PLAYBACK");

						if (mPlayerEngine.isPlaying()) {
							mPlayerEngine.pauseTrack();
						} else {
							mPlayerEngine.playTrack();
						}
					} else if (action
							.equals("com.telrilio.mymediapro.player.play")) {
						Log.i(TAG, "ACTION_PLAY");
						mPlayerEngine.playTrack();
					} else if (action
							.equals("com.telrilio.mymediapro.player.pause")) {
						Log.i(TAG, "ACTION_PAUSE");
						mPlayerEngine.pauseTrack();
					} else if (action
							.equals("com.telrilio.mymediapro.player.next")) {
						Log.i(TAG, "ACTION_NEXT");
						mPlayerEngine.nextTrack(false);
					} else if (action
							.equals("com.telrilio.mymediapro.player.prev")) {
						Log.i(TAG, "ACTION_PREV");
						mPlayerEngine.prevTrack(false);
					} else if (action
							.equals("com.telrilio.mymediapro.player.skip_to")) {
						Log.i(TAG, "ACTION_SKIP_TO");
						// A missing extra selects position 0.
						int position = intent.getIntExtra("EXTRA_INDEX", 0);
						getPlayerEngine().skipToTrack(position);

					} else if (action
							.equals("com.telrilio.mymediapro.player.shuffle")) {
						Log.i(TAG, "ACTION_SHUFFLE");
						// Toggling shuffle keeps the repeat half of the mode: for example, REPEAT
						// becomes SHUFFLE_AND_REPEAT. Turning shuffle on also reorders the tracks
						// and restarts from the first one, while turning it off only changes the
						// mode.
						switch (getPlayerEngine().getPlaybackMode()) {
						case NORMAL:
							getPlayerEngine().setPlaybackMode(
									MyPlaylist.PlaylistPlaybackMode.SHUFFLE);
							shufflePlaylist(true);
							break;
						case REPEAT:
							// repeat stays on
							getPlayerEngine().setPlaybackMode(
									MyPlaylist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT);
							shufflePlaylist(true);
							break;
						case SHUFFLE:
							getPlayerEngine().setPlaybackMode(
									MyPlaylist.PlaylistPlaybackMode.NORMAL);
							break;
						case SHUFFLE_AND_REPEAT:
							// repeat stays on
							getPlayerEngine().setPlaybackMode(
									MyPlaylist.PlaylistPlaybackMode.REPEAT);
							break;
						}
						// Broadcast so any player bar listening for this action can redraw its
						// mode buttons.
						sendBroadcast(new Intent("ACTION_UPDATE_PLAYER_BAR"));
					} else if (action
							.equals("com.telrilio.mymediapro.player.repeat")) {
						Log.i(TAG, "ACTION_REPEAT");
						// Toggling repeat sets both the playlist's repeat flag, which keeps
						// non-manual selectNext and selectPrev on the current track, and the
						// engine mode, leaving the shuffle half unchanged.
						switch (getPlayerEngine().getPlaybackMode()) {
						case NORMAL:
							// shuffle stays off
							setRepeat(true);
							getPlayerEngine().setPlaybackMode(
									MyPlaylist.PlaylistPlaybackMode.REPEAT);
							break;
						case REPEAT:
							// shuffle stays off
							setRepeat(false);
							getPlayerEngine().setPlaybackMode(
									MyPlaylist.PlaylistPlaybackMode.NORMAL);
							break;
						case SHUFFLE:
							// shuffle stays on
							setRepeat(true);
							getPlayerEngine().setPlaybackMode(
									MyPlaylist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT);
							break;
						case SHUFFLE_AND_REPEAT:
							// shuffle stays on
							setRepeat(false);
							getPlayerEngine().setPlaybackMode(
									MyPlaylist.PlaylistPlaybackMode.SHUFFLE);
							break;
						}

						sendBroadcast(new Intent("ACTION_UPDATE_PLAYER_BAR"));
					}

					// Every action except stop, including unknown ones, ends here. With no
					// selected track, an icons-only notification is used for the foreground call.
					this.startForeground(PLAYING_NOTIFY_ID, this.updateWidget(true));
				}
			}
		}
		// START_NOT_STICKY: if the system kills the process, the service is not recreated until a
		// new intent arrives.
		return START_NOT_STICKY;
	}

	private void shufflePlaylist(boolean active) {
		MyPlaylist pl = getPlayerEngine().getPlaylist();
		// Shuffling reorders the track list in place, and skipping to 0 then plays the new first
		// track.
		if (active && pl != null) {
			pl.shuffle();
			this.getPlayerEngine().skipToTrack(0);
		}
	}

	private void setRepeat(boolean active) {
		// Without a playlist only the engine's mode changes.
		if (this.getPlayerEngine().getPlaylist() != null)
			this.getPlayerEngine().getPlaylist().setRepeat(active);
	}

	@Override
	public void onDestroy() {
		// Cleared first so that hasInstance() and get() stop reporting this service while it shuts
		// down.
		sInstance = null;
		Log.i(TAG, "Player Service onDestroy");
		// Removing the runnable ends the 10-second loop; without this the handler would keep
		// calling into a destroyed service.
		mHandler.removeCallbacks(updateWidgetRunnable);
		mPlayerEngine.stopTrack();
		// Detaching stops further engine events from reaching this service's listener.
		mPlayerEngine.setListener(null);
		// After this, getPlayerEngine() returns null, and updateWidget answers with the icons-only
		// notification.
		mPlayerEngine = null;
		super.onDestroy();
	}

	public MyPlayerEngine getPlayerEngine() {
		return mPlayerEngine;
	}

	/**
	 * The context argument is not used; the result is null when no service is running.
	 */
	public static MyPlayerService get(Context context) {
		return sInstance;
	}

	public static boolean hasInstance() {
		return sInstance != null;
	}

	/**
	 * Icons are always set, but the title, time, cover art, click handlers and state icons are set
	 * only for a non-null track, so a null track yields icons with no working buttons. A non-null
	 * track needs a live engine, because the state icons read it; updateWidget passes a track only
	 * when the engine exists.
	 */
	public Notification createNotification(Track track) {
		RemoteViews rv = new RemoteViews(getPackageName(),
				R.layout.notify_player);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setPriority(NotificationCompat.PRIORITY_HIGH).setContent(rv);
		rv.setImageViewResource(R.id.play, MyTheme.play);
		rv.setImageViewResource(R.id.next, MyTheme.next);
		rv.setImageViewResource(R.id.prev, MyTheme.prev);
		rv.setImageViewResource(R.id.playlist, MyTheme.playlist);
		rv.setImageViewResource(R.id.stop, MyTheme.stop);
		rv.setImageViewResource(R.id.shuffle, MyTheme.shuffle);
		rv.setImageViewResource(R.id.repeat, MyTheme.repeat);

		if (track != null) {
			rv.setTextViewText(R.id.title, track.getArtistName() + " - "
					+ track.getName());
			rv.setTextViewText(R.id.time,
					MyUtils.secondsToString(track.getDuration()));

			rv.setImageViewBitmap(R.id.image,
					mMyImageUtil.getThumbAudio(track.getArtistName(),
							track.getAlbumId()));

			/** Click events */

			Intent intent = new Intent(this, MyPlayerService.class);
			intent.setAction("com.telrilio.mymediapro.player.shuffle");
			PendingIntent pendingIntent = PendingIntent.getService(this, 0,
					intent, 0);
			rv.setOnClickPendingIntent(R.id.shuffle, pendingIntent);

			intent = new Intent(this, MyPlayerService.class);
			intent.setAction("com.telrilio.mymediapro.player.repeat");
			pendingIntent = PendingIntent.getService(this, 0, intent, 0);
			rv.setOnClickPendingIntent(R.id.repeat, pendingIntent);

			intent = new Intent(this, MyPlayerService.class);
			intent.setAction("com.telrilio.mymediapro.player.stop");
			pendingIntent = PendingIntent.getService(this, 0, intent, 0);
			rv.setOnClickPendingIntent(R.id.stop, pendingIntent);

			intent = new Intent(this, MyPlayerService.class);
			intent.setAction("com.telrilio.mymediapro.player.prev");
			pendingIntent = PendingIntent.getService(this, 0, intent, 0);
			rv.setOnClickPendingIntent(R.id.prev, pendingIntent);

			intent = new Intent(this, MyPlayerService.class);
			intent.setAction("com.telrilio.mymediapro.player.next");
			pendingIntent = PendingIntent.getService(this, 0, intent, 0);
			rv.setOnClickPendingIntent(R.id.next, pendingIntent);

			intent.setAction("com.telrilio.mymediapro.player.toggle_play");
			pendingIntent = PendingIntent.getService(this, 0, intent, 0);
			rv.setOnClickPendingIntent(R.id.play, pendingIntent);

			intent = new Intent(this, TracksListActivity.class);
			pendingIntent = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_IMMUTABLE);
			rv.setOnClickPendingIntent(R.id.playlist, pendingIntent);

			intent = new Intent(this, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
			rv.setOnClickPendingIntent(R.id.image, pendingIntent);
			// The play button shows the pause icon while playing, so one button serves as the
			// toggle.
			if (this.getPlayerEngine().isPlaying()) {
				rv.setImageViewResource(R.id.play, MyTheme.pause);
			} else {
				rv.setImageViewResource(R.id.play, MyTheme.play);

			}

			// Active icons mark the enabled halves of the mode: SHUFFLE_AND_REPEAT lights both
			// buttons, while REPEAT lights only the repeat one.
			switch (this.getPlayerEngine().getPlaybackMode()) {
			case NORMAL:
				rv.setImageViewResource(R.id.shuffle, MyTheme.shuffle);
				rv.setImageViewResource(R.id.repeat, MyTheme.repeat);
				break;
			case REPEAT:
				rv.setImageViewResource(R.id.shuffle, MyTheme.shuffle);
				rv.setImageViewResource(R.id.repeat, MyTheme.repeatAciveWhite);
				break;
			case SHUFFLE:
				rv.setImageViewResource(R.id.shuffle,
						MyTheme.shuffleAciveWhite);
				rv.setImageViewResource(R.id.repeat, MyTheme.repeat);
				break;
			case SHUFFLE_AND_REPEAT:
				rv.setImageViewResource(R.id.shuffle,
						MyTheme.shuffleAciveWhite);
				rv.setImageViewResource(R.id.repeat, MyTheme.repeatAciveWhite);
				break;
			}
		}

		return builder.build();
	}

	/**
	 * Asks both widget providers to redraw through a standard APPWIDGET_UPDATE broadcast carrying
	 * the id array {0}, then broadcasts ACTION_UPDATE_PLAYING_ROW.
	 */
	private void updateBigWidget() {
		Intent intent = new Intent(this, PlayerWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		Intent intentNew = new Intent(this, PlayerWidgetNew.class);
		intentNew.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = { 0 };
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		intentNew.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
		sendBroadcast(intentNew);
		sendBroadcast(new Intent("ACTION_UPDATE_PLAYING_ROW"));
	}

	/**
	 * Always returns a notification, which onStartCommand needs for startForeground. Only when the
	 * engine, playlist and selected track all exist is the notification posted and are the widgets
	 * updated; otherwise an icons-only notification is returned without being posted.
	 */
	private Notification updateWidget(boolean updateRow) {
		MyPlayerEngine pe = getPlayerEngine();
		Notification notification = null;
		if (pe != null) {
			MyPlaylist pl = pe.getPlaylist();
			if (pl != null) {
				Track song = pl.getSelectedTrack();
				if (song != null) {
					notification = createNotification(song);
					if (mNotificationManager != null && notification != null) {
						mNotificationManager.notify(PLAYING_NOTIFY_ID,
								notification);
					}
					updateBigWidget();
					if (updateRow) {
						sendBroadcast(new Intent("ACTION_UPDATE_PLAYING_ROW"));
					}
				} else {
					notification = createNotification(null);
				}
			} else {
				notification = createNotification(null);
			}
		} else {
			notification = createNotification(null);
		}
		return notification;

	}
}
