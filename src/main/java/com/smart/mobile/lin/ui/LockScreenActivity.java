/*
 * Starts the lock screen by inflating the lock_screen layout, whose root RootView pager then runs
 * both pages.
 */
package com.smart.mobile.lin.ui;

import android.app.Activity;
import android.os.Bundle;

import com.smart.mobile.lin.os10.keypad.locker.R;

/** The launcher activity: shows the lock screen. */
public class LockScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_screen);
	}
}
