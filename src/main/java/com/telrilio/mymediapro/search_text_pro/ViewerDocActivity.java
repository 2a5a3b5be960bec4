/*
 * Shows the text extracted from a document file, with an optional search snippet in bold, line
 * numbers on demand, and a five-page split for large texts. onCreate reads the intent extras and
 * starts initText on a single-thread executor. initText extracts the text, escapes it as HTML and
 * either renders it whole or hands off to initTextPagination, and each worker posts its UI changes
 * back through mHandler. The page buttons and the numbering menu item queue more runs on the same
 * executor, while isExecutin turns new requests away during a run. mContentTextFull holds the raw
 * text used for sharing and saving.
 */
package com.telrilio.mymediapro.search_text_pro;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.reader.ViewerTextActivity;
import com.telrilio.mymediapro.util.MyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ViewerDocActivity extends Activity implements View.OnClickListener {
	protected String				mTitle;
	protected boolean				isShowLinesMenu;
	protected String				mContentText;
	protected String				mPageLine;
	protected String				mQuery;
	/**
	 * Written on the executor thread and read on the main thread, hence volatile.
	 */
	protected volatile String		mContentTextReplace;
	protected volatile String		mContentTextFull;
	protected volatile String		mContentHighlight;
	protected ProgressBar			mProgress;
	protected TextView				mContent;
	protected TextView				mOne;
	protected TextView				mTwo;
	protected TextView				mThree;
	protected TextView				mFour;
	protected TextView				mFive;
	protected LinearLayout			mPagination;
	protected Handler				mHandler;
	protected ExecutorService		mExecutor;
	/**
	 * 1-based page shown in pagination mode; the button colouring and the numbering toggle both
	 * read it.
	 */
	protected int					mCurrentPage	= 1;
	/**
	 * Escaped lines of the whole text, filled once when pagination starts; each page is a slice of
	 * this list.
	 */
	protected ArrayList<String>		mContentLines	= new ArrayList<String>();
	/**
	 * True while a worker run is rendering; initPagination and the numbering item refuse new work
	 * meanwhile.
	 */
	protected volatile boolean		isExecutin;
	protected volatile boolean		isPaginationMode;
	protected ClipboardManager		manager;
	protected ClipBoardText			clipBoard;
	protected	String				mFilename;
	protected volatile
				File				mFile;

	@Override
	protected void onCreate(final Bundle inState) {
		super.onCreate(inState);
		setContentView(R.layout.activity_viewer_large);

		isShowLinesMenu = MyUtils.getGlobalPrefBoolean(this, "show_lines", false);

		Intent myIntent = getIntent(); // gets the previously created intent

		mContentText = myIntent.getStringExtra("content");
		mPageLine = myIntent.getStringExtra("page");
		mQuery = myIntent.getStringExtra("query");
		// The content extra also serves as the search snippet to highlight; initText strips its
		// <B> tags before matching.
		mContentHighlight = mContentText;
		mFilename = myIntent.getStringExtra("fileName");

		mContent = (TextView) findViewById(R.id.content);
		mTitle = myIntent.getStringExtra("title");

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

		// A single thread makes rendering runs execute one after another, so two runs never build
		// the view at the same time.
		mExecutor = Executors.newSingleThreadExecutor();

		if (!mFile.exists()) {
			Toast.makeText(this, getString(R.string.cannot_find_file) + "\n" + mFilename, Toast.LENGTH_SHORT).show();
			finish();
		}

		if (!mFile.canRead()) {
			Toast.makeText(this, getString(R.string.cannot_read_file) + "\n" + mFilename, Toast.LENGTH_SHORT).show();
			finish();
		}

		// Show the Up button in the action bar.
		final ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowTitleEnabled(true);
			// A page extra puts the hit's line in front of the title, e.g. "(12) report".
			if (TextUtils.isEmpty(mPageLine)) {
				bar.setTitle(mTitle);
			} else {
				bar.setTitle("(" + mPageLine + ") " + mTitle);
			}
		}

		final int colorDefault = getResources().getColor(R.color.gray_dark);
		// Text colour and size come from the reader's preferences, defaulting to gray_dark and 14
		// sp.
		final int readerColor = MyUtils.getGlobalPrefInt(this, ViewerTextActivity.PREF_READER_COLOR, colorDefault);
		final int readerSize = MyUtils.getGlobalPrefInt(this, ViewerTextActivity.PREF_READER_SIZE, 14);
		mContent.setTextSize(readerSize);
		mContent.setTextColor(readerColor);

		// Extraction runs off the main thread; the progress bar stays visible until a worker hides
		// it.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				initText(true);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// shutdownNow interrupts a running extraction, and initClipText checks isShutdown so a
		// callback posted later adds no listener.
		mExecutor.shutdownNow();
		if (clipBoard != null) {
			manager.removePrimaryClipChangedListener(clipBoard);
		}
		super.onDestroy();
	}

	protected void showText(final int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void initText(final boolean isFirstCall) {
		isExecutin = true;
		final StringBuilder sb = new StringBuilder();

		try {

			// The file is read only while no full text is cached, so reruns from the numbering
			// toggle reuse mContentText instead of extracting again.
			if (TextUtils.isEmpty(mContentTextFull)) {
				final File file = new File(mFilename);
				mContentText = ScanningDocService.getStringFromDocFile(file);
			}

			// An empty extraction closes the screen with a message.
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

			mContentTextFull = mContentText;
			mContentTextReplace = mContentText;

			final int size = mContentTextFull.length();

			try {
				if (!TextUtils.isEmpty(mContentHighlight)) {
					// Bold markers from the search result do not occur in the document text, so
					// they are removed before matching.
					mContentHighlight = mContentHighlight.replaceAll("<B>", "").replaceAll("</B>", "");
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}

			// Escaped so that Html.fromHtml shows "<" and "&" in the text as they are.
			final String[] lines = TextUtils.htmlEncode(mContentTextReplace).split("\n");

			// Only texts over 20000 characters and over 200 lines are split into five pages; both
			// limits must be exceeded, so 30000 characters on 150 lines still render whole.
			if (size > 20000 && lines.length > 200) {
				try {

					for (int i = 0; i < lines.length; i++) {
						mContentLines.add(lines[i]);
					}

					int pageLine = -1;

					// The page extra is the 1-based line of the hit; a value that does not parse
					// leaves -1, which skips the page search.
					if (mPageLine != null) {
						try {
							pageLine = Integer.valueOf(mPageLine);
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}

					// With a snippet to show, pagination forces line numbers on so the hit can be
					// found by its number.
					if (!TextUtils.isEmpty(mContentHighlight)) {
						isShowLinesMenu = true;
					}

					initTextPagination(1, pageLine);
					isPaginationMode = true;

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							initClipText();
							if (!TextUtils.isEmpty(mContentHighlight)) {
								// Refreshes the menu so the numbering icon shows the forced
								// setting.
								invalidateOptionsMenu();
							}
						}

					});

					return;

				} catch (final Exception e) {
					// A failure while paginating falls through to rendering the whole text below.
					e.printStackTrace();
				}
			}

			String line;

			if (isShowLinesMenu) {
				for (int i = 0; i < lines.length; i++) {
					line = lines[i];
					// Lines are numbered from 1 followed by two tabs, e.g. "1.\t\tfirst line".
					sb.append((i + 1) + ".\t\t" + line).append("<br>");
				}
			} else {
				for (int i = 0; i < lines.length; i++) {
					line = lines[i];
					sb.append(line).append("<br>");
				}
			}

			mContentTextReplace = sb.toString();

			if (!TextUtils.isEmpty(mContentTextReplace) && !TextUtils.isEmpty(mContentHighlight)) {
				try {
					// The snippet is matched as plain text, escaped as the lines are.
					final String highlight = TextUtils.htmlEncode(mContentHighlight);
					// Every occurrence in the whole text is bolded, not only the one on the hit's
					// line.
					mContentTextReplace = mContentTextReplace.replace(highlight, "<b>" + highlight + "</b>");
				} catch (final Exception e) {
					e.printStackTrace();
					// Falls back to the unbolded text if the replacement throws.
					mContentTextReplace = sb.toString();
				}
			}

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mProgress.setVisibility(View.GONE);
					// The lines were escaped above, so only the <br> and <b> markup is interpreted.
					mContent.setText(Html.fromHtml(mContentTextReplace));
					initClipText();
				}
			});

		} catch (final Exception e) {
			e.printStackTrace();
			// Any failure while reading or building the text closes the screen with a message.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgress.setVisibility(View.GONE);
					showText(R.string.cannot_read_file);
					finish();
				}
			});
		}

		isExecutin = false;
	}

	protected void initTextPagination(int page, int pageLine) {
		isExecutin = true;
		final StringBuilder sb = new StringBuilder();

		try {

			final int listSize = mContentLines.size();

			// round up so that the five pages cover every line: 1003 lines give part 201
			final int part = (listSize + 4) / 5;

			// With page 2 and part 201, first is 201 and end 402, so list indices 201 to 401 are
			// shown.
			int first = part * (page - 1);
			int end = first + part;

			// Move forward page by page until the page holding the requested line is found; a line
			// beyond the last one stops at page five.
			if (pageLine > 0) {
				// Starting at page 1 with part 201 and pageLine 450, the window moves to 201..402
				// and then to 402..603, where the line fits, leaving mCurrentPage at 3. tempCount
				// matches the page number only because initText starts this search at page 1.
				int tempCount = 1;
				do {
					if (pageLine > first && pageLine <= end) {
						break;
					} else {
						final int tempPage = tempCount + page;
						first = part * (tempPage - 1);
						end = first + part;

						tempCount++;
						mCurrentPage = tempCount;
					}
				} while (tempCount < 5);
			}

			// The last page is shorter when the count does not divide by five: with 1003 lines
			// page 5 runs from 804 to 1003, not to 1005.
			end = Math.min(end, listSize);
			Log.i("initTextPagination()", listSize + " " + part + " " + first + " " + end + " " + page);

			String line;
			for (int i = first; i < end; i++) {

				line = mContentLines.get(i);
				// i + 1 is the 1-based line number, so only the requested line gets its snippet
				// bolded, and only when a line was requested.
				if (i + 1 == pageLine && !TextUtils.isEmpty(mContentHighlight) && !TextUtils.isEmpty(line)) {
					try {
						final String highlight = TextUtils.htmlEncode(mContentHighlight);
						line = line.replace(highlight, "<b>" + highlight + "</b>");
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}

				if (isShowLinesMenu) {
					sb.append((i + 1) + ".\t\t" + line + "<br>");
				} else {
					sb.append(line).append("<br>");
				}

			}

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					// The button of the shown page turns blue and the other four dark gray.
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

					// The pagination bar becomes visible only once a page has been built.
					mPagination.setVisibility(View.VISIBLE);
					mProgress.setVisibility(View.GONE);
					mContent.setText(Html.fromHtml(sb.toString()));
				}
			});

		} catch (final Exception e) {
			e.printStackTrace();
			// A failure while building a page closes the screen with a message.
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
		// Listens for clipboard changes so share can send text the user copied from the view.
		manager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
		clipBoard = new ClipBoardText(manager);
		manager.addPrimaryClipChangedListener(clipBoard);
	}

	@SuppressLint("NewApi")
	protected void scanFile(final Context ctx, final File file) {
		final String path = file.getAbsolutePath();
		// From KitKat the media scanner is asked to index the one file; older versions get a
		// media-mounted broadcast for its path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			MediaScannerConnection.scanFile(ctx, new String[] { path }, null, null);
		} else {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path)));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The item at index 2 of the inflated menu shows the numbering state, with a blue icon
		// while numbers are on.
		if (isShowLinesMenu) {
			menu.getItem(2).setIcon(R.drawable.ic_number_blue);
		} else {
			menu.getItem(2).setIcon(R.drawable.ic_number);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	protected void share() {
		// Shares the raw extracted text unless text was copied since the last share; resetText
		// then clears both the stored text and the system clipboard, so the next share falls back
		// to the full text.
		String txt = mContentTextFull;

		if (clipBoard != null) {
			final String clipText = clipBoard.clipText();
			if (!TextUtils.isEmpty(clipText)) {
				txt = clipText;
				clipBoard.resetText();
			}
		}

		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
		startActivity(Intent.createChooser(shareIntent, ""));
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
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

	protected void initPagination(final int i) {
		// Page clicks during a run get a toast instead of being queued.
		if (isExecutin) {
			Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();
		} else {
			mContent.setText("");
			mProgress.setVisibility(View.VISIBLE);
			// Set here on the main thread so the posted button colouring uses the clicked page.
			mCurrentPage = i;
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// -1 skips the hit-line search and its highlighting.
					initTextPagination(i, -1);
				}
			});
		}
	}

	/**
	 * Returns the visible text of the HTML body as Jsoup extracts it; on a parse error or a
	 * missing body the input comes back unchanged.
	 */
	protected static String getCleanText(final String content) {
		String result = content;
		try {
			final Document doc = Jsoup.parse(result);
			if (doc == null) {
				Log.i("|||", "doc is null");
			} else {
				Log.i("|||", "doc is not null");
				final Element body = doc.body();
				if (body == null) {
					Log.i("|||", "body is null");
				} else {
					result = body.text();
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main_file_pdf, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		case R.id.menuSave:
			saveFile();
			break;

		case R.id.menuOpen:
			SearchUtils.openDocInner(this, mTitle, mFilename);
			break;

		case R.id.menuShare:
			share();
			break;

		case R.id.menuNumber:

			// Toggling numbers renders the current view again: the current page in pagination
			// mode, otherwise the whole text from the cached content.
			if (isExecutin) {
				showText(R.string.please_wait);
			} else {
				isShowLinesMenu = !isShowLinesMenu;
				// Stored so the next onCreate starts with the same setting.
				MyUtils.putGlobalPrefBoolean(this, "show_lines", isShowLinesMenu);
				mProgress.setVisibility(View.VISIBLE);
				if (isPaginationMode) {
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
				// Refreshes the numbering icon through onPrepareOptionsMenu.
				invalidateOptionsMenu();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void saveFile() {
		// The saved file is named from the page extra and title, e.g. page 12 and title report
		// gives 12_report.txt in the All Text From Files folder of external storage.
		final String name = mPageLine + "_" + mTitle;
		final String fileName = name + ".txt";
		final String savedStr = getString(R.string.file_txt_created) + fileName;
		final File txtDir = new File(Environment.getExternalStorageDirectory(), "All Text From Files");
		if (!txtDir.exists()) {
			txtDir.mkdirs();
		}
		final File file = new File(txtDir, fileName);

		final Activity activity = this;

		// Writing runs on its own thread, not the executor, so a save does not wait behind a
		// rendering run.
		final Thread trd = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					if (file.exists()) {
						// An existing file of the same name is deleted first and then written
						// again.
						file.delete();
					}

					// Saves the plain extracted text, not the HTML markup shown on screen.
					final String stringToBuffer = mContentTextFull;

					final OutputStream out = new FileOutputStream(file);
					IOUtils.write(stringToBuffer, out);

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Success is judged only by whether the file exists afterwards; a
							// successful save is also handed to scanFile.
							if (file.exists()) {
								Toast.makeText(activity, savedStr, Toast.LENGTH_SHORT).show();
								scanFile(activity, file);
							} else {
								Toast.makeText(activity, R.string.cannot_save_txt_file, Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
		trd.start();

	}

	/**
	 * Keeps the text of the latest text clip so share can send a selection copied from the viewer.
	 */
	class ClipBoardText implements ClipboardManager.OnPrimaryClipChangedListener {
		private String				clipText;
		private ClipboardManager	manager;

		public ClipBoardText(final ClipboardManager manager) {
			this.manager = manager;
		}

		public String clipText() {
			return clipText;
		}

		public void resetText() {
			// Replaces the system clipboard with an empty plain-text clip so the same copy is not
			// shared twice.
			final ClipData data = android.content.ClipData.newPlainText("", "");
			manager.setPrimaryClip(data);
			clipText = null;
		}

		@Override
		public void onPrimaryClipChanged() {
			final ClipData clip = manager.getPrimaryClip();
			// Non-text clips (e.g. URIs or images) have no text to keep
			if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
				clipText = clip.getItemAt(0).getText().toString();
			}
		}

	}
}
