/*
 * Subclass of PlayerActivity that hosts one MainNewWindow fragment, built from the intent's
 * EXTRA_PAGE and EXTRA_TRACK extras and placed with changePage. The page is added only on a first
 * launch. Back goes first to the MainBase fragment in R.id.main, whose hideSubMenu decides whether
 * it used the press.
 */
package com.telrilio.mymediapro.base;

import android.app.Fragment;
import android.os.Bundle;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.music.MainNewWindow;

/**
 * Window with the page of one artist, album or genre (EXTRA_PAGE), named by EXTRA_TRACK (its id
 * and name), above the player bar.
 */
public class NewWindowActivity extends PlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, which finds the player views in it.
        setContentView(R.layout.activity_new_window);
        super.onCreate(savedInstanceState);
        // A recreated activity gets its page back from the FragmentManager.
        if (savedInstanceState == null) {
            // EXTRA_TRACK is read as a Parcelable and EXTRA_PAGE as a Serializable, so the sender
            // must put them with matching types. A missing extra gives null, which is passed to
            // createInstance as it is.
            Track track = getIntent().getParcelableExtra("EXTRA_TRACK");
            Constant.Pages page = (Constant.Pages) getIntent().getSerializableExtra("EXTRA_PAGE");
            changePage(MainNewWindow.createInstance(page, track));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open submenu or player bar, then closes the window.
        final Fragment frag = getFragmentManager().findFragmentById(R.id.main);
        // Only a MainBase fragment can take the press; any other fragment, or none, lets the
        // activity handle Back normally.
        if (frag instanceof MainBase && ((MainBase) frag).hideSubMenu()) {
            return;
        }
        super.onBackPressed();
    }
}
