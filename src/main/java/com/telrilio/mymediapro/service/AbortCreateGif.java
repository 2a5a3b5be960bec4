/*
 * Confirmation screen with two buttons, and both close it. Only OK calls CreateGifService.abort,
 * passing this activity as the context, before finishing.
 */
package com.telrilio.mymediapro.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.telrilio.mymediapro.R;

/**
 * Opened from CreateGifService's ongoing notification: OK stops the job, cancel lets it run.
 */
public class AbortCreateGif extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abort_create_gif);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateGifService.abort(AbortCreateGif.this);
                finish();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only finishes this screen; the service is never called.
                finish();
            }
        });
    }
}
