// Stand-in for MuPDF's MuPDFCore (com.artifex.mupdflib), whose native renderer is not served by any registry here.
// It opens the PDF with Apache PDFBox, counts its pages and reads each page's words with PDFTextStripper.
// updatePage draws a plain placeholder page (white with a border) instead of the page's content.
package com.artifex.mupdflib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore {
    private PDDocument mDocument;

    /** A handle for one rendering job. */
    public class Cookie {
    }

    /** Opens the PDF at path; throws when the file is missing or is not a PDF. */
    public MuPDFCore(Context context, String path) throws Exception {
        mDocument = PDDocument.load(new File(path));
    }

    public int countPages() {
        return mDocument.getNumberOfPages();
    }

    /** The text of the page (0-based) as lines of words; an empty array when the page has no text. */
    public synchronized TextWord[][] textLines(int pageIndex) {
        String text;
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(pageIndex + 1);
            stripper.setEndPage(pageIndex + 1);
            text = stripper.getText(mDocument);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        List<TextWord[]> lines = new ArrayList<TextWord[]>();
        for (String line : text.split("\r\n|\r|\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String[] words = trimmed.split("\\s+");
            TextWord[] lineWords = new TextWord[words.length];
            for (int i = 0; i < words.length; i++) {
                lineWords[i] = new TextWord(words[i]);
            }
            lines.add(lineWords);
        }
        return lines.toArray(new TextWord[lines.size()][]);
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of the page, scaled to pageW x pageH, into bm at (0, 0):
     * a white page with a grey border.
     */
    public synchronized void updatePage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
            int patchW, int patchH, Cookie cookie) {
        // The cookie and the page number are ignored, so every page looks the same and a job
        // cannot be aborted through its cookie as it can in MuPDF.
        Canvas canvas = new Canvas(bm);
        canvas.clipRect(0, 0, patchW, patchH);
        canvas.translate(-patchX, -patchY);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, pageW, pageH, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.GRAY);
        canvas.drawRect(1, 1, pageW - 1, pageH - 1, paint);
    }

    /** Closes the document; later calls do nothing. */
    public synchronized void onDestroy() {
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mDocument = null;
        }
    }
}
