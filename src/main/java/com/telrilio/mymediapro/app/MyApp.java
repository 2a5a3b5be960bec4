/*
 * Sets up process-wide state when the app process starts and then holds it for other components.
 * onCreate calls initState, which initializes CachUtil, MySettings and MyTheme, publishes this
 * object as the static instance, loads a genre map on a background thread, configures an analytics
 * tracker, and copies boolean preferences into static BaseActivity flags. onCreate then parses two
 * whitespace-separated extension lists from global preferences into the sets that isTextTypes and
 * isTextTypesScan consult. The object also keeps the player engine, its listener, the current
 * track id and a favorites map keyed by path.
 */
package com.telrilio.mymediapro.app;

import android.app.Application;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.loader.SqlLoader;
import com.telrilio.mymediapro.player_music.MyPlayerEngine;
import com.telrilio.mymediapro.player_music.MyPlayerEngineListener;
import com.telrilio.mymediapro.util.CachUtil;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MyApp extends Application {
    /**
     * Assigned in initState, so getInstance returns null until the application's onCreate has run.
     */
    private static MyApp instance;
    public static boolean isShowAds(BaseActivity baseActivity) {

        return true;
    }

    public static int getLoaderId(Fragment songsMedia) {
        return 0;
    }

    private GoogleAnalytics analytics;
    private Tracker tracker;
    /**
     * volatile, so an engine stored by setPlayer or created in getPlayerEngine is visible to other
     * threads.
     */
    private volatile MyPlayerEngine mPlayerEngine;
    private MyPlayerEngineListener mPlayerEngineListener;
    private HashSet<String> mTextType;
    private HashSet<String> mTextTypeScan;

    private MyImageUtil mMyImageUtil;
    /**
     * Assigned by the background thread started in initState and null until that load finishes;
     * volatile, so other threads see the finished map once it is assigned.
     */
    private volatile HashMap<String, String> mGenreMap;
    /**
     * Compared with equals in isPlayingSongLocal; replaced by setmCurrentTrackId.
     */
    private volatile String mCurrentTrackId = "";
    /**
     * Used as a concurrent set of paths: isFavorite checks only whether a key is present.
     */
    private ConcurrentHashMap<String, String> mFavoriteMap
            = new ConcurrentHashMap<String, String>();

    public MyApp() {
    }

    /**
     * Creates an empty set on demand, so callers get a non-null set even if onCreate's parsing
     * failed or has not run yet.
     */
    public HashSet<String> getTextTypeScan() {
        if (mTextTypeScan == null) {
            mTextTypeScan = new HashSet<String>();
        }
        return mTextTypeScan;
    }

    public MyImageUtil getMyImageUtil() {
        return mMyImageUtil;
    }

    /**
     * Takes the text after the last dot as the extension, so "notes.txt" gives "txt"; with no dot,
     * lastIndexOf returns -1 and the whole path is used. The match is case-sensitive, and
     * mTextType must already have been built by onCreate or rebuildTextTypes.
     */
    public boolean isTextTypes(String path) {
        path = path.substring(path.lastIndexOf(".") + 1, path.length());
        return (mTextType.contains(path));
    }

    /**
     * Same extension rule as isTextTypes, checked against the scanner's set from
     * "text_types_scan".
     */
    public boolean isTextTypesScan(String path) {
        path = path.substring(path.lastIndexOf(".") + 1, path.length());
        return (mTextTypeScan.contains(path));
    }

    /**
     * While the background load is still running, this returns a new empty map that is not stored,
     * so anything a caller adds to it is lost.
     */
    public HashMap<String, String> getGenreMap() {
        if (mGenreMap == null) {
            return new HashMap<String, String>();
        } else {
            return mGenreMap;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static setting that makes the FFmpeg retriever decode bitmaps as ARGB_8888.
        FFmpegMediaMetadataRetriever.IN_PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;
        // Runs first, so settings, theme and instance are ready before the extension sets are
        // built.
        initState();
        //read extension (type of text files)
        try {
            // split("\\s") splits on each single whitespace character, so "txt xml csv log" gives
            // four entries and two spaces in a row add an empty entry.
            String sString = MyUtils.getGlobalPrefString(this, "text_types",
                    "txt xml csv log");
            String[] sSplit = sString.split("\\s");
            mTextType = new HashSet<String>();
            for (String s : sSplit) {
                mTextType.add(s);
            }
        } catch (Exception e) {
        } //nothing to do
        // and for scanner
        try {
            String sString = MyUtils.getGlobalPrefString(this, "text_types_scan",
                    "txt xml csv log");
            String[] sSplit = sString.split("\\s");
            mTextTypeScan = new HashSet<String>();
            for (String s : sSplit) {
                mTextTypeScan.add(s);
            }
        } catch (Exception e) {
        } //nothing to do
    }

    private void initState() {
        CachUtil.init(MyApp.this);
        MySettings.instance.init(MyApp.this);
        MyTheme.init(MyApp.this);
        mMyImageUtil = new MyImageUtil(MyApp.this);
        // From this point getInstance returns this object.
        MyApp.instance = MyApp.this;
        // initState is called only from onCreate, so the map is null here and the load starts once
        // per process start.
        if (mGenreMap == null || mGenreMap.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mGenreMap = SqlLoader.getGenresMap(MyApp.this);
                }
            }).start();
        }
        analytics = GoogleAnalytics.getInstance(this);
        // The period is in seconds, so queued hits are dispatched every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
        // Each flag is read once at startup; all default to true except the playbar buttons flag,
        // which defaults to false.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        BaseActivity.isOpenBookBuildInReaderSection = pref.getBoolean("main_book_reader_section", true);
        BaseActivity.isOpenPdfBuildInReaderSection = pref.getBoolean("open_pdf_reader", true);
        BaseActivity.isOpenDocBuildInReaderSection = pref.getBoolean("open_doc_reader", true);
        BaseActivity.isOpenHtmlBuildInReaderSection = pref.getBoolean("open_html_reader", true);
        BaseActivity.isBUiltInImageViewer = pref.getBoolean("main_image_viewer", true);
        BaseActivity.isBUiltInVideoViewer = pref.getBoolean("main_video_viewer", true);
        BaseActivity.isExcludeNoType = pref.getBoolean("exclude_no_type", true);
        BaseActivity.isSwitchNextVideo = pref.getBoolean("switch_to_next_video", true);
        BaseActivity.isOpenInAllFilesImage = pref.getBoolean("open_in_all_files_image", true);
        BaseActivity.isOpenInAllFilesVideo = pref.getBoolean("open_in_all_files_video", true);
        BaseActivity.isSaveAsJpeg = pref.getBoolean("save_image_as_jpeg", true);

        BaseActivity.isMainBrowserWeb = pref.getBoolean("main_browser_web", true);
        BaseActivity.isOpenSearchText = pref.getBoolean("search_text_section", true);
        BaseActivity.isOpenSearchPdf = pref.getBoolean("search_text_section_pdf", true);
        BaseActivity.isOpenSearchHtml = pref.getBoolean("search_text_section_html", true);
        BaseActivity.isOpenSearchDoc = pref.getBoolean("search_text_section_doc", true);
        BaseActivity.isShowPlaybarButtons = pref.getBoolean("settings_playbar_visible", false);
    }

    public static MyApp getInstance() {
        return instance;
    }

    public void setPlayer(MyPlayerEngine pl) {
        mPlayerEngine = pl;
    }

    public MyPlayerEngine getPlayerEngine() {
        // Creates an engine on first use if setPlayer never supplied one; a later setPlayer
        // replaces it.
        if (mPlayerEngine == null) mPlayerEngine = new MyPlayerEngine();
        return mPlayerEngine;
    }

    public void setPlayerEngineListener(MyPlayerEngineListener playerEngineListener) {
        mPlayerEngineListener = playerEngineListener;
        // Only stored: MyPlayerService keeps its own listener on the engine and passes each event
        // on to this one.
    }

    public MyPlayerEngineListener getPlayerEngineListener() {
        return mPlayerEngineListener;
    }

    public void setmCurrentTrackId(String id) {
        this.mCurrentTrackId = id;
    }

    public boolean isPlayingSongLocal(String pathLocal) {
        // Exact string match against the id last given to setmCurrentTrackId; pathLocal must be
        // non-null.
        return pathLocal.equals(mCurrentTrackId);
    }

    /**
     * Re-reads "text_types" and parses it the same way onCreate does, but without the catch, so
     * failures reach the caller; the old set is replaced as a whole.
     */
    public void rebuildTextTypes() {
        String sString = MyUtils.getGlobalPrefString(this, "text_types",
                "txt xml csv log");
        String[] sSplit = sString.split("\\s");
        mTextType = new HashSet<String>();
        for (String s : sSplit) {
            mTextType.add(s);
        }
    }

    /**
     * Same rebuild for the scanner's "text_types_scan" list.
     */
    public void rebuildTextTypesScan() {
        String sString = MyUtils.getGlobalPrefString(this, "text_types_scan",
                "txt xml csv log");
        String[] sSplit = sString.split("\\s");
        mTextTypeScan = new HashSet<String>();
        for (String s : sSplit) {
            mTextTypeScan.add(s);
        }
    }
    /**
     * Returns the live map, so changes a caller makes are seen by isFavorite.
     */
    public ConcurrentHashMap<String, String> getFavoriteMap() {
        return mFavoriteMap;
    }

    public void removeFromFavoriteMap(String path) {
        mFavoriteMap.remove(path);
    }

    public boolean isFavorite(String path) {
        return mFavoriteMap.containsKey(path);
    }

    public void clearFavoriteMap() {
        mFavoriteMap.clear();
    }

    public void addToFavoriteMap(String path) {
        // putIfAbsent leaves an existing entry in place when the same path is added again.
        mFavoriteMap.putIfAbsent(path, "");
    }
}
