/*
 * Main screen: picks a layout with or without playbar buttons, starts SetupService, listens for
 * storage changes to stop playback, reopens the last viewed section from preferences and runs the
 * rate-this-app check. On Back, the current MainBase page first gets a chance to close its
 * submenu. Otherwise, on every page except folders, Back asks for a second press within three
 * seconds before exiting.
 */
package com.telrilio.mymediapro.base;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.kobakei.ratethisapp.RateThisApp;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.favorite.MainFavorite;
import com.telrilio.mymediapro.files.MainFiles;
import com.telrilio.mymediapro.folders.MainFolders;
import com.telrilio.mymediapro.image.MainImage;
import com.telrilio.mymediapro.music.MainMusic;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.search.MainSearch;
import com.telrilio.mymediapro.service.SetupService;
import com.telrilio.mymediapro.util.MyUtils;
import com.telrilio.mymediapro.video.MainVideo;

import java.util.concurrent.TimeUnit;

public class MainActivity extends PlayerActivity {
    private boolean isExitFirst = true;
    private Handler mHandler = new Handler();

    protected void rate() {
        // Create custom criteria (optional)
        final RateThisApp.Config config = new RateThisApp.Config(5, 8);
        RateThisApp.init(config);
        RateThisApp.onStart(this);
        // Show a dialog if criteria is satisfied
        RateThisApp.showRateDialogIfNeeded(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so it exists while the inherited onCreate runs.
        if (isShowPlaybarButtons) {
            setContentView(R.layout.activity_main_player_bar_visible);
        } else {
            setContentView(R.layout.activity_main);
        }
        super.onCreate(savedInstanceState);
        startService(new Intent(this, SetupService.class));

        final IntentFilter filterExternalStorage = new IntentFilter();
        filterExternalStorage.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filterExternalStorage.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filterExternalStorage.addAction(Intent.ACTION_MEDIA_SHARED);
        filterExternalStorage.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Storage broadcasts carry the mount point as a file: URI; without this data scheme the
        // filter would match none of them.
        filterExternalStorage.addDataScheme("file");
        filterExternalStorage.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSDCardReceiver, filterExternalStorage);
        lastViewedPage();
        rate();
    }

    private void lastViewedPage() {
        // Index saved under SELECTED_PAGE, with 4 (folders) when nothing is stored. A value
        // outside 0..6 leaves R.id.main empty.
        final int lastPage = MyUtils.getPrefInt(this, "SELECTED_PAGE", 4);
        switch (lastPage) {
            case 0:
                changePage(new MainMusic());
                break;
            case 1:
                changePage(new MainVideo());
                break;
            case 2:
                changePage(new MainImage());
                break;
            case 3:
                changePage(new MainFiles());
                break;
            case 4:
                changePage(new MainFolders());
                break;
            case 5:
                changePage(new MainFavorite());
                break;
            case 6:
                changePage(new MainSearch());
                break;
        }
    }

    private BroadcastReceiver mSDCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Mounting needs no handling; playback stops only when storage goes away.
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

            } else if (action.equals(Intent.ACTION_MEDIA_SHARED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                // Storage is shared over USB, unmounted or removed: stop playback
                startService(new Intent(context, MyPlayerService.class).setAction("com.telrilio.mymediapro.player.stop"));
                Log.i("mSDCardReceiver", "SD Card unmounted");
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {

            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {

            }
        }
    };

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in onCreate.
        unregisterReceiver(mSDCardReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        final Fragment fragBase = getFragmentManager().findFragmentById(R.id.main);
        // MainFolders is tested before MainBase and then cast to it, so it must extend MainBase.
        // On folders, a false hideSubMenu falls through to the default Back, which finishes
        // without the exit prompt.
        if (fragBase instanceof MainFolders) {
            if (!((MainBase) fragBase).hideSubMenu()) {
                super.onBackPressed();
            }
        } else if (fragBase instanceof MainBase) {
            // A true result means the page used the press to close its submenu.
            if (((MainBase) fragBase).hideSubMenu()) {
                return;
            } else {
                exitDialog();
            }
        } else {
            // Pages that are not a MainBase go straight to the exit prompt.
            exitDialog();
        }
    }

    // First press shows a hint, a second press within 3 seconds exits
    private void exitDialog() {
        if (isExitFirst) {
            isExitFirst = false;
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT)
                    .show();
            // Example: presses at 0 s and 2 s exit. A second press at 4 s finds the flag reset and
            // shows the hint again.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isExitFirst = true;
                }
            }, TimeUnit.SECONDS.toMillis(3));
        } else {
            // Cancels the pending reset so it cannot run after the activity starts finishing.
            mHandler.removeCallbacksAndMessages(null);
            super.onBackPressed();
        }
    }
}
