/*
 * Shows text passed in the "content" extra, with the "h_text" highlight in bold and optional line
 * numbers, and lets the user save, share or reopen the source at its page. onCreate reads the
 * extras and reader preferences and queues initText on a single-thread executor. initText escapes
 * and marks up the text off the main thread and posts it through mHandler to the TextView, then
 * adds a clipboard listener. share() prefers text copied since then over the full text. The
 * line-number toggle reruns initText on the same executor, guarded by isExecutin.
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

public class ViewerPdfActivity extends Activity {
	private Handler mHandler;
	private ProgressBar mProgress;
	private ExecutorService mExecutor;
	
	private String mContentText;
	/**
	 * Volatile because the executor thread writes it and the main-thread runnable reads it.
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
	 * Full plain text that share() falls back to.
	 */
	private volatile String mContentTextFull;
	private String mFilename;
	/**
	 * True while initText runs; the number toggle is refused meanwhile.
	 */
	private volatile boolean isExecutin ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewer);
		
		// The "show_lines" preference is shared with the HTML viewer.
		isShowLinesMenu = MyUtils.getGlobalPrefBoolean(this,"show_lines", false);
		Intent i = getIntent();
		mContentHighlight = i.getStringExtra("h_text");
		// The page comes from "start_page"; it prefixes the title and the saved file name, and it
		// is passed on when the PDF is reopened.
		mPageLine = i.getStringExtra("start_page");
		mQuery = i.getStringExtra("query");
		mContentText = i.getStringExtra("content");
		mFilename = i.getStringExtra("fileName");
		mContent = (TextView) findViewById(R.id.content);
		mTitle = i.getStringExtra("title");
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mHandler = new Handler();
		// A single worker thread runs each initText after the previous one.
		mExecutor = Executors.newSingleThreadExecutor();
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Sets a title first so one shows even if the calls in the try throw. Example: "(12)
			// Report".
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
				e.printStackTrace();
			}
		}
		final int readerColor = MyUtils.getGlobalPrefInt(this, ViewerTextActivity.PREF_READER_COLOR, getResources().getColor(R.color.gray_dark));
		final int readerSize = MyUtils.getGlobalPrefInt(this, ViewerTextActivity.PREF_READER_SIZE, 14);
		// Reader size in sp, default 14, with colour from the same preferences.
		mContent.setTextSize(readerSize);
		mContent.setTextColor(readerColor);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				initText(true);
			}
		});
	}
	@Override
	protected void onDestroy() {
		// Stops the worker thread. initClipText checks isShutdown so a late post adds no listener.
		mExecutor.shutdownNow();
		if (clipBoard != null) {
			// Removing the listener releases this activity from the clipboard service.
			manager.removePrimaryClipChangedListener(clipBoard);
		}
		super.onDestroy();
	}
	private void initText(boolean isFirstCall){
		isExecutin = true;
		StringBuilder sb = new StringBuilder() ;
		try {
			// Unlike the HTML viewer, nothing is read from disk here; the text comes from the
			// intent.
			mContentTextFull = mContentText;
			// Escaped so that Html.fromHtml below shows "<" and "&" in the text as they are. If the
			// "content" extra is absent, mContentText is null and this throws; the outer catch then
			// shows a toast and closes the viewer.
			mContentTextReplace = TextUtils.htmlEncode(mContentText);
			
			try {
				if(!TextUtils.isEmpty(mContentHighlight)){
					// Removes "<B>" and "</B>" so plain words are matched. Example: "<B>tax</B>"
					// becomes "tax".
					mContentHighlight = mContentHighlight.replaceAll("<B>", "").replaceAll("</B>", "");
					if(!TextUtils.isEmpty(mContentHighlight)){
						//REPLACE WITH <B></B>
						String highlight = TextUtils.htmlEncode(mContentHighlight);
						// Each exact, case-sensitive match of the escaped highlight is wrapped in
						// <b>.
						mContentTextReplace = mContentTextReplace.replace(highlight,"<b>"+highlight+"</b>");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Falls back to escaped text without bold.
				mContentTextFull = mContentText;
				mContentTextReplace  = TextUtils.htmlEncode(mContentText);
			}
			// Lines are joined with "<br>" because Html.fromHtml treats newlines as spaces.
			// Trailing empty lines vanish in split.
			String[] lines = mContentTextReplace.split("\n");
			if(isShowLinesMenu){
				for (int j = 0;j < lines.length; j++) {
					String line = lines[j];
					// Example: "x\ny" gives "1.\t\tx<br>2.\t\ty<br>".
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
					// Runs on the main thread, where views may be changed.
					mContent.setText(Html.fromHtml(mContentTextReplace));
					// The clipboard listener is added once the text is visible.
					initClipText();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				public void run() {
					mProgress.setVisibility(View.GONE);
					Toast.makeText(ViewerPdfActivity.this, R.string.cannot_read_file, Toast.LENGTH_SHORT)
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
		// Keeping the listener in clipBoard lets onDestroy remove it.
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
			case R.id.menuOpen:
				// Reopens the source with the file name, title and start page.
				SearchUtils.openPdfInner(ViewerPdfActivity.this, mFilename, mTitle, mPageLine);
				break;
		case R.id.menuShare:
			share();
			break;
			case R.id.menuNumber:
				// Refuses a toggle during a run instead of queueing another one.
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
					// Refreshes the menu so the number icon matches the new state.
					invalidateOptionsMenu();
				}
				break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	private void saveFile() {
		// Example: start page "5" and title "Book" give "5_Book.txt".
		final String fileName = mPageLine +"_" +mTitle+".txt";
		// Writes the intent text as received, without bold or line numbers.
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
						// An earlier file with this name is deleted, so the new text replaces it.
						file.delete();
					}
					OutputStream output = new FileOutputStream(file);
					IOUtils.write(text,output);
					
					// The toast is shown on the main thread, chosen by whether the file now
					// exists.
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
	 * Adds the file to the media index, through MediaScannerConnection on KitKat and later or an
	 * ACTION_MEDIA_MOUNTED broadcast before.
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
			// Index 2 is taken to be the line-number item of main_file_pdf.
			menu.getItem(2).setIcon(R.drawable.ic_number_blue);
		} else {
			menu.getItem(2).setIcon(R.drawable.ic_number);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	private void share() {
		// Sends copied text if any is waiting, otherwise the whole text.
		String  txt = mContentTextFull;
		if(clipBoard != null){
			String clipText = clipBoard.clipText();
			if(!TextUtils.isEmpty(clipText)){
				txt = clipText;
				// Clearing sets an empty clip; the listener then stores "", which isEmpty treats
				// as nothing copied.
				clipBoard.resetText();
			}
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
		startActivity(Intent.createChooser(sendIntent, ""));
	}
	/**
	 * Records the latest copied text for share().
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
			// Reads the first item of the new primary clip as text; a clip with no items, or whose
			// first item has no text, leaves clipText null.
			ClipData clip = manager.getPrimaryClip();
			CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null;
			clipText = text != null ? text.toString() : null;
		}
	}
}
