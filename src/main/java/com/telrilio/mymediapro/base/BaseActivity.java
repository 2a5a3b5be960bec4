/*
 * Base activity that applies user settings from MySettings when created (portrait lock,
 * keep-screen-on, hidden action bar, resize on keyboard) and holds app-wide static flags that
 * other code reads and writes. Subclasses set their layout, call onCreate, then use changePage to
 * swap the fragment in R.id.main or startPage to open NewWindowActivity for a page and track.
 */
package com.telrilio.mymediapro.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.WindowManager;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.model.Track;

public class BaseActivity extends Activity {
    /**
     * These flags belong to the class rather than an instance, so every activity and fragment sees
     * one shared value; the volatile ones are also made visible across threads at once.
     */
    public static volatile int mSearchType = 0;
    public volatile static boolean isOpenDoc;
    public volatile static boolean isOpenSearchDoc;
    public volatile static boolean isOpenHtml;
    public volatile static boolean isOpenSearchHtml;
    public volatile static boolean isOpenPdf;
    public volatile static boolean isOpenSearchPdf;
    public volatile static boolean isOpenText;
    public volatile static boolean isOpenSearchText;
    public volatile static boolean isShowPlaybarButtons;

    public static boolean isBUiltInImageViewer;
    public static boolean isBUiltInVideoViewer;
    public static boolean isOpenInAllFilesVideo;
    public static boolean isOpenInAllFilesImage;

    public static boolean isOpenPdfBuildInReaderSection;
    public static boolean isOpenDocBuildInReaderSection;
    public static boolean isOpenBookBuildInReaderSection;
    public static boolean isOpenHtmlBuildInReaderSection;

    public static boolean isSwitchNextVideo;
    public static boolean isSaveAsJpeg;
    public static boolean isExcludeNoType;
    public static boolean isMainBrowserWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are read only here, so a changed setting reaches an activity the next time it
        // is created.
        if (MySettings.isPortraitMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (MySettings.isSleepMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        final ActionBar ab = getActionBar();
        if (ab != null) {
            ab.hide();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }


    protected void changePage(Fragment fragment) {
        if (fragment != null) {
            String tag = fragment.getClass().getSimpleName();
            Log.i("changePage", tag);
            FragmentManager fm = getFragmentManager();
            // Replaces without addToBackStack, so Back does not return to the previous fragment;
            // the layout set before this call must contain R.id.main.
            fm.beginTransaction()
                    .replace(R.id.main, fragment)
                    .commit();
        }
    }

    public void startPage(Constant.Pages page, Track track) {
        // The cast picks the Parcelable overload of putExtra, so a Track that is not Parcelable
        // throws ClassCastException; a null track passes through as a null extra.
        startActivity(new Intent(this, NewWindowActivity.class)
                .putExtra("EXTRA_TRACK", (Parcelable) track)
                .putExtra("EXTRA_PAGE", page));
        // Called right after startActivity so the fade replaces the default transition for this
        // launch.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
