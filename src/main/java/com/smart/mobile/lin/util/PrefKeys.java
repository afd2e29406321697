package com.smart.mobile.lin.util;

/** Settings keys shared by the lock screen's views. */
public class PrefKeys {

	/** The photo file path setting of each digit, indexed by digit. */
	public static final String[] digitPhotoKeys = new String[] { "key_digit_photo_0", "key_digit_photo_1", "key_digit_photo_2",
			"key_digit_photo_3", "key_digit_photo_4", "key_digit_photo_5", "key_digit_photo_6", "key_digit_photo_7",
			"key_digit_photo_8", "key_digit_photo_9" };
}
