/*
 * Shows a Word-style document by converting it to an HTML file in the app cache and displaying
 * that file in a WebView. The source path comes from the "path" intent extra. The conversion runs
 * on a single-thread executor, and its outcome is posted back to the main thread through a
 * Handler: the HTML is loaded on success, and on failure a toast is shown and the activity closes.
 * A refresh icon spins from creation until the WebView reports a finished page, and each page
 * start spins it again. onDestroy cancels the spin, destroys and nulls the WebView so a late
 * conversion skips its load, and shuts down the executor.
 */
package com.telrilio.mymediapro.reader;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.vizhen.poihelper.SimpleWord2Html;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebViewDocActivity extends Activity {

	/**
	 * Source document path, read from the "path" extra in init() before the layout is set or the
	 * converter is built.
	 */
	private String mPath;
	private WebView mWebView;
	/**
	 * Absolute path of the generated HTML file; it is written on the executor thread and read
	 * later in the Runnable posted to the main thread.
	 */
	private String mOuthtmlFile;
	
	private ExecutorService mExecutor;
	/**
	 * Created on the main thread in onCreate, so the Runnables posted from the conversion run on
	 * the main thread, where the WebView and Toast must be used.
	 */
	private Handler mHandler;

	private ImageView mRefresh;
	private ObjectAnimator mRefreshAnimator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the display awake while the document is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init();
		setContentView(R.layout.activity_web_view);
		mRefresh = (ImageView) findViewById(R.id.refreshButton);

		mExecutor = Executors.newSingleThreadExecutor();
		mHandler = new Handler();
		
		ImageView back = (ImageView) findViewById(R.id.backButton);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewDocActivity.this.finish();
			}
		});

		mRefreshAnimator = ObjectAnimator.ofFloat(mRefresh, "rotation",
				360.0f, 0.0f).setDuration(1000);
		// The icon spins until a page-finished callback cancels it.
		mRefreshAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		mRefreshAnimator.setRepeatMode(ObjectAnimator.RESTART);
		mRefreshAnimator.setInterpolator(new AccelerateInterpolator());

		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings setting = mWebView.getSettings();
		setting.setBuiltInZoomControls(true);
		setting.setSupportZoom(true);
		setting.setDisplayZoomControls(false);
		setting.setJavaScriptEnabled(true);
		setting.setUseWideViewPort(true);
		setting.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setting.setAllowFileAccessFromFileURLs(false);
			setting.setAllowUniversalAccessFromFileURLs(false);
		}
		// Together with the wide viewport, a scale of 1 percent is raised to the WebView's
		// smallest zoom, so the page opens zoomed out to its full width.
		mWebView.setInitialScale(1);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (mRefresh != null) {
					mRefreshAnimator.cancel();
					mRefresh.clearAnimation();
					mRefreshAnimator.start();
					mRefresh.setEnabled(false);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (mRefresh != null) {
					mRefreshAnimator.cancel();
					mRefresh.clearAnimation();
					mRefresh.setEnabled(true);
				}
			}
		});

		String url = "file://"+mPath;
		
		Log.i("|||", ""+url);
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.reload();
				Toast.makeText(WebViewDocActivity.this, R.string.reload_page,Toast.LENGTH_SHORT).show();
			}

		});
		// The spin starts before any page loads and refresh stays disabled, because the conversion
		// must finish before there is anything to reload.
		mRefreshAnimator.start();
		mRefresh.setEnabled(false);
		
		// Convert the document to HTML off the main thread, then load the result
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				initDoc();
			}

			private void initDoc() {
				File cachDir = getCacheDir();
				// Every conversion writes to the same cache name, so an earlier result is deleted
				// and an empty file is created for the converter to fill.
				File file = new File(cachDir, "test.html");
				if (file.exists()) {
					file.delete();
				}
				try {
					file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}

				mOuthtmlFile = file.getAbsolutePath();
				// Takes the source path, the output HTML path and the cache directory path, and
				// word2Html() reports whether the conversion succeeded.
				SimpleWord2Html simpleWord2Html = new SimpleWord2Html(mPath, mOuthtmlFile, cachDir.getAbsolutePath());
				final boolean wordToHtml = simpleWord2Html.word2Html();
				
				if (wordToHtml) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(mWebView != null){
								mWebView.loadUrl("file:///"+mOuthtmlFile);
							}
						}
					});
				}else{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WebViewDocActivity.this, R.string.cannot_read_file, Toast.LENGTH_SHORT).show();
							WebViewDocActivity.this.finish();
						}
					});
				}
				
				
			}
		});
		

	}

	protected void init() {
		mPath = getIntent().getStringExtra("path");
		if(TextUtils.isEmpty(mPath)){
			Toast.makeText(this, R.string.cannot_read_file, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	protected void onDestroy() {
		// A conversion or load still running never reaches onPageFinished, so the endless spin
		// stops here.
		mRefreshAnimator.cancel();
		if(mWebView != null){
			mWebView.stopLoading();
			mWebView.destroy();
			// A conversion finishing later then skips its loadUrl.
			mWebView = null;
		}
		if(mExecutor != null){
			mExecutor.shutdownNow();
		}
		super.onDestroy();
	};
	
	@Override
	public void onBackPressed() {
		// Back first steps through the WebView's page history. Only when no history remains does
		// it finish, returning the launching intent with RESULT_OK.
		if (!mWebView.canGoBack()) {
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			finish();
		} else {
			mWebView.goBack();
		}
	}
	


}
