/*
 * Indexes the text of the PDF books listed in a start-scan intent into a Lucene index in the
 * private "index_book" directory, with one Lucene document per page. onCreate picks the directory
 * before any intent is handled. onHandleIntent calls init and needs mWriter to be set; it then
 * opens each file with MuPDFCore, joins each page's words into a string, and adds and commits that
 * page. Progress goes both to the notification and out as broadcasts on BROADCAST_MAIN. The
 * mIsInProccess flag blocks a second scan while one runs and is polled before every page to
 * cancel; books that yield text are recorded through MySql.addScanningBook.
 */
package com.telrilio.mymediapro.search_text_pro;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.artifex.mupdflib.MuPDFCore;
import com.artifex.mupdflib.TextWord;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.search_text.FileModel;
import com.telrilio.mymediapro.util.MyUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;

/**
 * Members not declared here, such as mWriter, mIsInProccess, mBuilder, init, closeWriter and the
 * broadcast constants, are inherited from ScanningTextFilesService.
 */
public class ScanningBooksService extends ScanningTextFilesService {

    @Override
    public void onCreate() {
        super.onCreate();
        // getDir creates the directory if it does not exist, and it is assigned here so it is in
        // place before any intent reaches onHandleIntent.
        mIndexDir = getDir("index_book", Context.MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent is ignored if it has no action, or if it arrives while mIsInProccess is true,
        // so a second start request during a scan is dropped, not queued. Only ACTION_START_SCAN
        // does any work.
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (!mIsInProccess.get()) {
                if (action.equals(ACTION_START_SCAN)) {
                    init();
                    mIsInProccess.set(true);
                    mOwnsScan = true;
                    // A null writer after init ends the request with an ABORT broadcast, and the
                    // flag is cleared so a later request can start again.
                    if (mWriter == null) {
                        sendBroadcast(new Intent(BROADCAST_MAIN)
                                .putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                        ACTION_SCAN_ABORT));
                        mIsInProccess.set(false);
                        return;
                    }
                    ArrayList<FileModel> list = intent.getParcelableArrayListExtra("EXTRA_PARAM");
                    // A null or empty list skips straight to the closing steps, so listeners still
                    // get ACTION_SCAN_DONE.
                    if (list != null && !list.isEmpty()) {
                        Log.i("list", list.toString());
                        // filesCount goes out as EXTRA_SIZE and drops only after a book gets
                        // through its page loop; skipped or failed books leave it unchanged. With
                        // three books where the first is indexed, the first reports 3 and the
                        // second reports 2.
                        int filesCount = list.size();
                        for (FileModel model : list) {
                            MuPDFCore core = null;
                            try {
                                String data = model.getData();
                                String name = model.getTitle();
                                String mimeType = "application/pdf";
                                // A book with no path, or one that is missing or unreadable, is
                                // skipped without any broadcast.
                                if (TextUtils.isEmpty(data)) {
                                    continue;
                                }
                                File f = new File(data);
                                if (!f.exists() || !f.canRead()) {
                                    continue;
                                }
                                // A missing title becomes the current time in milliseconds, so the
                                // stored name and the messages are never empty.
                                if (TextUtils.isEmpty(name))
                                    name = System.currentTimeMillis() + "";
                                // progressIntent is reused for every progress broadcast of this file.
                                // Each putExtra overwrites the previous value under the same key.
                                Intent progressIntent = new Intent(BROADCAST_MAIN)
                                        .putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                                ACTION_SCAN_ITEM_IN_PROGRESS);
                                // The first broadcast for a book has percent 0 and is sent before
                                // the PDF is opened.
                                sendBroadcast(progressIntent
                                        .putExtra("com.telrilio.mymediapro.EXTRA_NAME", name + "\n")
                                        .putExtra("com.telrilio.mymediapro.EXTRA_SIZE", filesCount)
                                        .putExtra("com.telrilio.mymediapro.EXTRA_PERCENT", 0));

                                // The core is released in the finally block whatever happens to
                                // this book, including exceptions.
                                core = new MuPDFCore(this, data);


                                if (core == null) {
                                    continue;
                                }
                                Field fName = null, fPath = null, fMime = null;
                                Document doc = null;
                                boolean hasText = false;
                                // These three fields are built once per book and added to every
                                // page document; only page and contents change from page to page.
                                fName = new Field("name", name, Field.Store.YES, Field.Index.NOT_ANALYZED);
                                fPath = new Field("path", data, Field.Store.YES, Field.Index.NOT_ANALYZED);
                                fMime = new Field("mime", mimeType, Field.Store.YES, Field.Index.NOT_ANALYZED);
                                int pageCount = core.countPages();
                                // Cancellation is checked before each page. Pages committed so far
                                // are deleted from the index, and the book is never passed to
                                // MySql.addScanningBook.
                                for (int i = 0; i < pageCount; i++) {
                                    if (!mIsInProccess.get()) {
                                        // scan was cancelled: release the core, close the index and stop
                                        if (core != null) {
                                            try {
                                                core.onDestroy();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // deleteDocuments removes every document whose path equals
                                        // this file's, so the pages already committed for this
                                        // book go, and so do any earlier entries for the same
                                        // path.
                                        mWriter.deleteDocuments(new Term("path", data));
                                        closeWriter();
                                        stopScan(this);
                                        notifyRemove();
                                        sendBroadcast(new Intent(BROADCAST_MAIN)
                                                .putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                                        ACTION_SCAN_DONE));
                                        return;
                                    }
                                    TextWord[][] textLines = core.textLines(i);
                                    // pages without text lines still report progress
                                    if (textLines != null) {
                                        // Each word is followed by a space and each line by a
                                        // newline, so lines "a b" and "c" become "a b \nc \n".
                                        StringBuilder builder = new StringBuilder();
                                        for (TextWord[] line : textLines) {
                                            for (TextWord word : line) {
                                                builder.append(word.getW() + " ");
                                            }
                                            builder.append("\n");
                                        }

                                        String contents = builder.toString();
                                        // This is true only when textLines has no lines at all,
                                        // because a line without words still adds "\n". Such a
                                        // page also sends no progress update.
                                        if (TextUtils.isEmpty(contents)) {
                                            continue;

                                        }
                                        try {
                                            // hasText is set before addDocument, so the book
                                            // counts as having text even if adding or committing
                                            // that page throws.
                                            hasText = true;
                                            doc = new Document();
                                            doc.add(fName);
                                            doc.add(fPath);
                                            doc.add(fMime);
                                            // Page numbers are stored one-based: i = 0 is stored
                                            // as "1".
                                            doc.add(new Field("page", String.valueOf(i + 1), Field.Store.YES,
                                                    Field.Index.NOT_ANALYZED));
                                            doc.add(new Field("contents", contents, Field.Store.YES,
                                                    Field.Index.ANALYZED));
                                            mWriter.addDocument(doc);
                                            // Committing after each page writes it to the index at
                                            // once, which is why cancelling must delete the pages
                                            // committed before it.
                                            mWriter.commit();
                                        } catch (CorruptIndexException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // i is the zero-based index of the page just handled, so the
                                    // last page reports with i = pageCount - 1.
                                    int percent = MyUtils.getPercentage(i, pageCount);
                                    // The notification and the broadcast both carry the new
                                    // percent; the broadcast repeats the name and the current
                                    // filesCount.
                                    notify(percent, name);
                                    sendBroadcast(progressIntent
                                            .putExtra("com.telrilio.mymediapro.EXTRA_NAME", name + "\n")
                                            .putExtra("com.telrilio.mymediapro.EXTRA_SIZE", filesCount)
                                            .putExtra("com.telrilio.mymediapro.EXTRA_PERCENT", percent)
                                    );
                                }
                                // Only a book with at least one indexed page is recorded.
                                // Otherwise an ABORT broadcast carries the no_text_in_book string
                                // followed by the name, and the scan goes on to the next book.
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
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (core != null) {
                                    try {
                                        core.onDestroy();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Reached after the whole list, and also for a null or empty one. The flag is
                    // cleared and the completion notification posted before the writer closes and
                    // DONE is broadcast.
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

    @Override
    protected void notifyDone() {
        mBuilder.setOngoing(false);
        mBuilder.setContentTitle(getString(R.string.scanning_books));
        mBuilder.setContentText(getString(R.string.scanning_complete));
        mBuilder.setProgress(0, 0, false);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setAutoCancel(true);
        Uri soundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
    }

}
