/*
 * Indexes the text of HTML files into its own Lucene index in the private directory "index_html",
 * reusing the base service's writer, notification and stop handling. onHandleIntent takes the
 * FileModel list from a start intent and, for each file, gets its body text from
 * getStringFromHtmlFile. It splits that text on newlines and adds one document per non-empty line,
 * holding name, path, the fixed mime "text/html", a 1-based page number and analyzed contents,
 * with a commit after each document. Progress goes to the shared notification and to
 * BROADCAST_MAIN broadcasts. The static mIsInProccess flag is checked before every line, so
 * clearing it from outside ends the run.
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
import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class ScanningHtmlService extends ScanningTextFilesService {


    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate sets mIndexDir to "index", so this reassignment has to come after it;
        // initWriter opens the writer later, inside init(), on whatever directory mIndexDir holds
        // by then.
        mIndexDir = getDir("index_" + "html", Context.MODE_PRIVATE);
    }

    @Override
    protected void notifyDone() {
        mBuilder.setOngoing(false);
        mBuilder.setContentTitle(getString(R.string.scanning_web));
        mBuilder.setContentText(getString(R.string.scanning_complete));
        mBuilder.setProgress(0, 0, false);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setAutoCancel(true);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action=intent.getAction();

        if (TextUtils.isEmpty(action)) {
            return;
        }

        // The flag is static, so a scan running in any instance makes this request drop without
        // opening a writer or setting mOwnsScan.
        if (mIsInProccess.get())
        {
            return;
        }

        if (!action.equals(ACTION_START_SCAN)) {

            return;
        }

        // init() opens mWriter and builds a fresh mBuilder, and both are used below, so it must
        // run before anything else touches them.
        init();

        mIsInProccess.set(true);
        mOwnsScan = true;

        // The writer could not be opened, so the scan aborts at once; nothing was opened, so there
        // is nothing to close.
        if (mWriter == null) {

            sendBroadcast(new Intent(BROADCAST_MAIN).
                            putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                     ACTION_SCAN_ABORT));

            mIsInProccess.set(false);

            return;

        }



        ArrayList<FileModel> list = intent.getParcelableArrayListExtra("EXTRA_PARAM");
        // A missing or empty list still ends like a finished scan: the completion notification,
        // the writer closed and a DONE broadcast.
        if (list==null||list.isEmpty()) {

            mIsInProccess.set(false);

            notifyDone();

            closeWriter();

            sendBroadcast(new Intent(BROADCAST_MAIN).
                            putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                    ACTION_SCAN_DONE)
                           );
            return;

        }

        Log.i("list", list.toString());

        // Counts down once per file whose lines were walked, so EXTRA_SIZE holds the files left
        // including the current one. With three files the broadcasts carry 3, then 2, then 1; a
        // file skipped by continue does not lower it.
        int size=list.size();

        for (int i = 0; i < list.size(); i++) {

            try {
                FileModel book = list.get(i);

                String path = book.getData();

                String name = book.getTitle();

                String mime = "text/html";

                if (TextUtils.isEmpty(path)) {
                    Log.i("|||", "empty path");
                    continue;
                }

                File file = new File(path);

                if (!file.exists() || !file.canRead()) {
                    Log.i("|||", "!file.exists()");

                    continue;

                }


                // A file with no title gets the current time in milliseconds as its name, so the
                // name field is never empty.
                if (TextUtils.isEmpty(name)) {
                    name = System.currentTimeMillis() + "";
                }

                String corpus = getStringFromHtmlFile(path);

                if (TextUtils.isEmpty(corpus))
                {


                    // A file with no text drops the progress notification and sends ABORT with a
                    // message naming the file, but the loop goes on with the next file.
                    notifyRemove();

                    sendBroadcast(new Intent(BROADCAST_MAIN).
                            putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                    ACTION_SCAN_ABORT)
                            .putExtra("EXTRA_PARAM",
                                    getString(R.string.no_text_in_book) + name));


                    continue;
                }

                Intent progressIntent = new Intent(BROADCAST_MAIN).
                        putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                ACTION_SCAN_ITEM_IN_PROGRESS);


                // These three fields are built once per file and added to every line's document.
                // They are not analyzed, so the exact path string matches the Term used for
                // deletion below.
                Field Name = new Field("name", name, Field.Store.YES, Field.Index.NOT_ANALYZED);
                Field Path = new Field("path", path, Field.Store.YES, Field.Index.NOT_ANALYZED);
                Field Mime = new Field("mime", mime, Field.Store.YES, Field.Index.NOT_ANALYZED);
                boolean hastext=false;
                // every line of the text is indexed as its own page
                String[] pages=corpus.split("\n");

                final int pagesSize = pages.length;

                for (int p = 0; p < pages.length;p++) {

                    String page=pages[p];

                    // scan was stopped from outside
                    if (!mIsInProccess.get()) {
                        // Removes every document with this path, including lines already committed
                        // for it, so a partly indexed file leaves nothing behind; files finished
                        // earlier keep their entries. The return skips notifyDone, and the flag is
                        // already false.
                        mWriter.deleteDocuments(new Term("path", path));
                        closeWriter();
                        notifyRemove();
                        sendBroadcast(new Intent(BROADCAST_MAIN).putExtra("com.telrilio.mymediapro.EXTRA_ACTION", ACTION_SCAN_DONE));
                        return;
                    }

                    // Text from getStringFromHtmlFile has no empty lines once the whitespace is
                    // collapsed, so this mainly guards a corpus whose split still yields an empty
                    // string.
                    if(TextUtils.isEmpty(page)) {

                        continue;

                    }
                    else
                    {

                        hastext=true;
                    }


                    // The page number is the line's index plus one, so the first line, at p = 0,
                    // is stored as "1".
                    Field Page = new Field("page", String.valueOf(p+1), Field.Store.YES, Field.Index.NOT_ANALYZED);
                    // Only contents is analyzed, so StandardAnalyzer tokens make the text
                    // searchable while the other fields match exactly.
                    Field Corpus = new Field("contents", page, Field.Store.YES, Field.Index.ANALYZED);

                    try {

                        Document doc = new Document();

                        doc.add(Name);

                        doc.add(Path);

                        doc.add(Mime);

                        doc.add(Page);

                        doc.add(Corpus);

                        mWriter.addDocument(doc);

                        // Committing after each line makes it visible in the index at once. A
                        // failure on one line is printed and the loop moves to the next, with
                        // hastext already set.
                        mWriter.commit();

                    } catch (CorruptIndexException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                    // The percentage comes from MyUtils.getPercentage, using the line index and
                    // the line count of this file only.
                    int percent= MyUtils.getPercentage(p,pagesSize);

                    notify(percent,name);

                    // progressIntent is reused for every page; each send overwrites the name, size and
                    // percent extras.
                    progressIntent.putExtra("com.telrilio.mymediapro.EXTRA_NAME" , name+"\n")
                            .putExtra("com.telrilio.mymediapro.EXTRA_SIZE" ,size)
                            .putExtra("com.telrilio.mymediapro.EXTRA_PERCENT", percent);

                    sendBroadcast(progressIntent);



                }


                // The file is recorded in the database only when at least one non-empty line went
                // through the indexing step.
                if(hastext)
                {
                    MySql.addScanningBook(this, book);
                    Log.i(TAG,"addScanningBook");
                }
                else
                {

                    notifyRemove();

                    sendBroadcast(new Intent(BROADCAST_MAIN).
                            putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                    ACTION_SCAN_ABORT)
                            .putExtra("EXTRA_PARAM",
                                    getString(R.string.no_text_in_book) + name));

                }



                size--;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The flag is cleared before the broadcasts, so isScanning() is already false when
        // receivers get DONE.
        mIsInProccess.set(false);

        notifyDone();

        closeWriter();



        sendBroadcast(new Intent(BROADCAST_MAIN).
                putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                        ACTION_SCAN_DONE));



    }


    /**
     * Returns the body text of the file, one line per block or line break, or "" when parsing
     * fails or there is no body; it never returns null. It falls back to UTF-8 when no charset
     * is detected.
     */
    public static String getStringFromHtmlFile(String path) {

        try {


            org.jsoup.nodes.Document doc = null;

            String contents = "";

            File file = new File(path);

            String charset = null;

            try {

                // If charset detection throws, charset stays null and parsing falls back to UTF-8
                // below.
                charset = MyUtils.getEncodeing(file);

            } catch (Exception e) {

                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(charset))

                doc = Jsoup.parse(file, charset);
            else
                doc = Jsoup.parse(file, "utf-8");

            if (doc == null) {


                Log.i("|||", "doc is null");

            } else {

                Log.i("|||", "doc is not null");

                Element body = doc.body();

                if (body == null) {

                    Log.i("|||", "body is null");

                } else {

                    // Blocks and <br> end a line (wholeText keeps newlines, text() drops them);
                    // spaces around line breaks and blank lines are dropped.
                    body.select("p,div,li,tr,td,h1,h2,h3,h4,h5,h6").before("\n").after("\n");
                    // Example: a body of "<p>a</p>  <p>b</p>" becomes "\na\n  \nb\n" after the
                    // inserted newlines. The regex folds each newline and the whitespace around it
                    // into one "\n", giving "\na\nb\n", and trim leaves "a\nb".
                    contents = body.wholeText().replaceAll("\\s*\n\\s*", "\n").trim();

                    return contents;

                }
            }


        } catch (Exception e) {
            // Any failure while reading or parsing, such as an IOException from Jsoup.parse, ends
            // with an empty string.
            e.printStackTrace();

            try {
                return "";
            } catch (Exception x) {
                x.printStackTrace();
            }


        }
        return "";

    }



}
