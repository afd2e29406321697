/*
 * Draws one PIN key: TextView paints the digit over either a thin ring or, in photo mode, a
 * circular photo read from the file path stored for a digit. The layout text fixes the key's place
 * for good, and setDigit changes the shown digit. The static shuffle switch decides which of the
 * two picks the photo. Photos load during drawing and are cached per digit and size.
 */
package com.smart.mobile.lin.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.common.base.lib.core.util.prefs.AppSettings;
import com.smart.mobile.lin.util.LockerUtils;
import com.smart.mobile.lin.util.PrefKeys;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A PIN key: the digit given as its layout text, drawn inside a ring. In photo mode the digit's
 * photo, cropped to a circle, takes the ring's place.
 */
public class ShapeView extends TextView {

	/** On, a key's photo follows the digit it shows; off, it stays with the key's own place. */
	private static boolean shuffleKeys;

	private final int place;
	private int digit;
	private boolean photoMode;
	private Bitmap photo;
	private String photoKey;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout text must be a whole number from 0 to 9: parseInt throws otherwise, and the
		// value later indexes digitPhotoKeys.
		place = Integer.parseInt(getText().toString());
		digit = place;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(AppSettings.settings.dpToPx(context, 1.5f));
		ringPaint.setColor(0xAAFFFFFF);
	}

	public static void setShuffleKeys(boolean shuffle) {
		shuffleKeys = shuffle;
	}

	public void setDigit(int digit) {
		this.digit = digit;
		setText(String.valueOf(digit));
	}

	public void setPhotoMode(boolean photoMode) {
		this.photoMode = photoMode;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is subtracted so the ring stays inside the view: a 100 by 80 view with a 3 px
		// stroke gets radius 40 - 3 = 37 and a 74 px photo.
		float radius = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		Bitmap photo = photoMode ? loadPhoto((int) (radius * 2)) : null;
		if (photo != null) {
			canvas.drawBitmap(photo, cx - radius, cy - radius, null);
		} else {
			canvas.drawCircle(cx, cy, radius, ringPaint);
		}
		super.onDraw(canvas);
	}

	/** The photo for this key at the given diameter, or null when its digit has none. */
	private Bitmap loadPhoto(int size) {
		int index = shuffleKeys ? digit : place;
		String key = index + ":" + size;
		// The key looks like "5:74". A missing or failed photo is cached as null too, so it is not
		// reread on every frame.
		if (!key.equals(photoKey)) {
			photoKey = key;
			String path = AppSettings.settings.getString(getContext(), PrefKeys.digitPhotoKeys[index], "");
			photo = null;
			if (path.equals("") || size <= 0)
				return null;
			try {
				FileInputStream in = new FileInputStream(path);
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null)
					photo = LockerUtils.cropCircle(bitmap, size);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return photo;
	}
}
