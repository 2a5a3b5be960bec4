/*
 * Both buttons share onClick, which branches on the view id. Create trims the text and refuses a
 * blank name with a toast, leaving the window open. Cancel reports RESULT_CANCELED.
 */
package com.telrilio.mymediapro.layout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telrilio.mymediapro.R;

/**
 * Asks for a playlist name. It inserts nothing: the name goes back to the caller as
 * EXTRA_ALBUM_TITLE with RESULT_OK, and the caller creates the playlist.
 */
public class MakePlaylistActivity extends Activity implements View.OnClickListener {
	private EditText mPrompt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes before
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_playlist);
		mPrompt = (EditText) findViewById(R.id.prompt);
		Button create = (Button) findViewById(R.id.create);
		Button cancel = (Button) findViewById(R.id.cancel);
		create.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create:
			// Trimming makes input of only spaces count as empty, and "  Road " comes back as
			// "Road".
			String name = mPrompt.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(this, R.string.msg_cannot_edit_empty_filed, Toast.LENGTH_SHORT).show();
				return;
			}
			setResult(RESULT_OK, new Intent().putExtra("EXTRA_ALBUM_TITLE", name));
			finish();
			break;
		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
}
