/*
 * Indexes plain text files line by line into a Lucene index in the private directory "index". It
 * also supplies the lifecycle, notification, writer and stop helpers that the HTML subclass
 * reuses. onCreate puts the service in the foreground and takes a partial wake lock for the
 * service's whole life, released in onDestroy. Each start intent calls init() to open the
 * IndexWriter and a fresh notification builder, then walks the FileModel list and adds one
 * committed document per non-empty line. The static AtomicBoolean mIsInProccess, shared by all
 * instances and subclasses, marks a running scan: start requests are dropped while it is set,
 * stopScan clears it, and the line loop checks it to abort. Results leave as BROADCAST_MAIN
 * broadcasts whose EXTRA_ACTION extra holds one of the ACTION constants.
 */
package com.telrilio.mymediapro.search_text_pro;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.MainActivity;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.search_text.FileModel;
import com.telrilio.mymediapro.util.MyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

public class ScanningTextFilesService extends IntentService {

    /**
     * Replaced by every getNotification call; notify and notifyDone change this builder and post
     * it under NOTIFY_ID.
     */
    protected NotificationCompat.Builder mBuilder;

    protected NotificationManager mNotifyManager;

    /**
     * Opened per scan by initWriter and closed by closeWriter; it is null when opening failed.
     */
    protected IndexWriter mWriter;

    /**
     * Set in onCreate; a subclass may overwrite it after super.onCreate and before init() opens
     * the writer.
     */
    protected File mIndexDir;

    /**
     * One id serves the foreground notification and every progress update, so each post replaces
     * the same notification and notifyRemove cancels it.
     */
    protected static int NOTIFY_ID = 123456789;

    protected static final String TAG = "MyService";

    protected PowerManager.WakeLock wakeLock;

    protected static final AtomicBoolean mIsInProccess=new AtomicBoolean();
    // True in the instance that started the scan the flag stands for.
    protected boolean mOwnsScan;

    /**
     * ACTION_START_SCAN is compared with the incoming intent's action; the other ACTION values
     * travel in the EXTRA_ACTION extra of broadcasts sent with BROADCAST_MAIN as their action.
     */
    public static final String ACTION_START_SCAN="com.telrilio.fastsearchtextpro.ACTION_START_SCAN";

    public static final String ACTION_SCAN_DONE="com.telrilio.fastsearchtextpro.ACTION_SCAN_DONE";

    public static final String ACTION_SCAN_ABORT="com.telrilio.fastsearchtextpro.ACTION_SCAN_ABORT";

    public static final String ACTION_SCAN_ITEM_IN_PROGRESS="com.telrilio.fastsearchtextpro.ACTION_SCAN_IN_PROGRESS";

    public static final String ACTION_SCAN_CANCEL="com.telrilio.fastsearchtextpro.ACTION_SCAN_CANCEL";

    public static final String BROADCAST_MAIN="com.telrilio.fastsearchtextpro.BROADCAST_MAIN";



    /**
     * Both constructors give the IntentService worker thread the name TAG.
     */
    public ScanningTextFilesService(String name) {
        super(TAG);
    }

    public ScanningTextFilesService() {
        super(TAG);
    }

    @Override
    public void onDestroy() {

        // Because the flag is static, it would otherwise outlive this instance and keep
        // isScanning() true. An instance that only dropped a start request leaves it alone, so
        // it does not cancel the scan another service is running.
        if (mOwnsScan) mIsInProccess.set(false);

        // The wake lock taken in onCreate has no timeout, so releasing it here ends it.
        if (wakeLock!=null)

            wakeLock.release();

        super.onDestroy();

    }


    protected void notifyRemove()
    {

        mNotifyManager.cancel(NOTIFY_ID);

    }

    protected void notifyDone()
    {
        mBuilder.setOngoing(false);
        mBuilder.setContentTitle(getString(R.string.scanning_txt));
        mBuilder.setContentText(getString(R.string.scanning_complete));
        mBuilder.setProgress(0,0,false);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setAutoCancel(true);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * Shows a determinate bar out of 100 with the file name as the title.
     */
    protected void notify(int progress,String bookName)
    {
        mBuilder.setContentTitle(bookName+"");
        mBuilder.setContentText(getString(R.string.scanning_in_progress)+" "+progress+"%");
        mBuilder.setProgress(100, progress, false);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * Must run once per start request, before the writer or builder is used.
     */
    protected void init()
    {
        initWriter();

        getNotification();
    }



    @Override
    public void onCreate() {
        super.onCreate();

        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mIndexDir = getDir("index", Context.MODE_PRIVATE);

        // getNotification posts through mNotifyManager, so startForeground has to come after that
        // field is set.
        startForeground(NOTIFY_ID, getNotification());

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        // A partial wake lock keeps the CPU running while the screen is off, for as long as this
        // service instance lives.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakeLock");

        wakeLock.acquire();

    }


    protected Notification getNotification()
    {
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.scanning_books)).setContentText(getString(R.string.scanning_in_progress));
        Intent notificationIntent = new Intent(this,MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens MainActivity as a launcher entry.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        mBuilder.setContentIntent(pendingNotificationIntent);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        // The progress bar stays indeterminate until the first notify call sets a percentage.
        mBuilder.setProgress(0, 0, true);
        mBuilder.setOngoing(true);
        Notification notification = mBuilder.build();
        mNotifyManager.notify(NOTIFY_ID, notification);

        return notification;
    }



    protected void initWriter()
    {
        // Reset first, so a failed open shows up as null rather than leaving the writer from an
        // earlier scan.
        mWriter = null;
        try {

            // This constructor creates the index if it is missing and appends to it otherwise. If
            // it fails, the exception is printed and mWriter stays null.
            mWriter = new IndexWriter(new SimpleFSDirectory(mIndexDir),
                    new StandardAnalyzer(Version.LUCENE_30), IndexWriter.MaxFieldLength.UNLIMITED);
        }
        catch (CorruptIndexException e) {

            e.printStackTrace();
        } catch (LockObtainFailedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action=intent.getAction();

        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Requests that arrive while a scan is running are dropped, not queued.
        if (mIsInProccess.get())
        {
            return;
        }

        if (!action.equals(ACTION_START_SCAN)) {

            return;
        }

        init();

        mIsInProccess.set(true);
        // Marks this instance as the one whose onDestroy may clear the shared flag.
        mOwnsScan = true;

        if (mWriter==null)
        {


            sendBroadcast(new Intent(BROADCAST_MAIN).
                            putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                    ACTION_SCAN_ABORT)
            );

            mIsInProccess.set(false);



            return;

        }

        // The files to scan come as a Parcelable list under "EXTRA_PARAM".
        ArrayList<FileModel> list = intent.getParcelableArrayListExtra("EXTRA_PARAM");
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

        // Sent as EXTRA_SIZE and lowered after each file whose lines were walked, so it counts the
        // files left including the current one.
        int size=list.size();

        for(int i=0;i<list.size();i++) {

            try {

                FileModel book=list.get(i);

                String path=book.getData();

                String name=book.getTitle();

                String mime=book.getMime();

                if (TextUtils.isEmpty(path)) {

                    continue;

                }

                File file = new File(path);

                if(!file.exists()||!file.canRead())
                    
                    continue;


                if (TextUtils.isEmpty(name)) {
                    name=System.currentTimeMillis()+"";
                }

                // A model without a mime type stores "" so the mime field always has a value.
                if (TextUtils.isEmpty(mime)) {
                    mime="";
                }

                // getStringFromFile gives an empty list when reading fails, so an unreadable or
                // empty file is skipped here without any broadcast.
                List<String> pages=getStringFromFile(path);

                if(pages==null||pages.isEmpty()) {

                    continue;

                }

                Log.i("extractText()", pages.toString());

                Intent progressIntent = new Intent(BROADCAST_MAIN).
                        putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                ACTION_SCAN_ITEM_IN_PROGRESS);



                Field Name = new Field("name", name, Field.Store.YES, Field.Index.NOT_ANALYZED);
                Field Path = new Field("path", path, Field.Store.YES, Field.Index.NOT_ANALYZED);
                Field Mime = new Field("mime", mime, Field.Store.YES, Field.Index.NOT_ANALYZED);
                boolean hastext=false;
                final int pagesSize = pages.size();
                for (int p = 0; p < pages.size();p++) {

                    String page=pages.get(p);

                    // scan was stopped from outside
                    if(!mIsInProccess.get()) {

                        // the stopped file's lines go, as it is not recorded as scanned
                        mWriter.deleteDocuments(new Term("path", path));

                        closeWriter();

                        // stopScan clears the flag again and sends ABORT with the stop_scan
                        // message, so receivers get ABORT and then the DONE below.
                        stopScan(this);

                        notifyRemove();

                        sendBroadcast(new Intent(BROADCAST_MAIN).
                                        putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                                ACTION_SCAN_DONE)
                        );

                        return;
                    }

                    if(TextUtils.isEmpty(page)) {

                        continue;

                    }
                    else
                    {

                        hastext=true;
                    }

                    // Line numbers follow the list index even across skipped empty lines: ["a",
                    // "", "b"] yields documents with pages "1" and "3".
                    Field Page = new Field("page", String.valueOf(p+1), Field.Store.YES, Field.Index.NOT_ANALYZED);
                    Field Corpus = new Field("contents", page, Field.Store.YES, Field.Index.ANALYZED);

                    try {

                        Document doc = new Document();

                        doc.add(Name);

                        doc.add(Path);

                        doc.add(Mime);

                        doc.add(Page);

                        doc.add(Corpus);

                        mWriter.addDocument(doc);

                        // One commit per line: every indexed line is persisted before the next one
                        // starts.
                        mWriter.commit();

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }



                    // The line index and this file's line count set the percentage shown in both
                    // the notification and the broadcast.
                    int percent= MyUtils.getPercentage(p,pagesSize);

                    notify(percent,name);

                    progressIntent.putExtra("com.telrilio.mymediapro.EXTRA_NAME" , name+"\n")
                            .putExtra("com.telrilio.mymediapro.EXTRA_SIZE", size)
                            .putExtra("com.telrilio.mymediapro.EXTRA_PERCENT", percent);

                    sendBroadcast(progressIntent);



                }

                // Only a file with at least one non-empty line is recorded as scanned; otherwise
                // an ABORT names it and the scan continues.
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

            }
            catch (Exception e) {

                e.printStackTrace();
            }
        }


        // Cleared before notifyDone and the DONE broadcast so that isScanning() reads false by
        // then.
        mIsInProccess.set(false);

        notifyDone();


        closeWriter();



        sendBroadcast(new Intent(BROADCAST_MAIN).
                        putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                                ACTION_SCAN_DONE)
        );

    }
    /**
     * Only clears the flag and broadcasts. The running loop notices at its next line check and
     * does the cleanup itself. With no scan running, the ABORT broadcast is still sent.
     */
    public static void stopScan(Context ctx) {

            mIsInProccess.set(false);


            ctx.sendBroadcast(new Intent(BROADCAST_MAIN)
                    .putExtra("com.telrilio.mymediapro.EXTRA_ACTION",
                            ACTION_SCAN_ABORT)
                    .putExtra("EXTRA_PARAM",
                            ctx.getResources().getString(R.string.stop_scan))
            );

    }

    /**
     * Close failures are printed and mWriter keeps its reference, so the next scan's initWriter
     * replaces it.
     */
    protected void closeWriter()
    {
        try {

            if(mWriter!=null)

                mWriter.close();
        }
        catch (CorruptIndexException e) {

            e.printStackTrace();
        }
        catch (IOException e) {

            e.printStackTrace();
        }

    }

    /**
     * Reads the static flag, so it reports a scan started by any instance of this class or its
     * subclass.
     */
    public static boolean isScanning() {

        return mIsInProccess.get();
    }

    /**
     * Reads with the platform default charset and appends "\n" after every line, so "a\r\nb"
     * becomes "a\nb\n"; closing the reader also closes the stream.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {

            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * IOUtils.readLines returns the lines without their terminators. Without a detected encoding
     * it uses the platform default charset. If opening or reading throws, the initial empty list
     * is returned.
     */
    public static List<String> getStringFromFile(String path) {

        List<String> contents=new ArrayList<String>();

        File file = new File(path);

        FileInputStream fin = null;

        try {

            fin = new FileInputStream(file);

            String encoding= MyUtils.getEncodeing(file);

            if(encoding!=null)

                contents=IOUtils.readLines(fin,encoding);

            else
                contents=IOUtils.readLines(fin);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if(fin != null) {
            // The stream is closed whether reading succeeded or failed, and any error on close is
            // ignored.
            IOUtils.closeQuietly(fin);
        }

        return contents;

    }

}
