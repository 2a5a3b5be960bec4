/*
 * Plain EditText subclass whose three standard constructors each pass straight to EditText, so it
 * can be created in code or inflated from layouts.
 */
package com.telrilio.mymediapro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText used in the app's layouts (name and filter fields).
 */
public class MyEditText extends EditText {

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
