// Stand-in for MuPDF's viewer activity (com.artifex.mupdflib.MuPDFActivity); the native MuPDF library is not served
// by any registry here. A plain viewer: it shows the document name and the text of the page it is opened at.
// Started with ACTION_VIEW, the PDF's path as data, and the extras "docname" and "start_page" (0-based).
package com.artifex.mupdflib;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MuPDFActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // A raw path (no scheme) is taken as it is; a file: Uri gives its path.
        String path = uri == null ? null : (uri.getScheme() == null ? uri.toString() : uri.getPath());
        String name = getIntent().getStringExtra("docname");
        if (name == null && uri != null) {
            name = uri.getLastPathSegment();
        }
        int page = getIntent().getIntExtra("start_page", 0);

        TextView nameView = new TextView(this);
        nameView.setText(name);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        TextView textView = new TextView(this);
        textView.setText(pageText(path, page));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(nameView);
        layout.addView(textView);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
        setTitle(name);
    }

    /** The words of the page, a line per text line; empty when the document cannot be read. */
    private String pageText(String path, int page) {
        if (path == null) {
            return "";
        }
        MuPDFCore core = null;
        StringBuilder builder = new StringBuilder();
        try {
            core = new MuPDFCore(this, path);
            TextWord[][] lines = core.textLines(page);
            if (lines != null) {
                for (TextWord[] line : lines) {
                    for (int i = 0; i < line.length; i++) {
                        builder.append(i == 0 ? "" : " ").append(line[i].getW());
                    }
                    builder.append("\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (core != null) {
                core.onDestroy();
            }
        }
        return builder.toString();
    }
}
