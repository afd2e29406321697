package com.common.base.lib.core.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Stand-in for the maker's common library, which no registry serves: a small working replacement
 * with only the members the app calls. It reads the app's default SharedPreferences and converts
 * sizes by the display's density.
 */
public class AppSettings {

	public static final AppSettings settings = new AppSettings();

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public int dpToPx(Context context, float dp) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (int) (dp * dm.density + 0.5f);
	}

	public float spToPx(Context context, float sp) {
		return sp * context.getResources().getDisplayMetrics().scaledDensity;
	}
}
