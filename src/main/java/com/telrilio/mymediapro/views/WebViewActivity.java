/*
 * Shows a web page in a WebView that has zoom and JavaScript enabled, opened from a URL read by
 * init, together with a refresh button that spins while a page loads. onCreate calls init, builds
 * the views and settings, hooks the WebViewClient that starts and stops the spin, then loads mUrl.
 * The back key walks the page history first and only ends the activity, with RESULT_OK, once there
 * is no history left.
 */
package com.telrilio.mymediapro.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;

public class WebViewActivity extends Activity {

    /**
     * Protected so a subclass can set it in its own init; it must be set before onCreate reaches
     * loadUrl.
     */
    protected String mUrl;
    private WebView mWebView;
    private ImageView mRefresh;
    private ObjectAnimator mRefreshAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen from turning off for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Called before any view exists, so an override can only set fields such as mUrl and must
        // not touch views.
        init();

        setContentView(R.layout.activity_web_view);

        mRefresh = (ImageView) findViewById(R.id.refreshButton);
        ImageView back = (ImageView) findViewById(R.id.backButton);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the back key, this button finishes without setting a result.
                finish();
            }
        });

        // One turn from 360 to 0 degrees every 1000 ms, restarting endlessly until it is
        // cancelled.
        mRefreshAnimator = ObjectAnimator.ofFloat(mRefresh, "rotation", 360f, 0f).setDuration(1000);
        mRefreshAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mRefreshAnimator.setRepeatMode(ValueAnimator.RESTART);
        mRefreshAnimator.setInterpolator(new AccelerateInterpolator());

        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings setting = mWebView.getSettings();
        setting.setBuiltInZoomControls(true);
        setting.setSupportZoom(true);
        setting.setDisplayZoomControls(false);
        setting.setJavaScriptEnabled(true);
        setting.setUseWideViewPort(true);

        // Together with the wide viewport, a scale of 1 makes the page open zoomed out as far as
        // allowed.
        mWebView.setInitialScale(1);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mRefresh != null) {
                    // Cancelled first so a load that starts while another is still spinning
                    // restarts the spin cleanly; the button is disabled until the load finishes.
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

        // The URL is the one init read; the WebViewClient is attached first so the spin starts
        // with this very load.
        mWebView.loadUrl(mUrl);
        mRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mWebView.reload();
                // The reload also triggers onPageStarted, which starts the spin and disables this
                // button.
                Toast.makeText(WebViewActivity.this, R.string.reload_page, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void init() {
        mUrl = getIntent().getStringExtra("url");
    }

    @Override
    protected void onDestroy() {
        // A load still running never reaches onPageFinished, so the endless spin stops here.
        mRefreshAnimator.cancel();
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Walks back through the page history, and once there is none left, returns the launching
        // intent with RESULT_OK.
        if (!mWebView.canGoBack()) {
            Intent intent = getIntent();
            setResult(RESULT_OK, intent);
            finish();
        } else {
            mWebView.goBack();
        }
    }
}
