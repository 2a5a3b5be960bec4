/*
 * Shows text read from the file named by the "fileName" extra, with the "h_text" highlight in bold
 * and optional line numbers, and lets the user save, share or reopen it. onCreate reads the intent
 * extras and reader preferences, then queues initText on a single-thread executor. initText builds
 * the marked-up text off the main thread and posts it through mHandler to the TextView, then
 * registers a clipboard listener. share() sends a copied selection if there is one, otherwise the
 * whole text. Toggling line numbers runs initText again on the same executor; isExecutin blocks a
 * toggle while a run is in progress.
 */
package com.telrilio.mymediapro.search_text_pro;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.reader.ViewerTextActivity;
import com.telrilio.mymediapro.util.MyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class ViewerHtmlActivity extends Activity {
	private Handler mHandler;
	private ProgressBar mProgress;
	private ExecutorService mExecutor;
	
	private String mContentText;
	/**
	 * Written on the executor thread and read in the runnable posted to the main thread, so it is
	 * volatile.
	 */
	private volatile String mContentTextReplace;
	private TextView mContent;
	private String mQuery;
	private String mTitle;
	private String mContentHighlight;
	private String mPageLine;
	private ClipboardManager manager;
	private ClipBoardText clipBoard;
	private boolean isShowLinesMenu;
	private volatile File mFile;
	/**
	 * Unmarked text that share() sends when no copied text is waiting.
	 */
	private volatile String mContentTextFull;
	private String mFilename;
	/**
	 * Set for the whole of an initText run; the line-number menu item checks it.
	 */
	private volatile boolean isExecutin ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewer);
		// Both viewers read and write the "show_lines" preference, so the line-number choice
		// carries over between them.
		isShowLinesMenu = MyUtils.getGlobalPrefBoolean(this,"show_lines", false);
		Intent i = getIntent();
		mContentHighlight = i.getStringExtra("h_text");
		mPageLine = i.getStringExtra("page");
		mQuery = i.getStringExtra("query");
		mContentText = i.getStringExtra("content");
		mFilename = i.getStringExtra("fileName");
		mContent = (TextView) findViewById(R.id.content);
		mTitle = i.getStringExtra("title");
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mHandler = new Handler();
		// A single thread means initText runs never overlap.
		mExecutor = Executors.newSingleThreadExecutor();
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Example: page "3" and title "Doc" give "(3) Doc". The title is set before the try so
			// one is shown even if a call below throws.
			actionBar.setTitle("(" + mPageLine + ") " + mTitle);
			try {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				if (TextUtils.isEmpty(mPageLine)) {
					actionBar.setTitle(mTitle);
				} else {
					actionBar.setTitle("(" + mPageLine + ") " + mTitle);
				}
			} catch (Exception e) {
			}
		}
		final int readerColor = MyUtils.getGlobalPrefInt(this, ViewerTextActivity.PREF_READER_COLOR, getResources().getColor(R.color.gray_dark));
		final int readerSize = MyUtils.getGlobalPrefInt(this, ViewerTextActivity.PREF_READER_SIZE, 14);
		// The size is in sp and defaults to 14; the colour defaults to gray_dark.
		mContent.setTextSize(readerSize);
		mContent.setTextColor(readerColor);
		// File reading stays off the main thread; the progress bar stays visible until initText
		// posts its result.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				initText(true);
			}
		});
	}
	@Override
	protected void onDestroy() {
		// Interrupts a running initText and drops queued runs. initClipText checks isShutdown, so
		// a result posted late registers no listener.
		mExecutor.shutdownNow();
		if (clipBoard != null) {
			// Unregisters so the clipboard service no longer holds this activity.
			manager.removePrimaryClipChangedListener(clipBoard);
		}
		super.onDestroy();
	}
	private void initText(boolean isFirstCall){
		isExecutin = true;
		StringBuilder sb = new StringBuilder() ;
		try {
			 // Every run rereads the file, which replaces any text from the "content" extra. Null
			 // or empty text shows a toast and closes the screen.
			 mContentText = ScanningHtmlService.getStringFromHtmlFile(mFilename);
			 if(TextUtils.isEmpty(mContentText)){
				 mHandler.post(new Runnable() {
						public void run() {
							mProgress.setVisibility(View.GONE);
							Toast.makeText(ViewerHtmlActivity.this, R.string.cannot_read_file, Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
				 return;
			 }
			mContentTextFull = mContentText;
			// Escaped so that Html.fromHtml below shows "<" and "&" in the text as they are.
			mContentTextReplace = TextUtils.htmlEncode(mContentText);
			
			try {
				// The highlight is matched as plain text, escaped as the text is. Example: "cat" in
				// "a cat" becomes "a <b>cat</b>".
				if(!TextUtils.isEmpty(mContentHighlight)){
					// Removes upper-case bold tags left in the search hit so only its words are
					// matched. Example: "<B>cat</B>" becomes "cat".
					mContentHighlight = mContentHighlight.replaceAll("<B>", "").replaceAll("</B>", "");
					if(!TextUtils.isEmpty(mContentHighlight)){
						//REPLACE WITH <B></B>
						String highlight = TextUtils.htmlEncode(mContentHighlight);
						// String.replace wraps every exact, case-sensitive occurrence, not only
						// the first one.
						mContentTextReplace = mContentTextReplace.replace(highlight,"<b>"+highlight+"</b>");
					}
				}
			} catch (Exception e) {
				// If highlighting fails, the plain escaped text is shown instead.
				e.printStackTrace();
				mContentTextFull = mContentText;
				mContentTextReplace  = TextUtils.htmlEncode(mContentText);
			}
			// Html.fromHtml ignores raw newlines, so each line ends with "<br>". split drops
			// trailing empty strings, so "a\nb\n" gives two lines.
			String[] lines = mContentTextReplace.split("\n");
			if(isShowLinesMenu){
				for (int j = 0;j < lines.length; j++) {
					String line = lines[j];
					// Example: "a\nb" becomes "1.\t\ta<br>2.\t\tb<br>".
					sb.append((j+1)+".\t\t"+line).append("<br>");
				}
			} else {
				for (int j = 0;j < lines.length; j++) {
					String line = lines[j];
					sb.append(line).append("<br>");
				}
			}
			mContentTextReplace = sb.toString();
			mHandler.post(new Runnable() {
				public void run() {
					mProgress.setVisibility(View.GONE);
					// Views may only be touched on the main thread, which is why this work is
					// posted.
					mContent.setText(Html.fromHtml(mContentTextReplace));
					// The listener is added only after the text is shown.
					initClipText();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				public void run() {
					mProgress.setVisibility(View.GONE);
					Toast.makeText(ViewerHtmlActivity.this, R.string.cannot_read_file, Toast.LENGTH_SHORT)
							.show();
					finish();
				}
			});
		}
		isExecutin = false;
	}
	private void initClipText(){
		// One listener per screen, none once onDestroy has shut the executor down.
		if (clipBoard != null || mExecutor.isShutdown()) {
			return;
		}
		manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The listener is stored in clipBoard so onDestroy can remove it and later calls return
		// early.
		manager.addPrimaryClipChangedListener(clipBoard=new ClipBoardText(manager));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_file_pdf, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menuSave:
				saveFile();
				break;
			case R.id.menuOpen: {
				// Passes the title and then the file name to openHtmlInner.
				SearchUtils.openHtmlInner(ViewerHtmlActivity.this, mTitle, mFilename);
			}
			break;
			case R.id.menuShare:
				share();
				break;
			case R.id.menuNumber:
				// A toggle made while initText is running is refused with a toast rather than
				// queued.
				if(isExecutin){
					Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();
				} else {
					isShowLinesMenu = !isShowLinesMenu;
					MyUtils.putGlobalPrefBoolean(this,"show_lines", isShowLinesMenu);
					mProgress.setVisibility(View.VISIBLE);
					mExecutor.execute(new Runnable() {
						@Override
						public void run() {
							initText(false);
						}
					});
					// Makes onPrepareOptionsMenu run again, which swaps the number icon.
					invalidateOptionsMenu();
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	private void saveFile() {
		// Example: page "3" and title "Doc" give "3_Doc.txt".
		final String fileName = mPageLine +"_" +mTitle+".txt";
		// Saves the unmarked text, without bold or numbers.
		final String text = mContentText;
		final String savedStr=getString(R.string.file_txt_created)+fileName;
		final File dir = new File(Environment.getExternalStorageDirectory(),"All Text From Files");
        if (!dir.exists()) {
			dir.mkdirs();
		}
        final File file = new File(dir, fileName);
        final Context activity= this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(file.exists()){
						// Any existing file with this name is deleted, so a save overwrites it.
						file.delete();
					}
					OutputStream output = new FileOutputStream(file);
					IOUtils.write(text,output);
					
					// The result toast runs on the main thread; whether the file exists decides
					// which message is shown.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(file.exists()){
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
		}).start();
	}
	/**
	 * Makes the saved file known to the media index. KitKat and later use MediaScannerConnection;
	 * older versions broadcast ACTION_MEDIA_MOUNTED with a file URI.
	 */
	protected void scanFile(Context ctx, File file) {
		 String path = file.getAbsolutePath();
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		  MediaScannerConnection.scanFile(ctx, new String[] { path }, null, null);
		 } else {
		  sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path)));
		 }
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(isShowLinesMenu){
			// Takes the line-number item to be the third item of main_file_pdf; the blue icon
			// means numbers are on.
			menu.getItem(2).setIcon(R.drawable.ic_number_blue);
		} else {
			menu.getItem(2).setIcon(R.drawable.ic_number);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	private void share() {
		String  txt = mContentTextFull;
		if(clipBoard != null){
			String clipText = clipBoard.clipText();
			if(!TextUtils.isEmpty(clipText)){
				txt = clipText;
				// Setting an empty clip fires onPrimaryClipChanged, which leaves clipText as "".
				// The isEmpty check treats that as nothing copied, so the next share sends the
				// full text.
				clipBoard.resetText();
			}
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
		startActivity(Intent.createChooser(sendIntent, ""));
	}
	/**
	 * Keeps the text of the most recent copy so share() can send it.
	 */
	class ClipBoardText implements ClipboardManager.OnPrimaryClipChangedListener {
		private String clipText;
		private ClipboardManager manager;

		public ClipBoardText(ClipboardManager manager) {
			this.manager = manager;
		}
		public String clipText() {
			return clipText;
		}
		public void resetText() {
			ClipData clip = ClipData.newPlainText("", "");
			manager.setPrimaryClip(clip);
			clipText=null;
		}
		@Override
		public void onPrimaryClipChanged() {
			ClipData clip = manager.getPrimaryClip();
			// Uses the first item's text, or null when the clip has no items or no text.
			CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null;
			clipText = text != null ? text.toString() : null;
		}
	}
}
