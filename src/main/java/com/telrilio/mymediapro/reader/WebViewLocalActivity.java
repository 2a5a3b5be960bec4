package com.telrilio.mymediapro.reader;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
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

public class WebViewLocalActivity extends Activity{

	/**
	 * Path from the "path" extra. If it is empty, init() shows a toast and calls finish().
	 */
	private String mPath;
	private WebView mWebView;

	private ImageView mRefresh;
	private ObjectAnimator mRefreshAnimator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		init();
		setContentView(R.layout.activity_web_view);
		mRefresh = (ImageView) findViewById(R.id.refreshButton);
		ImageView back = (ImageView) findViewById(R.id.backButton);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewLocalActivity.this.finish();
			}
		});
		mRefreshAnimator = ObjectAnimator.ofFloat(mRefresh, "rotation",
				360.0f, 0.0f).setDuration(1000);
		mRefreshAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		mRefreshAnimator.setRepeatMode(ObjectAnimator.RESTART);
		mRefreshAnimator.setInterpolator(new AccelerateInterpolator());
		// The spin starts at once, because the load below begins within this same onCreate.
		mRefreshAnimator.start();

		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings setting = mWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setting.setAllowFileAccessFromFileURLs(false);
			setting.setAllowUniversalAccessFromFileURLs(false);
		}
		setting.setBuiltInZoomControls(true);
		setting.setSupportZoom(true);
		setting.setDisplayZoomControls(false);
		setting.setUseWideViewPort(true);
	    // With the wide viewport, a 1 percent scale is raised to the smallest zoom, so wide pages
	    // first show their full width.
	    mWebView.setInitialScale(1);
	    
		mWebView.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if(mRefresh != null){
					mRefreshAnimator.cancel();
					mRefresh.clearAnimation();
					mRefreshAnimator.start();
					mRefresh.setEnabled(false);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(mRefresh != null){
					mRefreshAnimator.cancel();
					mRefresh.clearAnimation();
					mRefresh.setEnabled(true);
				}
			}
		});
		String url = "file://"+mPath;
		Log.i("|||", ""+url);
		// The load is issued after the WebViewClient is installed, so onPageStarted and
		// onPageFinished fire for this first page.
		mWebView.loadUrl(url);
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloading fires onPageStarted again, which restarts the spin and disables the
				// button until the page finishes.
				mWebView.reload();
				Toast.makeText(WebViewLocalActivity.this, R.string.reload_page,Toast.LENGTH_SHORT).show();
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
		// A load still running never reaches onPageFinished, so the endless spin stops here.
		mRefreshAnimator.cancel();
		if(mWebView != null){
			mWebView.stopLoading();
			mWebView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Goes back within the WebView history first, and finishes with RESULT_OK only when there
		// is no earlier page.
		if (!mWebView.canGoBack()) {
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			finish();
		} else {
			mWebView.goBack();
		}
	}
}
