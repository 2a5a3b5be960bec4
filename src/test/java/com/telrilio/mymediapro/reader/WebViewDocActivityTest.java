/*
 * Copies a Word .doc from the test resources into the app's files folder, then starts
 * WebViewDocActivity with its path. The test polls for up to 30 s of real time for the WebView's
 * first load, idling the main looper so that the posted load can run. It then checks that the
 * loaded URL is the test.html page in the cache folder, and that the page holds the document's
 * text and an image reference to 0.png written next to it.
 */
package com.telrilio.mymediapro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.telrilio.mymediapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The plain framework Application replaces the one in the manifest for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewDocActivityTest {

    @Test
    public void wordDocumentIsConvertedAndLoadedAsHtml() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File doc = new File(app.getFilesDir(), "sample.doc");
        try (InputStream in = getClass().getResourceAsStream("/sample.doc")) {
            // REPLACE_EXISTING lets the copy overwrite a file left in place by an earlier run.
            Files.copy(in, doc.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = new Intent(app, WebViewDocActivity.class).putExtra("path", doc.getPath());
        WebViewDocActivity activity = Robolectric.buildActivity(WebViewDocActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);

        // The conversion runs on the activity's executor and posts the load back to the main thread.
        long deadline = System.currentTimeMillis() + 30000;
        // Real sleeps are needed because the conversion runs on another thread. On timeout the
        // loop ends with no URL, and the assertEquals below fails.
        while (shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        File html = new File(app.getCacheDir(), "test.html");
        assertEquals("file:///" + html.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
        String text = new String(Files.readAllBytes(html.toPath()), "UTF-8");
        assertTrue(text, text.contains("Second paragraph with"));
        // the embedded picture is written beside the page and referenced from it
        assertTrue(text, text.contains("src=\"" + new File(app.getCacheDir(), "0.png").getAbsolutePath() + "\""));
        // The picture must have actually been written with some content, not just referenced.
        assertTrue(new File(app.getCacheDir(), "0.png").length() > 0);
    }
}
