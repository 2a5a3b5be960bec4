/*
 * Shows a text file read-only in a TextView. The file is read and formatted on a single background
 * thread, and each finished result is handed back to the UI thread through a Handler. onCreate
 * reads the path, title, an optional line number and a highlight string from the Intent, then
 * queues initText. initText decodes the file once and splits it into lines. It then renders the
 * text whole or, for large files, shows one of five pages through initTextPagination. The volatile
 * fields and the isExecutin flag are shared between that thread and the UI, where menu and page
 * taps are refused while a render runs. A clipboard listener remembers the last copied text so
 * share can send it instead of the whole file, and a settings dialog saves colour, size and
 * raw-text mode to global preferences.
 */
package com.telrilio.mymediapro.reader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.util.MyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Registered as the click listener of the five page buttons, so onClick receives their taps.
 */
public class ViewerTextActivity extends Activity implements OnClickListener {
	/**
	 * When true the text is shown as it is, lines joined by newlines; when false each line is
	 * HTML-escaped, joined with <br> and passed through Html.fromHtml so bold highlighting can
	 * show.
	 */
	private boolean isRawText;
	protected ExecutorService mExecutor;
	protected String mFilename;
	protected int mReaderColor;
	protected int mReaderSize;
	protected TextView mContent;
	protected String mTitle;
	protected TextView mOne;
	/**
	 * Starts as the Intent's content extra and is replaced by the decoded file text on the first
	 * load.
	 */
	protected String mContentText;
	protected volatile File mFile;
	/**
	 * Set by initText once the first page is built; from then on the line-number toggle reruns
	 * initTextPagination.
	 */
	protected volatile boolean isPaginationMode;
	protected ProgressBar mProgress;
	protected TextView mTwo;
	protected TextView mThree;
	protected TextView mFour;
	protected TextView mFive;
	/**
	 * The formatted text that the UI post shows when the file is rendered whole.
	 */
	protected volatile String mContentTextReplace;
	/**
	 * Decoded file text; once it is non-empty, initText skips decoding again, and share falls back
	 * to it.
	 */
	protected volatile String mContentTextFull;
	/**
	 * 1-based page, 1 to 5, whose button is drawn blue; set by initPagination before a page render
	 * is queued, or by the line search.
	 */
	protected int mCurrentPage = 1;
	protected LinearLayout mPagination;
	protected Handler mHandler;
	/**
	 * Lines of the file, escaped in HTML mode, that pagination slices; filled only for large
	 * files.
	 */
	protected ArrayList<String> mContentLines = new ArrayList<String>();
	/**
	 * Raised while a render runs on the executor; menu and page taps check it and show a
	 * please-wait toast instead of queuing more work.
	 */
	protected volatile boolean isExecutin;
	protected ClipboardManager manager;
	/**
	 * Created at most once by initClipText; null until the first render has been posted.
	 */
	protected ClipBoardText clipBoard;
	/**
	 * Prefixes each line with its 1-based number and two tabs; persisted under show_lines.
	 */
	protected boolean isShowLinesMenu;
	/**
	 * Colour and size chosen in the settings dialog, applied only when OK is pressed.
	 */
	protected int newTextColor;
	protected int newTextSize;
	/**
	 * 1-based line number from the Intent, shown in the title and used to find and bold that line.
	 */
	protected String mPageLine;
	protected String mQuery;
	/**
	 * Text to bold, taken from the Intent's content extra with <B> and </B> stripped in initText.
	 */
	protected volatile String mContentHighlight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewer_large);
		isRawText = MyUtils.getGlobalPrefBoolean(ViewerTextActivity.this, PREF_READER_RAW_TEXT, false);
		isShowLinesMenu = MyUtils.getGlobalPrefBoolean(ViewerTextActivity.this,
				"show_lines", false);
		mReaderColor = MyUtils.getGlobalPrefInt(ViewerTextActivity.this, PREF_READER_COLOR, getResources().getColor(R.color.gray_dark));
		mReaderSize = MyUtils.getGlobalPrefInt(ViewerTextActivity.this, PREF_READER_SIZE, 14);//SP
		// Slider step 0 to 10; the default 4 maps to size 14 (4 + 10), matching the size default
		// above.
		newTextSizeProgress = MyUtils.getGlobalPrefInt(ViewerTextActivity.this, PREF_READER_SIZE_PROGRESS, 4);
		Intent i = getIntent();
		mContentText = i.getStringExtra("content");
		mPageLine = i.getStringExtra("page");
		mQuery = i.getStringExtra("query");
		mContentHighlight = i.getStringExtra("content");
		mFilename = i.getStringExtra("fileName");
		mContent = (TextView) findViewById(R.id.content);
		mTitle = i.getStringExtra("title");
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mOne = (TextView) findViewById(R.id.one);
		mTwo = (TextView) findViewById(R.id.two);
		mThree = (TextView) findViewById(R.id.three);
		mFour = (TextView) findViewById(R.id.four);
		mFive = (TextView) findViewById(R.id.five);
		mFour.setOnClickListener(this);
		mFive.setOnClickListener(this);
		mThree.setOnClickListener(this);
		mTwo.setOnClickListener(this);
		mOne.setOnClickListener(this);
		mPagination = (LinearLayout) findViewById(R.id.pagination);
		mHandler = new Handler();
		mFile = new File(mFilename);
		mExecutor = Executors.newSingleThreadExecutor();
		// finish does not leave onCreate, so the code below still runs and queues initText, whose
		// read error then posts its own finish.
		if (!mFile.exists()) {
			Toast.makeText(ViewerTextActivity.this, getString(R.string.cannot_find_file) + "\n" + mFilename, Toast.LENGTH_SHORT).show();
			finish();
		}
		if (!mFile.canRead()) {
			Toast.makeText(ViewerTextActivity.this, getString(R.string.cannot_read_file) + "\n" + mFilename, Toast.LENGTH_SHORT).show();
			finish();
		}
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setTitle(mTitle);
			// With a line number the title reads, for example, "(120) Notes".
			if (TextUtils.isEmpty(mPageLine)) {
				actionbar.setTitle(mTitle);
			} else {
				actionbar.setTitle("(" + mPageLine + ")" + " " + mTitle);
			}
		}
		mContent.setTextSize(mReaderSize);
		mContent.setTextColor(mReaderColor);
		// The file is read off the UI thread; results come back through mHandler.
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				initText(true);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// shutdownNow interrupts a running render and drops queued ones; the listener is removed
		// so the clipboard service stops calling into this closed screen.
		mExecutor.shutdownNow();
		if (clipBoard != null) {
			manager.removePrimaryClipChangedListener(clipBoard);
		}
		super.onDestroy();
	}

	protected void showText(int resId_) {
		Toast.makeText(ViewerTextActivity.this, resId_, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs on the executor. Decodes the file if needed, then either hands a large file to
	 * initTextPagination or builds the whole text, bolds the highlight and posts it to the
	 * TextView.
	 */
	protected void initText(boolean isFirstCall_) {
		isExecutin = true;
		final StringBuilder sb = new StringBuilder();
		FileInputStream is = null;
		try {
			is = new FileInputStream(mFile);
			// Decoding is skipped once mContentTextFull holds text, but the stream is still
			// opened, so a file that has vanished still lands in the error path.
			if (TextUtils.isEmpty(mContentTextFull)) {
				// When getEncodeing returns null, IOUtils.toString without a charset decodes with
				// the platform default.
				String enc = MyUtils.getEncodeing(mFile);
				if (enc != null) {
					mContentText = IOUtils.toString(is, enc);
				} else {
					mContentText = IOUtils.toString(is);
				}
			}
			// An empty file counts as unreadable: the post hides the spinner, shows the toast and
			// closes.
			if (TextUtils.isEmpty(mContentText)) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mProgress.setVisibility(View.GONE);
						showText(R.string.cannot_read_file);
						finish();
					}
				});
				return;
			}
			mContentTextFull = mContentText;// full text string
			mContentTextReplace = mContentText;
			int length = mContentTextFull.length();
			try {
				if (!TextUtils.isEmpty(mContentHighlight)) {
					mContentHighlight = mContentHighlight.replaceAll("<B>", "");
					mContentHighlight = mContentHighlight.replaceAll("</B>", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// split line by line; in HTML mode escaped first, so that Html.fromHtml shows "<" and "&"
			// as they are
			String[] split = (isRawText ? mContentTextReplace : TextUtils.htmlEncode(mContentTextReplace)).split("\n");
			// Pagination needs both more than 20000 characters and more than 200 lines; for
			// example, 30000 characters on 150 lines are still shown whole.
			if (length > 20000 && split.length > 200) {
				try {
					// A re-render after a settings change starts the page list afresh.
					mContentLines.clear();
					for (int j = 0; j < split.length; j++) {
						mContentLines.add(split[j]);
					}
					// -1 means no target line; a non-numeric page extra leaves it at -1, so there
					// is no search and no highlight.
					int line = -1;
					if (mPageLine != null) {
						try {
							line = Integer.valueOf(mPageLine);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					if (!TextUtils.isEmpty(mContentHighlight)) {
						// A highlight forces line numbers on, and the posted invalidateOptionsMenu
						// then redraws the number icon as active.
						isShowLinesMenu = true;
					}
					initTextPagination(1, line);
					isPaginationMode = true;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							initClipText();
							if (!TextUtils.isEmpty(mContentHighlight)) {
								invalidateOptionsMenu();
							}
						}
					});
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (isShowLinesMenu) {
				for (int j = 0; j < split.length; j++) {
					String content = split[j];
					if (isRawText) {
						sb.append(j + 1 + ".\t\t" + content).append("\n");
					} else {
						sb.append(j + 1 + ".\t\t" + content).append("<br>");
					}
				}
			} else {
				for (int j = 0; j < split.length; j++) {
					String content = split[j];
					if (isRawText) {
						sb.append(content).append("\n");
					} else {
						sb.append(content).append("<br>");
					}
				}
			}
			mContentTextReplace = sb.toString();
			if (!TextUtils.isEmpty(mContentTextReplace)
					&& !TextUtils.isEmpty(mContentHighlight)) {
				try {
					// The highlight is matched as plain text, escaped as the lines are.
					String highlight = isRawText ? mContentHighlight : TextUtils.htmlEncode(mContentHighlight);
					// String.replace bolds every occurrence; for example, highlight "cat" in "cat
					// and cat" wraps both.
					mContentTextReplace = mContentTextReplace.replace(highlight, "<b>" + highlight + "</b>");
				} catch (Exception e) {
					e.printStackTrace();
					// On failure the text is shown without the bold.
					mContentTextReplace = sb.toString();
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgress.setVisibility(View.GONE);
					if (isRawText) {
						mContent.setText(mContentTextReplace);
					} else {
						mContent.setText(Html.fromHtml(mContentTextReplace));
					}
					initClipText();
				}
			});
		} catch (Exception e) {
			// Any read or decode failure closes the screen after a toast, posted because views and
			// finish belong to the UI thread.
			e.printStackTrace();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mProgress.setVisibility(View.GONE);
					showText(R.string.cannot_read_file);
					finish();
				}
			});
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		isExecutin = false;
	}

	/**
	 * Runs on the executor. pageIndex_ is the 1-based page to show; pageLine_ is a 1-based line to
	 * search for and bold, or -1 for none.
	 */
	protected void initTextPagination(final int pageIndex_, int pageLine_) {
		isExecutin = true;
		final StringBuilder sb = new StringBuilder();
		try {
			int listSize = mContentLines.size();
			// round up so that the five pages cover every line
			int pageSize = (listSize + 4) / 5;
			// The window is [start, end) over 0-based indexes; 203 lines give (203 + 4) / 5 = 41
			// per page, so page 2 covers indexes 41 to 81.
			int start = pageSize * (pageIndex_ - 1);
			int end = pageSize * (pageIndex_ - 1) + pageSize;
			// The search moves forward a page at a time until the window holds pageLine_, compared
			// as a 1-based (start, end].
			if (pageLine_ > 0) {// search
				int c = 1;
				while (true) {
					if (pageLine_ > start && pageLine_ <= end) {
						break;
					}
					int page = c + pageIndex_;
					start = pageSize * (page - 1);
					end = pageSize * (page - 1) + pageSize;
					c++;
					mCurrentPage = c;
					// Callers search only from page 1, so c equals the page reached; the loop
					// stops at page 5, where a line beyond the text also ends.
					if (c >= 5) {
						break;
					}
				}
			}
			// Clamps the last page: with 203 lines and page size 41, page 5 ends at 203 instead of
			// 205.
			end = Math.min(end, listSize);
			Log.i("initTextPagination()", listSize + " " + pageSize + " " + start + " " + end + " " + pageIndex_);
			for (int j = start; j < end; j++) {
				String content = mContentLines.get(j);
				// j + 1 is the 1-based line number, so only the target line gets its highlight
				// bolded.
				if (j + 1 == pageLine_
						&& !TextUtils.isEmpty(mContentHighlight)
						&& !TextUtils.isEmpty(content)) {
					try {
						String highlight = isRawText ? mContentHighlight : TextUtils.htmlEncode(mContentHighlight);
						content = content.replace(highlight, "<b>" + highlight + "</b>");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (isShowLinesMenu) {
					if (isRawText) {
						sb.append(j + 1 + ".\t\t" + content + "\n");
					} else {
						sb.append(j + 1 + ".\t\t" + content + "<br>");
					}
				} else {
					if (isRawText) {
						sb.append(content).append("\n");
					} else {
						sb.append(content).append("<br>");
					}
				}
			}
			// sb is final so the posted runnable can show it on the UI thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Marks the current page button blue and the other four dark grey.
					switch (mCurrentPage) {
					case 1:
						mOne.setTextColor(Color.BLUE);
						mTwo.setTextColor(Color.DKGRAY);
						mThree.setTextColor(Color.DKGRAY);
						mFour.setTextColor(Color.DKGRAY);
						mFive.setTextColor(Color.DKGRAY);
						break;
					case 2:
						mTwo.setTextColor(Color.BLUE);
						mOne.setTextColor(Color.DKGRAY);
						mThree.setTextColor(Color.DKGRAY);
						mFour.setTextColor(Color.DKGRAY);
						mFive.setTextColor(Color.DKGRAY);
						break;
					case 3:
						mTwo.setTextColor(Color.DKGRAY);
						mOne.setTextColor(Color.DKGRAY);
						mThree.setTextColor(Color.BLUE);
						mFour.setTextColor(Color.DKGRAY);
						mFive.setTextColor(Color.DKGRAY);
						break;
					case 4:
						mTwo.setTextColor(Color.DKGRAY);
						mOne.setTextColor(Color.DKGRAY);
						mThree.setTextColor(Color.DKGRAY);
						mFour.setTextColor(Color.BLUE);
						mFive.setTextColor(Color.DKGRAY);
						break;
					case 5:
						mTwo.setTextColor(Color.DKGRAY);
						mOne.setTextColor(Color.DKGRAY);
						mThree.setTextColor(Color.DKGRAY);
						mFour.setTextColor(Color.DKGRAY);
						mFive.setTextColor(Color.BLUE);
						break;
					}
					mPagination.setVisibility(View.VISIBLE);
					mProgress.setVisibility(View.GONE);
					if (isRawText) {
						mContent.setText(sb.toString());
					} else {
						mContent.setText(Html.fromHtml(sb.toString()));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mProgress.setVisibility(View.GONE);
					mPagination.setVisibility(View.VISIBLE);
					showText(R.string.cannot_read_file);
					finish();
				}
			});
		}
		isExecutin = false;
	}

	protected void initClipText() {
		// One listener per screen, none once onDestroy has shut the executor down.
		if (clipBoard != null || mExecutor.isShutdown()) {
			return;
		}
		// Runs on the UI thread after each render post; the listener stays registered until
		// onDestroy removes it.
		manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		manager.addPrimaryClipChangedListener(clipBoard = new ClipBoardText(manager));
	}

	/**
	 * Remembers the text of the latest primary clip so share can send a selection copied while
	 * this screen is open.
	 */
	class ClipBoardText implements OnPrimaryClipChangedListener {
		private ClipboardManager manager;
		private String clipText;

		public ClipBoardText(ClipboardManager manager_) {
			manager = manager_;
		}

		public String clipText() {
			return clipText;
		}

		public void resetText() {
			// Overwrites the system clipboard with an empty plain clip, so the same copy is not
			// offered to share again.
			ClipData clip = ClipData.newPlainText("", "");
			manager.setPrimaryClip(clip);
			clipText = null;
		}

		@Override
		public void onPrimaryClipChanged() {
			// clips without text (e.g. URIs) leave no text to share
			ClipData clip = manager.getPrimaryClip();
			// Reads only the first item; a clip holding one text item "abc" stores abc.
			CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null;
			clipText = text != null ? text.toString() : null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_file, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menuShare:
			share();
			break;
		case R.id.menuNumber:
			// Refused while a render runs, so taps do not pile up renders behind it.
			if (isExecutin) {
				showText(R.string.please_wait);
				break;
			}
			// The toggle is saved at once, before the new render finishes.
			isShowLinesMenu = !isShowLinesMenu;
			MyUtils.putGlobalPrefBoolean(ViewerTextActivity.this, "show_lines", isShowLinesMenu);
			mProgress.setVisibility(View.VISIBLE);
			// Paged text re-renders only the current page with no search; otherwise the whole text
			// is rebuilt from the cached mContentTextFull.
			if (isPaginationMode) {// multi page
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						initTextPagination(mCurrentPage, -1);
					}
				});
			} else {
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						initText(false);
					}
				});
			}
			// Makes onPrepareOptionsMenu swap the number icon.
			invalidateOptionsMenu();
			break;
		case R.id.menuSettingReader:
			showSettings();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public static final String PREF_READER_COLOR = "PREF_READER_COLOR";
	public static final String PREF_READER_SIZE = "PREF_READER_SIZE";
	protected static final String PREF_READER_SIZE_PROGRESS = "PREF_READER_SIZE_PROGRESS";
	public static final String PREF_READER_RAW_TEXT = "PREF_READER_RAW_TEXT";
	protected int newTextSizeProgress;

	/**
	 * Builds the reader settings dialog. Edits go into newTextColor, newTextSize and
	 * newTextSizeProgress, OK saves them, and Cancel saves nothing.
	 */
	private void showSettings() {
		final Context activity = ViewerTextActivity.this;
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_settings_reader, null);
		final RelativeLayout colorPicker = (RelativeLayout) view.findViewById(R.id.colorPicker);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkboxRawText);
		checkBox.setChecked(MyUtils.getGlobalPrefBoolean(activity, PREF_READER_RAW_TEXT, false));
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		final TextView text = (TextView) view.findViewById(R.id.text);
		newTextSize = mReaderSize;
		newTextColor = mReaderColor;
		colorPicker.setBackgroundColor(mReaderColor);
		text.setTextColor(mReaderColor);
		colorPicker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the saved colour, not on one picked earlier in this dialog.
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(activity, mReaderColor,
						new AmbilWarnaDialog.OnAmbilWarnaListener() {
							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								newTextColor = color;
								colorPicker.setBackgroundColor(color);
								text.setTextColor(newTextColor);
							}

							@Override
							public void onCancel(AmbilWarnaDialog dialog) {
							}
						});
				dialog.show();
			}
		});
		// Slider steps 0 to 10 map to sizes 10 to 20 SP; step 4 gives 14.
		seekBar.setMax(10);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				newTextSize = (progress + 10);
				newTextSizeProgress = progress;// 0-10
				text.setTextSize(newTextSize);
			}
		});
		seekBar.setProgress(newTextSizeProgress);
		Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.settings);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyUtils.putGlobalPrefInt(activity, PREF_READER_COLOR, newTextColor);
				MyUtils.putGlobalPrefInt(activity, PREF_READER_SIZE, newTextSize);
				MyUtils.putGlobalPrefInt(activity, PREF_READER_SIZE_PROGRESS, newTextSizeProgress);
				// true when the text has to be rendered again
				boolean isRawTextChanged = isRawText != checkBox.isChecked() ? true : false;
				isRawText = checkBox.isChecked();
				MyUtils.putGlobalPrefBoolean(activity, PREF_READER_RAW_TEXT, isRawText);
				// Size and colour apply directly to the TextView; only a raw-text change needs a
				// new render, because it changes escaping and how lines are joined.
				mContent.setTextSize(mReaderSize = newTextSize);
				mContent.setTextColor(mReaderColor = newTextColor);
				if (isRawTextChanged) {
					mProgress.setVisibility(View.VISIBLE);
					mExecutor.execute(new Runnable() {
						@Override
						public void run() {
							initText(false);
						}
					});
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setView(view);
		dialog.show();
	}

	protected void scanFile(Context ctx, File file_) {
		String path = file_.getAbsolutePath();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			MediaScannerConnection.scanFile(ctx, new String[] { path }, null, null);
		} else {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path)));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item 0 of the inflated menu shows the blue icon while line numbers are on.
		if (isShowLinesMenu) {
			menu.getItem(0).setIcon(R.drawable.ic_number_blue);
		} else {
			menu.getItem(0).setIcon(R.drawable.ic_number);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sends the last text copied while this screen was open and then clears the clipboard; with no
	 * such text it sends the whole decoded file.
	 */
	protected void share() {
		String tmp = mContentTextFull;
		if (clipBoard != null) {
			String clipText = clipBoard.clipText();
			if (!TextUtils.isEmpty(clipText)) {
				tmp = clipText;
				clipBoard.resetText();
			}
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, tmp);
		startActivity(Intent.createChooser(shareIntent, ""));
	}

	@Override
	public void onClick(View view) {
		// Each of the five page buttons maps to its 1-based page.
		switch (view.getId()) {
		case R.id.one:
			initPagination(1);
			break;
		case R.id.two:
			initPagination(2);
			break;
		case R.id.three:
			initPagination(3);
			break;
		case R.id.four:
			initPagination(4);
			break;
		case R.id.five:
			initPagination(5);
			break;
		}
	}

	/**
	 * Shows a page the user picked. The text is cleared and mCurrentPage is set before the work is
	 * queued, so the posted UI step marks this page; -1 skips the line search and highlight.
	 */
	protected void initPagination(final int pageIndex_) {
		if (isExecutin) {
			Toast.makeText(ViewerTextActivity.this, R.string.please_wait, Toast.LENGTH_SHORT).show();
			return;
		}
		mContent.setText("");
		mProgress.setVisibility(View.VISIBLE);
		mCurrentPage = pageIndex_;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				initTextPagination(pageIndex_, -1);
			}
		});
	}
}
