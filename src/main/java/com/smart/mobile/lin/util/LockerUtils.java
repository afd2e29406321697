/*
 * Static helpers for the lock screen: typed readers of its settings through AppSettings.settings,
 * each giving its default when the key is unset, plus a digit shuffler, the circular photo crop
 * used by ShapeView and a launcher for the emergency dialer. Nothing is cached, so each call reads
 * the settings again.
 */
package com.smart.mobile.lin.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.common.base.lib.core.util.prefs.AppSettings;

import java.util.ArrayList;
import java.util.Collections;

/** Lock settings readers and drawing helpers. */
public class LockerUtils {

	public static boolean isVibrateOn(Context context) {
		return AppSettings.settings.getBoolean(context, "key_vibrate", false);
	}

	/** 1 is the PIN lock. */
	public static int getLockType(Context context) {
		return AppSettings.settings.getInt(context, "key_lock_type", 1);
	}

	public static boolean isPhotoLockOn(Context context) {
		return AppSettings.settings.getBoolean(context, "key_photo_lock", false);
	}

	public static boolean isUsePhotoDigits(Context context) {
		return AppSettings.settings.getBoolean(context, "key_photo_digits", false);
	}

	public static boolean isShuffleKeys(Context context) {
		return AppSettings.settings.getBoolean(context, "key_shuffle_keys", false);
	}

	public static int getTextColor(Context context) {
		return AppSettings.settings.getInt(context, "key_text_color", Color.WHITE);
	}

	/** "0" .. "count - 1" in a random order. */
	public static String[] generateRandomDigits(int count) {
		// For count 10 this gives the ten strings "0" to "9" in shuffled order; count 0 gives an
		// empty array.
		ArrayList<String> digits = new ArrayList<String>();
		for (int i = 0; i < count; ++i) {
			digits.add(String.valueOf(i));
		}
		Collections.shuffle(digits);
		return digits.toArray(new String[count]);
	}

	/** The bitmap scaled to a diameter-square, transparent outside the inscribed circle. */
	public static Bitmap cropCircle(Bitmap bitmap, int diameter) {
		// The diameter must be positive or createBitmap throws, which is why ShapeView skips sizes
		// of zero or less.
		Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		// A new Paint is opaque black, so this circle marks exactly the area that SRC_IN below
		// keeps.
		canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// A null source rectangle stretches the whole bitmap to the square. A 40 by 30 photo is
		// therefore distorted, not cut to its centre.
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, diameter, diameter), paint);
		return output;
	}

	public static Typeface getTitleTypeface(Context context) {
		return Typeface.create("sans-serif-light", Typeface.NORMAL);
	}

	public static Typeface getDigitTypeface(Context context) {
		return Typeface.create("sans-serif-thin", Typeface.NORMAL);
	}

	public static Typeface getLetterTypeface(Context context) {
		return Typeface.create("sans-serif", Typeface.NORMAL);
	}

	/** Opens the phone's emergency dialer. */
	public static void startETFActivity(Context context) {
		Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
		// This flag is required when context is not an Activity, since such a context can only
		// start an activity in a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
