/*
 * Shows the app's settings screen and starts capture tools from its menu. SettingsActivity places
 * a SettingsFragment in its content area. The fragment loads preferences from an XML resource and
 * attaches listeners to most of them. A listener either passes the new value to MySettings, copies
 * it into a static field on BaseActivity, or opens a dialog that writes a global preference or
 * starts a background rescan. Listeners whose change should take effect on a fresh start set the
 * activity's isRestartApp flag, and onDestroy restarts the application through MyUtils when that
 * flag is set. Menu items launch camera, video and sound recorder intents, and video and audio
 * results come back through onActivityResult, where a new recording can be retitled in MediaStore.
 */
package com.telrilio.mymediapro.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.service.SetupService;
import com.telrilio.mymediapro.util.MyUtils;
import com.telrilio.mymediapro.views.MyEditText;

import java.io.File;
import java.util.Locale;

/**
 * Holds the preference fragment and the capture menu. The fragment reaches back into this class
 * through getActivity() to set isRestartApp, so the fragment must only be attached to a
 * SettingsActivity, or those casts throw ClassCastException.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * The three request codes passed to startActivityForResult are matched again in
	 * onActivityResult. They must stay distinct, or a result would take the wrong branch.
	 */
	private static final int REQUEST_VIDEO_CAPTURE = 130;
	private static final int REQUEST_CHOOSE_AUDIO_RECORDING = 120;
	private static final int TAKE_PICTURE = 110;
	private Uri imageUri;
	/**
	 * The fragment's listeners set this when a change needs the app restarted, and onDestroy reads
	 * it once. It is an instance field, so each new SettingsActivity starts with it false, and
	 * nothing in this class clears it after it is set.
	 */
	private boolean isRestartApp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action bar is configured before super.onCreate. Any exception thrown while enabling
		// up navigation or the title is ignored, and the screen then opens without those options.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			try {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
			} catch (Exception e) {
			}
		}
		super.onCreate(savedInstanceState);
		// Puts a new SettingsFragment into the window's content view. Because replace is used
		// rather than add, any fragment already in that container is swapped out instead of
		// stacked.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so every item handled here reports the event as consumed. Only ids not
		// listed fall through to the framework's own result.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow enabled in onCreate just closes this screen, which leads to onDestroy
			// and possibly the application restart.
			finish();
			break;
		case R.id.myApp:
			Intent intent = new Intent(SettingsActivity.this,
					ChooseAppActivity.class);
			startActivity(intent);
			break;

		case R.id.recorder:
			takeAudio();
			break;

		case R.id.videoCapture:
			takeVideo();
			break;

		case R.id.imageCapture:
			takePhoto();
			break;
		case R.id.cameraCapture:
			takeCamera();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Opens a still-image camera app with a plain startActivity, so no result comes back and no
	 * toast follows, unlike takePhoto.
	 */
	public void takeCamera() {
		Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
		// The launchability check runs first, so a device without a matching app gets a short
		// toast instead of the ActivityNotFoundException that startActivity would throw.
		if (MyUtils.isCanLaunchIntent(this, intent)) {
			startActivity(intent);
		} else {
			Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the image capture action under TAKE_PICTURE, so onActivityResult can show the
	 * photo-created toast when the camera returns RESULT_OK.
	 */
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (MyUtils.isCanLaunchIntent(this, intent)) {
			startActivityForResult(intent, TAKE_PICTURE);
		} else {
			Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks a sound recorder app for a recording. A successful result carries the new item's Uri,
	 * which onActivityResult passes to renameNewFile.
	 */
	public void takeAudio() {
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		if (MyUtils.isCanLaunchIntent(this, intent)) {
			startActivityForResult(intent, REQUEST_CHOOSE_AUDIO_RECORDING);
		} else {
			Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks the intent twice: first with resolveActivity against the package manager, then with
	 * MyUtils.isCanLaunchIntent. Failing either check shows the same toast, and only passing both
	 * starts capture under REQUEST_VIDEO_CAPTURE.
	 */
	private void takeVideo() {
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
			if (MyUtils.isCanLaunchIntent(this, takeVideoIntent)) {
				startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
			} else {
				Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled or failed captures return a code other than RESULT_OK and are ignored without
		// feedback. Unknown request codes fall into the empty default branch.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKE_PICTURE:
				Toast.makeText(this, R.string.photo_created,
						Toast.LENGTH_SHORT).show();
				break;

			case REQUEST_VIDEO_CAPTURE:
				Toast.makeText(this, R.string.video_created,
						Toast.LENGTH_SHORT).show();

				// Rescan media so the new video shows up
				Intent in = new Intent(this, SetupService.class);
				startService(in);
				break;

			case REQUEST_CHOOSE_AUDIO_RECORDING:
				// Relies on the recorder returning the saved recording's Uri in data.
				// renameNewFile only shows its dialog and does not wait for it, so the
				// audio-created toast is posted right away.
				renameNewFile(data.getData(), true);

				Toast.makeText(this, R.string.audio_created,
						Toast.LENGTH_SHORT).show();
				break;
			default:

			}
		}
	}

	/**
	 * Lets the user retitle a MediaStore item that was just created. It reads the item's current
	 * TITLE to prefill the field, then shows a dialog whose buttons update the same Uri through
	 * the content resolver. A null cursor means no dialog appears at all, and a cursor with no
	 * rows leaves the field empty. The only caller in this class passes isAudio as true.
	 */
	private void renameNewFile(Uri savedUri, boolean isAudio) {
		String titleColumn = MediaStore.MediaColumns.TITLE;
		Cursor cursor = getContentResolver().query(savedUri, null, null, null,
				null);
		String title = "";
		if (cursor != null) {
			// Only the first row is read. A Uri naming a single item yields at most one row.
			if (cursor.moveToFirst()) {
				title = cursor.getString(cursor.getColumnIndex(titleColumn));
			}
			// The cursor is closed before the dialog is built, because only the title string is
			// needed afterwards.
			cursor.close();
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_name,
					null);
			final MyEditText name = (MyEditText) view.findViewById(R.id.name);
			name.setText(title);
			final Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_name);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String titleNew = name.getText().toString();
							// An emptied field becomes the localized unknown string, so OK never
							// writes an empty title.
							if (TextUtils.isEmpty(titleNew)) {
								titleNew = getString(R.string.unknown);
							}
							// The 2 is only an initial capacity. The audio branch puts three
							// values and the map grows to hold them.
							final ContentValues cv = new ContentValues(2);
							// Audio gets fixed artist and album values alongside the title, so
							// recordings made here share those tags. Other media gets only the
							// fixed artist and the title.
							if (isAudio) {
								cv.put(MediaStore.MediaColumns.TITLE,
										titleNew);
								cv.put(MediaStore.Audio.Media.ARTIST, "My");
								cv.put(MediaStore.Audio.Media.ALBUM, "Recorder");
							} else {
								cv.put(MediaStore.Video.Media.ARTIST, "My");
								cv.put(MediaStore.MediaColumns.TITLE,
										titleNew);
							}
							// Updates the very Uri passed in with no selection, so only that one
							// item changes.
							getContentResolver().update(savedUri, cv, null,
									null);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String titleNew = name.getText().toString();
							if (TextUtils.isEmpty(titleNew)) {
								getString(R.string.unknown);
							}
							// For audio, Cancel still writes the fixed album value, so the
							// recording carries the same album tag as after OK but keeps its
							// original title.
							final ContentValues cv = new ContentValues(1);
							if (isAudio) {
								cv.put(MediaStore.Audio.Media.ALBUM, "Recorder");
								getContentResolver().update(savedUri, cv, null,
										null);
							}
							dialog.dismiss();
						}
					});
			final AlertDialog ad = builder.create();
			// The layout is attached to the created dialog before show, so the prefilled field is
			// part of the dialog when it first appears.
			ad.setView(view);
			ad.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		// Returning true makes the menu with the app and capture items visible.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, so the restart happens only as this screen is torn down. The
		// listeners that set the flag are those for portrait mode, the six layout lists, playbar
		// visibility, and the confirm buttons of the four rescans.
		if (isRestartApp) {
			MyUtils.restartApplication(this);
		}
	}

	/**
	 * Static, so the framework can recreate it; its listeners set isRestartApp on, and use as a
	 * Context, the activity it is attached to.
	 */
	public static class SettingsFragment extends PreferenceFragment {
		protected static final String TAG = "MySettings";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// All wiring happens here once per fragment creation. Every key passed to
			// findPreference must exist in R.xml.settings, because each result is used without a
			// null check.
			super.onCreate(savedInstanceState);
			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.settings);

			// Create Sleep Mode
			final CheckBoxPreference sleep_mode = (CheckBoxPreference) findPreference("sleep_mode_off");
			// Passes the new state to MySettings with the activity as context. Returning true lets
			// the checkbox store its own value as well.
			sleep_mode
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							MySettings.instance.setSleepMode(getActivity(),
									(Boolean) newValue);
							return true;
						}
					});

			// Create Portrait mode
			final CheckBoxPreference portrait_mode = (CheckBoxPreference) findPreference("portrait_mode_off");
			portrait_mode
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							// A restart is requested only when the choice differs from
							// MySettings.isPortraitMode. For example, if the current value is
							// false and the new one is true, the flag is set. Nothing here clears
							// it again if the box is switched back before leaving.
							boolean result = (Boolean) newValue;
							if (MySettings.isPortraitMode != result)
								((SettingsActivity) getActivity()).isRestartApp = true;
							MySettings.instance.setPortraitMode(getActivity(),
									result);
							return true;
						}
					});

			// Create Stop Music when open video
			final CheckBoxPreference stop_play_music_when_open_video = (CheckBoxPreference) findPreference("stop_play_music_when_open_video");
			// Forwards the new state to MySettings, in the same way as sleep mode, and requests no
			// restart.
			stop_play_music_when_open_video
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							MySettings.instance.setStopPlayingMusicWhenOpenVideoMode(
									getActivity(), (Boolean) newValue);
							return true;
						}
					});

			// Create Artist/Album layout
			final String[] entries_layout = getResources().getStringArray(
					R.array.entries_layout);
			final ListPreference layout_artists_albums = (ListPreference) findPreference("layout_artists_albums");
			// Shows the current choice when the screen opens: a stored value of "2" parses to 2
			// and selects entries_layout[2]. getValue must return a numeric string within the
			// array's range, or Integer.valueOf or the array index throws.
			layout_artists_albums.setSummary(entries_layout[Integer
					.valueOf(layout_artists_albums.getValue())]);
			layout_artists_albums
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							// newValue is the chosen entry value as a string. It is parsed the
							// same way, stored through MySettings, and the summary is updated by
							// hand to match.
							Integer val = Integer.valueOf(newValue.toString());
							MySettings.instance.setCurrentLayoutArtistAlbum(
									getActivity(), val);
							// This list, like the other five below, requests a restart without
							// comparing values, unlike portrait mode.
							layout_artists_albums
									.setSummary(entries_layout[val]);
							((SettingsActivity) getActivity()).isRestartApp = true;
							return true;
						}
					});

			// Create Music layout
			final ListPreference layout_music = (ListPreference) findPreference("layout_music");
			// Same pattern as the artist/album list, with the index stored through
			// setCurrentLayoutMusic.
			layout_music.setSummary(entries_layout[Integer.valueOf(layout_music
					.getValue())]);
			layout_music.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					Integer val = Integer.valueOf(newValue.toString());
					MySettings.instance
							.setCurrentLayoutMusic(getActivity(), val);
					layout_music.setSummary(entries_layout[val]);
					((SettingsActivity) getActivity()).isRestartApp = true;
					return true;
				}
			});
			// Create Video layout
			final ListPreference layout_video = (ListPreference) findPreference("layout_video");
			// Same pattern again for the video layout, stored through setCurrentLayoutVideo, with
			// the summary read from the shared array.
			layout_video.setSummary(entries_layout[Integer.valueOf(layout_video
					.getValue())]);
			layout_video.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					Integer val = Integer.valueOf(newValue.toString());
					MySettings.instance
							.setCurrentLayoutVideo(getActivity(), val);
					layout_video.setSummary(entries_layout[val]);
					((SettingsActivity) getActivity()).isRestartApp = true;
					return true;
				}
			});
			// Create Image layout
			final ListPreference layout_image = (ListPreference) findPreference("layout_image");
			// The image layout follows the same parse, store, summary and restart steps, using
			// setCurrentLayoutImage.
			layout_image.setSummary(entries_layout[Integer.valueOf(layout_image
					.getValue())]);
			layout_image.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					Integer val = Integer.valueOf(newValue.toString());
					MySettings.instance
							.setCurrentLayoutImage(getActivity(), val);
					layout_image.setSummary(entries_layout[val]);
					((SettingsActivity) getActivity()).isRestartApp = true;
					return true;
				}
			});
			// Create Files layout
			final ListPreference layout_files = (ListPreference) findPreference("layout_files");
			// The files layout uses the same steps, with setCurrentLayoutFiles.
			layout_files.setSummary(entries_layout[Integer.valueOf(layout_files
					.getValue())]);
			layout_files.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					Integer val = Integer.valueOf(newValue.toString());
					MySettings.instance
							.setCurrentLayoutFiles(getActivity(), val);
					layout_files.setSummary(entries_layout[val]);
					((SettingsActivity) getActivity()).isRestartApp = true;
					return true;
				}
			});
			// Create Folders layout
			final ListPreference layout_folders = (ListPreference) findPreference("layout_folders");
			// The folders layout is the last of the six lists and is stored through
			// setCurrentLayoutFolders.
			layout_folders.setSummary(entries_layout[Integer
					.valueOf(layout_folders.getValue())]);
			layout_folders
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							Integer val = Integer.valueOf(newValue.toString());
							MySettings.instance.setCurrentLayoutFolders(
									getActivity(), val);
							layout_folders.setSummary(entries_layout[val]);
							((SettingsActivity) getActivity()).isRestartApp = true;
							return true;
						}
					});

			// Create Share App
			Preference share_app = findPreference("share_app");
			// Builds a plain-text send intent whose text is a store page address ending in this
			// app's package name, so the address always follows the package the build carries.
			// createChooser makes the system show the app picker on every use.
			share_app
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(final Preference preference) {
							final Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							// With this flag, the share target's activities are cleared from the
							// task if the task is later reset from the launcher.
							share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							share.putExtra(Intent.EXTRA_SUBJECT,
									getString(R.string.settings_share_app_summary)); // Share
																						// subject
							share.putExtra(
									Intent.EXTRA_TEXT,
									"https://market.android.com/details?id="
											+ getActivity().getApplicationContext()
													.getPackageName()); // Share
																		// link
							startActivity(Intent.createChooser(share,
									getString(R.string.settings_share_app)));
							// Returning false reports the click as not consumed, so any default
							// click behaviour of the preference still runs.
							return false;
						}
					});

			// Create All App
			final Preference all_app = findPreference("all_app");
			// Opens MyAppActivity from the current activity without waiting for a result.
			all_app.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getActivity(),
							MyAppActivity.class));
					return false;
				}
			});

			// Create MainBookSection
			final CheckBoxPreference main_book_reader_section = (CheckBoxPreference) findPreference("main_book_reader_section");
			// Copies the new state straight into the static BaseActivity field, and returning true
			// also lets the checkbox save it. The reader, viewer, video, image, jpeg, browser and
			// search checkboxes below work the same way, each with its own field.
			main_book_reader_section
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isOpenBookBuildInReaderSection = (Boolean) newValue;
							return true;
						}
					});

			// Same as above for the HTML reader flag.
			final CheckBoxPreference open_html_reader = (CheckBoxPreference) findPreference("open_html_reader");
			open_html_reader
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isOpenHtmlBuildInReaderSection = (Boolean) newValue;
							return true;
						}
					});

			// Same as above for the PDF reader flag.
			final CheckBoxPreference open_pdf_reader = (CheckBoxPreference) findPreference("open_pdf_reader");
			open_pdf_reader
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isOpenPdfBuildInReaderSection = (Boolean) newValue;
							return true;
						}
					});

			// Same as above for the document reader flag.
			final CheckBoxPreference open_doc_reader = (CheckBoxPreference) findPreference("open_doc_reader");
			open_doc_reader
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isOpenDocBuildInReaderSection = (Boolean) newValue;
							return true;
						}
					});

			// Create MainImageViewer
			final CheckBoxPreference main_image_viewer = (CheckBoxPreference) findPreference("main_image_viewer");
			main_image_viewer
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isBUiltInImageViewer = (Boolean) newValue;
							return true;
						}
					});
			// Create MainVideoViewer
			final CheckBoxPreference main_video_viewer = (CheckBoxPreference) findPreference("main_video_viewer");
			main_video_viewer
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isBUiltInVideoViewer = (Boolean) newValue;
							return true;
						}
					});

			// Create SettingsExcludeWrongVideoTypes
			final CheckBoxPreference exclude_no_type = (CheckBoxPreference) findPreference("exclude_no_type");
			// Copies the state into BaseActivity.isExcludeNoType only. No restart is requested, so
			// the change depends on that field being read later.
			exclude_no_type
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isExcludeNoType = (Boolean) newValue;
							return true;
						}
					});

			// Create SettingsSwitchToNextVideo
			final CheckBoxPreference switch_to_next_video = (CheckBoxPreference) findPreference("switch_to_next_video");
			switch_to_next_video
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isSwitchNextVideo = (Boolean) newValue;
							return true;
						}
					});

			// Create Open In AllFiles VideoViewer
			final CheckBoxPreference open_in_all_files_video = (CheckBoxPreference) findPreference("open_in_all_files_video");
			open_in_all_files_video
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isOpenInAllFilesVideo = (Boolean) newValue;
							return true;
						}
					});
			// Create Open In AllFiles ImageViewer
			final CheckBoxPreference open_in_all_files_image = (CheckBoxPreference) findPreference("open_in_all_files_image");
			open_in_all_files_image
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isOpenInAllFilesImage = (Boolean) newValue;
							return true;
						}
					});

			// Create Save Image as Jpeg
			final CheckBoxPreference save_image_as_jpeg = (CheckBoxPreference) findPreference("save_image_as_jpeg");
			save_image_as_jpeg
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isSaveAsJpeg = (Boolean) newValue;
							return true;
						}
					});

			// Captured once while the fragment is attached. The dialogs, global preference calls
			// and rescan threads below use this reference rather than calling getActivity() again.
			final Context ctx = getActivity();
			// Create main text reader types
			final Preference main_text_reader_types = findPreference("main_text_reader_types");
			main_text_reader_types
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Reads the stored list each time the dialog opens, falling back to
							// "txt xml csv log", a space-separated list of words.
							final String textTypes = MyUtils.getGlobalPrefString(
									ctx, "text_types", "txt xml csv log");
							View view = LayoutInflater.from(ctx).inflate(
									R.layout.dialog_text_types, null);
							final EditText et = (EditText) view
									.findViewById(R.id.text_types);
							et.setText(textTypes);
							Builder builder = new AlertDialog.Builder(ctx);
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											String types = et.getText()
													.toString();
											// An emptied field falls back to the value shown when
											// the dialog opened, so this dialog never stores an
											// empty list.
											if (TextUtils.isEmpty(types)) {
												types = textTypes;
											}
											// Lowercases with a fixed English locale, so the
											// stored words do not depend on the device language.
											// For example, "INI" becomes "ini" rather than a
											// dotless-i form under Turkish rules.
											types = types.toLowerCase(Locale.ENGLISH);
											// text_types
											MyUtils.putGlobalPrefString(ctx,
													"text_types", types);
											main_text_reader_types.setSummary(types);
											// The application instance is told to rebuild only
											// after the new value is stored and shown, so anything
											// it rereads already sees the new list.
											MyApp.getInstance()
													.rebuildTextTypes();
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							AlertDialog ad = builder.create();
							ad.setView(view);
							ad.show();
							// Cancel only dismisses the dialog and leaves the stored list
							// untouched.
							return false;
						}
					});

			// The summary starts from the stored value, read again here outside the listener, and
			// the OK handler updates it after each save.
			final String textTypes = MyUtils.getGlobalPrefString(ctx, "text_types",
					"txt xml csv log");
			main_text_reader_types.setSummary(textTypes);

			// Follows the same dialog flow as the text types above, but uses the text_types_scan
			// key, its own layout and rebuildTextTypesScan. The two lists are stored and edited
			// independently.
			final Preference main_text_reader_types_scan = findPreference("main_text_reader_types_scan");
			main_text_reader_types_scan
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							final String textTypesScan = MyUtils
									.getGlobalPrefString(ctx, "text_types_scan",
											"txt xml csv log");
							View view = LayoutInflater.from(ctx).inflate(
									R.layout.dialog_text_types_scan, null);
							final EditText et = (EditText) view
									.findViewById(R.id.text_types);
							et.setText(textTypesScan);
							Builder builder = new AlertDialog.Builder(ctx);
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											String types = et.getText()
													.toString();
											if (TextUtils.isEmpty(types)) {
												// As with the reader types, an empty field keeps the
												// value that was in place when the dialog opened.
												types = textTypesScan;
											}
											types = types.toLowerCase(Locale.ENGLISH);
											// text_types_scan
											MyUtils.putGlobalPrefString(ctx,
													"text_types_scan", types);
											main_text_reader_types_scan
													.setSummary(types);
											MyApp.getInstance()
													.rebuildTextTypesScan();
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							AlertDialog ad = builder.create();
							ad.setView(view);
							ad.show();
							return false;
						}
					});

			final String textTypesScan = MyUtils.getGlobalPrefString(ctx,
					"text_types_scan", "txt xml csv log");
			main_text_reader_types_scan.setSummary(textTypesScan);

			// Create ReaderWebBrowser
			final CheckBoxPreference main_browser_web = (CheckBoxPreference) findPreference("main_browser_web");
			main_browser_web
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isMainBrowserWeb = (Boolean) newValue;
							return true;
						}
					});

			// Create ReScan
			final Preference rescan = findPreference("rescan");
			rescan.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Sums the file sizes in the app-private index directory to show in the
					// confirm message. For example, files of 1000 and 500 bytes give 1500, which
					// MyUtils.getFileSizeString formats. Any exception, such as listFiles
					// returning null, is swallowed and leaves the amount summed so far.
					File indexDir = getActivity().getDir("index", Context.MODE_PRIVATE);
					int length = 0;
					try {
						for (File file : indexDir.listFiles()) {
							length += file.length();
						}
					} catch (Exception e) {
					}
					final String size = MyUtils.getFileSizeString(length);
					final Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(R.string.settings_rescan);
					builder.setMessage(getString(R.string.dialog_rescan)
							+ getString(R.string.total_size) + " " + size);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The preference is disabled before the work starts, so it
									// cannot be confirmed twice while this screen is open. The
									// rescan runs on a new plain thread with the captured context,
									// and the restart flag is set without waiting for the thread
									// to finish.
									rescan.setEnabled(false);
									new Thread(new Runnable() {
										@Override
										public void run() {
											MySql.rescanText(ctx);
										}
									}).start();
									((SettingsActivity) getActivity()).isRestartApp = true;
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					final AlertDialog ad = builder.create();
					ad.show();
					return false;
				}
			});

			// Create ReScanBook
			final Preference rescanBook = findPreference("rescan_book");
			rescanBook
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Same flow as the text rescan, but it measures the index_book
							// directory and runs MySql.rescanPdf.
							File indexDir = getActivity().getDir(
									"index_book", Context.MODE_PRIVATE);
							int length = 0;
							try {
								for (File file : indexDir.listFiles()) {
									length += file.length();
								}
							} catch (Exception e) {
							}
							final String size = MyUtils.getFileSizeString(length);
							final Builder builder = new AlertDialog.Builder(ctx);
							builder.setTitle(R.string.settings_rescan_book);
							builder.setMessage(getString(R.string.dialog_rescan_book)
									+ getString(R.string.total_size)
									+ " "
									+ size);
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Disables only this rescan's preference, so the other
											// rescans can still be started while this one runs.
											rescanBook.setEnabled(false);
											new Thread(new Runnable() {
												@Override
												public void run() {
													MySql.rescanPdf(ctx);
												}
											}).start();
											((SettingsActivity) getActivity()).isRestartApp = true;
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							final AlertDialog ad = builder.create();
							ad.show();
							return false;
						}
					});
			// Create ReScanDocument
			final Preference rescanDoc = findPreference("rescan_doc");
			rescanDoc
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Same flow for the index_doc directory, with MySql.rescanDoc doing
							// the work on the background thread.
							File indexDir = getActivity().getDir(
									"index_doc", Context.MODE_PRIVATE);
							int length = 0;
							try {
								for (File file : indexDir.listFiles()) {
									length += file.length();
								}
							} catch (Exception e) {
							}
							final String size = MyUtils.getFileSizeString(length);
							final Builder builder = new AlertDialog.Builder(ctx);
							builder.setTitle(R.string.settings_rescan_doc);
							builder.setMessage(getString(R.string.dialog_rescan_doc)
									+ getString(R.string.total_size)
									+ " "
									+ size);
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											rescanDoc.setEnabled(false);
											new Thread(new Runnable() {
												@Override
												public void run() {
													MySql.rescanDoc(ctx);
												}
											}).start();
											((SettingsActivity) getActivity()).isRestartApp = true;
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							final AlertDialog ad = builder.create();
							ad.show();
							return false;
						}
					});
			// Create ReScanHtml
			final Preference rescanHtml = findPreference("rescan_html");
			rescanHtml
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Same flow for the index_html directory and MySql.rescanHtml.
							File indexDir = getActivity().getDir(
									"index_html", Context.MODE_PRIVATE);
							int length = 0;
							try {
								for (File file : indexDir.listFiles()) {
									length += file.length();
								}
							} catch (Exception e) {
							}
							final String size = MyUtils.getFileSizeString(length);
							final Builder builder = new AlertDialog.Builder(ctx);
							builder.setTitle(R.string.settings_rescan_html);
							builder.setMessage(getString(R.string.dialog_rescan_html)
									+ getString(R.string.total_size)
									+ " "
									+ size);
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											rescanHtml.setEnabled(false);
											new Thread(new Runnable() {
												@Override
												public void run() {
													MySql.rescanHtml(ctx);
												}
											}).start();
											((SettingsActivity) getActivity()).isRestartApp = true;
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							final AlertDialog ad = builder.create();
							ad.show();
							return false;
						}
					});

			// Create Search text section
			final CheckBoxPreference search_text_section = (CheckBoxPreference) findPreference("search_text_section");
			// The search-section checkboxes only copy their state into BaseActivity fields and
			// request no restart.
			search_text_section
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isOpenSearchText = (Boolean) newValue;
							return true;
						}
					});
			// Create Scan PDF section
			final CheckBoxPreference search_text_section_pdf = (CheckBoxPreference) findPreference("search_text_section_pdf");
			search_text_section_pdf
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isOpenSearchPdf = (Boolean) newValue;
							return true;
						}
					});

			// Create Scan Doc section
			final CheckBoxPreference search_text_section_doc = (CheckBoxPreference) findPreference("search_text_section_doc");
			search_text_section_doc
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isOpenSearchDoc = (Boolean) newValue;
							return true;
						}
					});

			// Create Scan Html section
			final CheckBoxPreference search_text_section_html = (CheckBoxPreference) findPreference("search_text_section_html");
			search_text_section_html
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							BaseActivity.isOpenSearchHtml = (Boolean) newValue;
							return true;
						}
					});

			// Create Settings Playbar Visible
			final CheckBoxPreference settings_playbar_visible = (CheckBoxPreference) findPreference("settings_playbar_visible");
			settings_playbar_visible
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							// Unlike the other checkboxes that write BaseActivity fields, this one
							// also sets isRestartApp, so hiding or showing the playbar leads to a
							// restart when the screen closes.
							BaseActivity.isShowPlaybarButtons = (Boolean) newValue;
							((SettingsActivity) getActivity()).isRestartApp = true;
							return true;
						}
					});

		}
	}
}
