/*
 * Indexes the text of the Word .doc files listed in a start-scan intent into a Lucene index in the
 * private "index_doc" directory, with one Lucene document per non-empty line of text.
 * getStringFromDocFile turns each file into plain text using Apache POI and a text-method XML
 * transform. onHandleIntent splits that text on newlines, adds and commits each line, and reports
 * progress to the notification and as broadcasts on BROADCAST_MAIN. mIsInProccess guards against a
 * second scan and is polled per line to cancel; files with text are recorded through
 * MySql.addScanningBook, and notifyDone posts the completion notice.
 */
package com.telrilio.mymediapro.search_text_pro;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.search_text.FileModel;
import com.telrilio.mymediapro.util.MyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.poi.hwpf.HWPFDocumentCore;
import org.apache.poi.hwpf.converter.WordToHtmlUtils;
import org.apache.poi.hwpf.converter.WordToTextConverter;

public class ScanningDocService extends ScanningTextFilesService {

    @Override
    public void onCreate() {
        super.onCreate();
        // A directory of its own keeps .doc entries apart from the "index_book" index.
        mIndexDir = getDir("index_doc", Context.MODE_PRIVATE);
    }

    @Override
    protected void notifyDone() {
        // Builds the same completion notice as the book scanner but with the scanning_doc title:
        // the progress bar is removed, a tap dismisses it, and the default sound plays.
        mBuilder.setOngoing(false);
        mBuilder.setContentTitle(getString(R.string.scanning_doc));
        mBuilder.setContentText(getString(R.string.scanning_complete));
        mBuilder.setProgress(0, 0, false);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setAutoCancel(true);
        Uri soundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent is ignored if it has no action or arrives while a scan is running; only
        // ACTION_START_SCAN is handled.
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (!mIsInProccess.get()) {
                if (action.equals(ACTION_START_SCAN)) {
                    init();
                    mIsInProccess.set(true);
                    mOwnsScan = true;
                    // A null writer after init aborts the request and clears the flag so a later
                    // request can start.
                    if (mWriter == null) {
                        sendBroadcast(new Intent(BROADCAST_MAIN)
                                .putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                        ACTION_SCAN_ABORT));
                        mIsInProccess.set(false);
                        return;
                    }
                    ArrayList<FileModel> list = intent.getParcelableArrayListExtra("EXTRA_PARAM");
                    if (list != null && !list.isEmpty()) {
                        Log.i("list", list.toString());
                        // filesCount is reported as EXTRA_SIZE and drops only after a file with
                        // non-empty text gets through its line loop.
                        int filesCount = list.size();
                        for (int i = 0; i < list.size(); i++) {
                            try {
                                FileModel model = list.get(i);
                                String data = model.getData();
                                String name = model.getTitle();
                                // Stored in the "mime" field of every line document for this file.
                                String mimeType = "application/msword";
                                if (TextUtils.isEmpty(data)) {
                                    continue;
                                }
                                File f = new File(data);
                                if (!f.exists() || !f.canRead()) {
                                    continue;
                                }
                                if (TextUtils.isEmpty(name))
                                    name = System.currentTimeMillis() + "";
                                // No 0% broadcast is sent before extraction. This one intent
                                // carries every line's progress, and its extras are overwritten
                                // each time.
                                Intent progressIntent = new Intent(BROADCAST_MAIN)
                                        .putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                                ACTION_SCAN_ITEM_IN_PROGRESS);

                                // An empty result means either no text or a failed conversion,
                                // because getStringFromDocFile returns "" on any exception. Both
                                // go to the else branch: an ABORT broadcast, no record and no
                                // filesCount decrement.
                                String text = getStringFromDocFile(f);
                                Field fName = null, fPath = null, fMime = null;
                                boolean hasText = false;
                                if (!TextUtils.isEmpty(text)) {
                                    // each line of the extracted text is indexed as its own "page"
                                    String[] split = text.split("\n");
                                    // String.split drops trailing empty strings. "a\n\nb" gives
                                    // three entries: the empty middle one is skipped with no
                                    // progress update, and "b" is stored as page 3. Text made only
                                    // of newlines gives no entries, so hasText stays false.
                                    int pageCount = split.length;
                                    for (int j = 0; j < split.length; j++) {
                                        // Cancellation is checked per line. Lines already
                                        // committed are deleted from the index, and the file is not
                                        // recorded in the database.
                                        if (!mIsInProccess.get()) {
                                            // This removes every document with this path,
                                            // including lines committed earlier in this run.
                                            mWriter.deleteDocuments(new Term("path", data));
                                            closeWriter();
                                            stopScan(this);
                                            notifyRemove();
                                            sendBroadcast(new Intent(BROADCAST_MAIN)
                                                    .putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                                            ACTION_SCAN_DONE));
                                            return;
                                        }
                                        String line = split[j];
                                        if (TextUtils.isEmpty(line)) {
                                            continue;
                                        }
                                        // The fields are rebuilt for each line, but their values
                                        // stay the same throughout the file.
                                        fName = new Field("name", name, Field.Store.YES, Field.Index.NOT_ANALYZED);
                                        fPath = new Field("path", data, Field.Store.YES, Field.Index.NOT_ANALYZED);
                                        fMime = new Field("mime", mimeType, Field.Store.YES, Field.Index.NOT_ANALYZED);
                                        Document doc;
                                        // Set before the add, so the file counts as having text
                                        // even if the add or commit throws.
                                        hasText = true;
                                        try {
                                            doc = new Document();
                                            doc.add(fName);
                                            doc.add(fPath);
                                            doc.add(fMime);
                                            doc.add(new Field("page", String.valueOf(j + 1), Field.Store.YES, Field.Index.NOT_ANALYZED));
                                            doc.add(new Field("contents", line, Field.Store.YES, Field.Index.ANALYZED));
                                            mWriter.addDocument(doc);
                                            mWriter.commit();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // j is zero-based, so the last line reports with j =
                                        // pageCount - 1.
                                        int percent = MyUtils.getPercentage(j, pageCount);
                                        notify(percent, name);
                                        sendBroadcast(progressIntent
                                                .putExtra("com.telrilio.mymediapro.EXTRA_NAME", name + "\n")
                                                .putExtra("com.telrilio.mymediapro.EXTRA_SIZE", filesCount)
                                                .putExtra("com.telrilio.mymediapro.EXTRA_PERCENT", percent)
                                        );
                                    }
                                    // A file with at least one non-empty line is recorded.
                                    // Otherwise an ABORT broadcast names it with the
                                    // no_text_in_book string.
                                    if (hasText) {
                                        MySql.addScanningBook(this, model);
                                        Log.i(TAG, "addScanningBook");
                                    } else {
                                        notifyRemove();
                                        sendBroadcast(new Intent(BROADCAST_MAIN)
                                                .putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                                        ACTION_SCAN_ABORT)
                                                .putExtra("EXTRA_PARAM", getString(R.string.no_text_in_book) + name));
                                    }
                                    filesCount--;

                                } else {
                                    notifyRemove();
                                    sendBroadcast(new Intent(BROADCAST_MAIN)
                                            .putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                                    ACTION_SCAN_ABORT)
                                            .putExtra("EXTRA_PARAM", getString(R.string.no_text_in_book) + name));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Reached after the whole list, and also for a null or empty one; the writer
                    // is closed after the completion notice.
                    mIsInProccess.set(false);
                    notifyDone();
                    closeWriter();
                    sendBroadcast(new Intent(BROADCAST_MAIN)
                            .putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                    ACTION_SCAN_DONE));

                }
            }
        }
    }

    /**
     * Converts a binary Word file to plain text. POI loads it as an HWPFDocumentCore,
     * WordToTextConverter writes its content into a new DOM, and a transformer with no stylesheet
     * serializes that DOM using the text output method. Returns "" instead of throwing on any
     * failure.
     */
    public static String getStringFromDocFile(File file) {
        org.w3c.dom.Document doc;
        String output = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            HWPFDocumentCore wordDocument = WordToHtmlUtils.loadDoc(fis);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.newDocument();
            WordToTextConverter converter = new WordToTextConverter(doc);
            converter.processDocument(wordDocument);
            StringWriter out = new StringWriter();
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            // The converter's DOM has an <html> root; the text method writes only its text.
            transformer.setOutputProperty(OutputKeys.METHOD, "text");
            transformer.transform(new DOMSource(converter.getDocument()), new StreamResult(out));
            output = out.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeQuietly ignores a null stream, which covers the case where the FileInputStream
            // constructor threw, and it suppresses errors on close.
            IOUtils.closeQuietly(fis);
        }
        return output;
    }

}
