/*
 * Shows a PIN keypad for unlocking and checks the digits typed against the PIN stored under
 * "key_pin". In the default mode the keys are ShapeView children that report through onClick. When
 * photo mode is on, the view hides that group, draws all ten keys itself in dispatchDraw and finds
 * which key was hit in onTouchEvent. Both paths append to enteredPin and light one indicator per
 * digit. Once every indicator is lit, a mismatch shakes the indicators and onAnimationEnd clears
 * the entry. A match posts completeRunnable, which reports to the RootView listener.
 * onFinishInflate must set up the state first, onSizeChanged then fixes the key centres, and
 * onDetachedFromWindow recycles the bitmaps.
 */
package com.smart.mobile.lin.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.base.lib.core.util.prefs.AppSettings;
import com.smart.mobile.lin.os10.keypad.locker.R;
import com.smart.mobile.lin.util.PrefKeys;
import com.smart.mobile.lin.util.LockerUtils;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the click listener for the key and cancel views, and as the listener for its own shake
 * animation, whose end resets the entry.
 */
public class UnlockPinView extends LinearLayout implements View.OnClickListener, Animation.AnimationListener {

	/**
	 * Told the result of a correct PIN. completeRunnable sets it to null after one use, so a later
	 * match reports nothing until setListener is called again.
	 */
	RootView listener;

	/**
	 * Indexed by digit minus 2. Digits 0 and 1 have no letters, so for example digit 7 shows
	 * keypadLetters[5], "PQRS".
	 */
	private static String keypadLetters[] = new String[] { "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

	/**
	 * Position i in this array is paired with digitLabels[i] when the buttons are set up in
	 * onFinishInflate.
	 */
	private static int pinButtonIds[] = new int[] { R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4, R.id.pin_btn5,
			R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9 };

	/**
	 * The four fixed indicators. A six-digit stored PIN adds two more at runtime.
	 */
	private final int pinIndicatorIds[] = new int[] { R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4 };

	private Context context;

	private boolean hapticEnabled;
	private boolean usePhotoBackground;
	private boolean usePhotoDigits;
	private boolean showLetters;
	/**
	 * Starts true. onFinishInflate sets it to false just before the block that depends on it, so
	 * that block runs on every inflate that gets past the lock-type check.
	 */
	private boolean uiReady = true;
	/**
	 * The four pending flags choose what completeRunnable does. They are checked in this order:
	 * fail, next, lock, timeout; if none is set, the device unlocks.
	 */
	private boolean pendingNext;
	private boolean pendingFail;
	private boolean pendingLock;
	private boolean pendingTimeout;

	/**
	 * Number of digits entered so far, kept equal to enteredPin's length. It stays between 0 and
	 * indicators.size().
	 */
	private int filledCount;
	/**
	 * Its length decides how many indicators exist: six gives six indicators, and any other length
	 * keeps four. The entered digits are compared with it only when every indicator is filled.
	 */
	private String correctPin;

	private LinearLayout indicatorLayout;
	private Animation shakeAnimation;
	/**
	 * The order matters: index filledCount - 1 is always the indicator for the most recent digit.
	 */
	private ArrayList<ImageView> indicators = new ArrayList<ImageView>();
	private StringBuffer enteredPin = new StringBuffer();

	/** Photo background */
	private float fadeAlpha;
	/**
	 * Covers the whole 1x1 background bitmap. dispatchDraw stretches it onto dstRect, which spans
	 * the entire view.
	 */
	private Rect srcRect;
	/**
	 * The centre of the view, where key 5's grid position sits. Every other key is placed at whole
	 * multiples of keySpacing from this point.
	 */
	private int centerX;
	private int centerY;
	private int photoBorderColor;
	/**
	 * Because this field is static, its value is shared by every instance and is overwritten by
	 * each photo-mode inflate.
	 */
	private static boolean showPhotoBorder;
	private Rect dstRect;
	private Bitmap backgroundBitmap;
	private Paint clearPaint = new Paint();
	private Paint bitmapPaint = new Paint();
	private Paint ringPaint = new Paint();
	private Paint digitPaint = new Paint();
	private Paint letterPaint = new Paint();
	private Paint digitBitmapPaint = new Paint();
	private Paint photoBorderPaint = new Paint();
	private Paint digitPhotoPaint = new Paint();
	/**
	 * Keyed by the digit's string value, "0" to "9". Only digits whose photo file loaded have an
	 * entry, and onDetachedFromWindow sets the map to null.
	 */
	private HashMap<String, Bitmap> digitBitmaps = new HashMap<String, Bitmap>();
	/**
	 * A white ring with an alpha of 0x55 out of 0xFF, so it is partly transparent.
	 */
	private int ringColor = 0x55FFFFFF;
	private int highlightColor = ringColor;
	private boolean pressed = false;
	private String pressedDigit = null;
	/**
	 * A quarter of the digit font's height, added to a key's centre y to get a baseline that makes
	 * the digit look vertically centred.
	 */
	private int numberTextOffset;
	private int strokeWidth = 3;
	private int pressedCenter[] = new int[2];
	/**
	 * DST_OUT removes the destination wherever this paint draws. This lets the key discs punch
	 * holes through the background bitmap.
	 */
	private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
	/**
	 * Distance between the centres of adjacent keys. With the defaults it is 115 * 2 + 60 = 290;
	 * photo mode recomputes it from dp sizes.
	 */
	private int keySpacing;
	/**
	 * Only the constructors read this field. Photo mode computes its own local gap in
	 * onFinishInflate.
	 */
	private int gap = 60;

	/**
	 * In photo mode this becomes half the 70dp photo size, which drawing and hit testing both use.
	 */
	private int circleRadius = 115;
	private int letterTextHeight;

	private float textPadding;

	/**
	 * Vertical distance from a digit's baseline to its letters: letterGap plus twice
	 * letterTextHeight.
	 */
	private float letterY;

	private float letterGap;

	private boolean randomPin;

	/**
	 * Position i on the keypad shows digitLabels[i] and enters it. These are "0" to "9" in order
	 * unless the random setting is on.
	 */
	private String[] digitLabels;

	/**
	 * Works as both cancel and delete. Its text becomes "Delete" while digits are entered and goes
	 * back to the cancel string when the count returns to 0.
	 */
	private TextView cancelButton;

	public UnlockPinView(Context context) {
		super(context);
		this.context = context;
		// Uses the default radius and gap. Photo mode recomputes this value in onFinishInflate.
		keySpacing = circleRadius * 2 + gap;
	}

	public UnlockPinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		keySpacing = circleRadius * 2 + gap;
	}

	/**
	 * Runs after the children are inflated, so findViewById can reach them. For any lock type
	 * other than 1, this returns before setting up anything else here: the keys, the indicators
	 * and the stored PIN.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onFinishInflate() {
		super.onFinishInflate();
		hapticEnabled = LockerUtils.isVibrateOn(context);
		if (LockerUtils.getLockType(context) != 1)
			return;
		randomPin = AppSettings.settings.getBoolean(context, "key_ramdom_psw", false);
		if (randomPin) {
			// Each label is later parsed with Integer.valueOf in drawDigit and in the pressed-key
			// lookup, so the generated labels must be numeric strings.
			digitLabels = LockerUtils.generateRandomDigits(10);
		} else {
			digitLabels = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
		}
		usePhotoDigits = LockerUtils.isUsePhotoDigits(context);
		boolean shuffleKeys = LockerUtils.isShuffleKeys(context);
		uiReady = false;
		if (!uiReady) {
			Typeface titleTypeface = LockerUtils.getTitleTypeface(context);
			((TextView) findViewById(R.id.pin_title)).setTypeface(titleTypeface);
			cancelButton = (TextView) findViewById(R.id.cancel);
			cancelButton.setTypeface(titleTypeface);
			cancelButton.setOnClickListener(this);

			int textColor = LockerUtils.getTextColor(context);
			((TextView) findViewById(R.id.pin_title)).setTextColor(textColor);
			cancelButton.setTextColor(textColor);

			// The emergency button is shown only when "key_etf" is set and LockerUtils.isVibrateOn
			// also returns true.
			if (AppSettings.settings.getBoolean(context, "key_etf", false) && LockerUtils.isVibrateOn(context)) {
				TextView emergencyButton = (TextView) findViewById(R.id.fac);
				emergencyButton.setVisibility(TextView.VISIBLE);
				emergencyButton.setTypeface(titleTypeface);
				emergencyButton.setText("Emergency");
				emergencyButton.setTextColor(LockerUtils.getTextColor(context));
				emergencyButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						LockerUtils.startETFActivity(context);
					}
				});
			}

			// Photo mode needs both LockerUtils.isVibrateOn and LockerUtils.isPhotoLockOn to
			// return true.
			usePhotoBackground = LockerUtils.isVibrateOn(context) && LockerUtils.isPhotoLockOn(context);
			if (usePhotoBackground) {
				if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
					// A hardware layer gives the view its own offscreen buffer, and the DST_OUT
					// drawing in dispatchDraw erases into that buffer.
					setLayerType(LAYER_TYPE_HARDWARE, null);
				}
				showPhotoBorder = AppSettings.settings.getBoolean(getContext(), "show_photo_border", true);
				photoBorderColor = AppSettings.settings.getInt(getContext(), "key_photo_border_color", Color.WHITE);
				// The inflated key group is hidden because in this mode dispatchDraw draws the
				// keys directly.
				findViewById(R.id.pin_group).setVisibility(LinearLayout.INVISIBLE);
				int imageSize = AppSettings.settings.dpToPx(context, 70.0f);
				int gap = AppSettings.settings.dpToPx(context, 18.0f);
				circleRadius = imageSize / 2;
				// Load the digit bitmaps
				if (usePhotoDigits) {
					// A digit is skipped if its path is empty, the file cannot be read or the
					// decode returns null. A skipped digit gets no map entry and is drawn as a
					// plain ring with text.
					for (int i = 0; i < 10; ++i) {
						Bitmap digitPhoto = null;
						try {
							String photoPath = AppSettings.settings.getString(context, PrefKeys.digitPhotoKeys[i], "");
							if (photoPath.equals(""))
								continue;
							BitmapFactory.Options options = new BitmapFactory.Options();
							FileInputStream in = new FileInputStream(photoPath);
							digitPhoto = BitmapFactory.decodeStream(in, null, options);
							in.close();
							if (digitPhoto == null)
								continue;
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						// Scaling to imageSize makes each photo's radius equal circleRadius, so
						// the photo fills its ring exactly.
						if ((digitPhoto.getWidth() != imageSize) || (digitPhoto.getHeight() != imageSize)) {
							digitPhoto = Bitmap.createScaledBitmap(digitPhoto, imageSize, imageSize, true);
						}
						digitPhoto = LockerUtils.cropCircle(digitPhoto, digitPhoto.getWidth());
						// The key is the digit value i, not a keypad position. drawDigit and
						// drawDigitRing look photos up by label, so a photo follows its digit even
						// when the labels are shuffled.
						digitBitmaps.put(i + "", digitPhoto);
					}
				}
				// For example, if dpToPx returns 140 for 70dp and 36 for 18dp, then circleRadius
				// is 70 and keySpacing is 140 + 36 = 176.
				keySpacing = circleRadius * 2 + gap;
				AppSettings.settings.dpToPx(context, 2.0f);
				// Default is 2. hdpi, xhdpi and xxhdpi get 3, 4 and 5, and xxxhdpi gets 7. Any
				// other density keeps 2.
				strokeWidth = 2;
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
				switch (dm.densityDpi) {
				case DisplayMetrics.DENSITY_HIGH:
					strokeWidth = 3;
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					strokeWidth = 4;
					break;
				case DisplayMetrics.DENSITY_XXHIGH:
					strokeWidth = 5;
					break;
				case DisplayMetrics.DENSITY_XXXHIGH:
					strokeWidth = 7;
					break;
				}

				photoBorderPaint.setStyle(Paint.Style.STROKE);
				photoBorderPaint.setStrokeWidth(strokeWidth);
				photoBorderPaint.setColor(photoBorderColor);
				photoBorderPaint.setAntiAlias(true);

				// Uses the same stroke width as ringPaint, so the erase pass removes exactly the
				// pixels the ring pass covers.
				clearPaint = new Paint();
				clearPaint.setStyle(Paint.Style.STROKE);
				clearPaint.setStrokeWidth(strokeWidth);
				clearPaint.setAntiAlias(true);

				ringPaint.setColor(ringColor);
				ringPaint.setStyle(Paint.Style.STROKE);
				ringPaint.setStrokeWidth(strokeWidth);
				ringPaint.setAntiAlias(true);

				// Reuses textColor with the "key_password_color" value, so the digit and letter
				// paints ignore the title color set above.
				textColor = AppSettings.settings.getInt(getContext(), "key_password_color", Color.WHITE);
				digitPaint.setAntiAlias(true);
				digitPaint.setSubpixelText(true);
				digitPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				digitPaint.setTextAlign(Paint.Align.CENTER);
				digitPaint.setColor(textColor);
				digitPaint.setTextSize(AppSettings.settings.spToPx(context, 30.0f));

				digitPhotoPaint.setAntiAlias(true);
				digitPhotoPaint.setSubpixelText(true);
				digitPhotoPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				digitPhotoPaint.setTextAlign(Paint.Align.CENTER);
				digitPhotoPaint.setColor(textColor);
				digitPhotoPaint.setTextSize(AppSettings.settings.spToPx(context, 30.0f));

				Typeface digitTypeface = LockerUtils.getDigitTypeface(context);
				Typeface letterTypeface = LockerUtils.getLetterTypeface(context);
				digitPaint.setTypeface(digitTypeface);
				// Digits drawn over a photo use the letter typeface, and digits without a photo
				// use the digit typeface.
				digitPhotoPaint.setTypeface(letterTypeface);
				letterPaint.setTypeface(letterTypeface);

				Paint.FontMetrics digitFontMetrics = digitPaint.getFontMetrics();
				// The ceiling is cast to int before dividing, so the division is integer division.
				// For example, a font height of 42.3 gives ceil 43, and 43 / 4 = 10.
				numberTextOffset = (int) Math.ceil(digitFontMetrics.bottom - digitFontMetrics.top) / 4;

				showLetters = true;
				letterPaint.setAntiAlias(true);
				letterPaint.setSubpixelText(true);
				letterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				letterPaint.setTextAlign(Paint.Align.CENTER);
				letterPaint.setColor(textColor);
				letterPaint.setTextSize(AppSettings.settings.spToPx(context, 9.0f));
				Paint.FontMetrics letterFontMetrics = letterPaint.getFontMetrics();

				letterGap = AppSettings.settings.dpToPx(context, 10.0f);
				letterTextHeight = (int) Math.ceil(letterFontMetrics.bottom - letterFontMetrics.top) / 4;
				textPadding = AppSettings.settings.dpToPx(context, 5.0f);
				// For example, with letterGap 20 and letterTextHeight 6, the letters sit 32 pixels
				// below the digit's baseline.
				letterY = letterGap + letterTextHeight * 2;

			}
			// In the default mode each ShapeView child handles its own drawing, and its click
			// reaches onClick.
			if (!usePhotoBackground) {
				for (int i = 0; i < 10; ++i) {
					ShapeView digitView = (ShapeView) findViewById(pinButtonIds[i]);
					if (usePhotoDigits) {
						digitView.setPhotoMode(true);
						// Called on the class rather than on digitView, so the same value is set
						// once for every ShapeView on each pass of the loop.
						ShapeView.setShuffleKeys(shuffleKeys || randomPin);
					}
					if (randomPin) {
						// The button at position i shows the shuffled label, matching the label
						// that onClick enters for it.
						digitView.setDigit(Integer.valueOf(digitLabels[i]));
					}
					digitView.setOnClickListener(this);
				}
			}
		}
		indicatorLayout = (LinearLayout) this.findViewById(R.id.pin_indicate);
		for (int i = 0; i < 4; ++i) {
			ImageView indicator = (ImageView) this.findViewById(pinIndicatorIds[i]);
			indicator.setImageResource(R.drawable.pin_normal);
			indicators.add(indicator);
		}
		correctPin = AppSettings.settings.getString(context, "key_pin", "");
		// The extra pair goes at the end of the row. The second one has margins of one indicator
		// size on each side, and both are added to indicators so the count check expects six
		// digits.
		if (correctPin.length() == 6) {
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.pin_indicate);
			ImageView indicator1 = new ImageView(context);
			ImageView indicator2 = new ImageView(context);
			indicator1.setImageResource(R.drawable.pin_normal);
			indicator2.setImageResource(R.drawable.pin_normal);
			int indicatorSize = getResources().getDimensionPixelSize(R.dimen.pin_indicate_size);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
			lp.gravity = Gravity.CENTER_VERTICAL;
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
			lp2.leftMargin = indicatorSize;
			lp2.rightMargin = indicatorSize;
			lp2.gravity = Gravity.CENTER_VERTICAL;
			layout.addView(indicator1, lp);
			layout.addView(indicator2, lp2);
			indicators.add(indicator1);
			indicators.add(indicator2);
		}
	}

	/**
	 * Only photo mode uses these fields, and a zero size is ignored. The 1x1 black bitmap is
	 * created once and stretched over the whole view by dstRect.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!usePhotoBackground)
			return;
		if (w <= 0 || h <= 0)
			return;
		if (backgroundBitmap == null) {
			backgroundBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
			backgroundBitmap.eraseColor(Color.BLACK);
			srcRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
		}
		centerX = this.getWidth() / 2;
		centerY = this.getHeight() / 2;
		dstRect = new Rect(0, 0, this.getWidth(), getHeight());
	}

	/**
	 * Maps alpha from 0–1 to 0–255; for example 0.5 gives 127. Key holes are only punched through
	 * the background once alpha reaches 0.5.
	 */
	public final void setFadeAlpha(float alpha) {
		fadeAlpha = alpha;
		bitmapPaint.setAlpha((int) (255 * alpha));
		this.invalidate();
	}

	/**
	 * A digit with a photo gets a filled disc, drawn only when showPhotoBorder is set. Any other
	 * digit always gets a stroked ring. The style is set on each call, so one paint can serve both
	 * passes.
	 */
	private void drawDigitRing(float cx, float cy, float radius, Paint paint, String digit, Canvas canvas) {
		try {
			boolean showCircle = digitBitmaps.containsKey(digit) ? showPhotoBorder : true;
			if (showCircle) {
				paint.setStyle(digitBitmaps.containsKey(digit) ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
				canvas.drawCircle(cx, cy, radius, paint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws in this order: the background, the erased key holes, the rings, the pressed highlight,
	 * the digit text, and finally the child views through super. Position 0 sits two rows below
	 * the centre, and positions 1–3, 4–6 and 7–9 form rows one above, level with and one below the
	 * centre.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (usePhotoBackground) {
			if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
				canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, bitmapPaint);
				if (fadeAlpha >= 0.5f) {
					clearPaint.setXfermode(clearMode);
					// Uses the same ten positions as the ring pass, so each ring lies inside its
					// hole.
					drawDigitRing(centerX, centerY + keySpacing * 2, circleRadius, clearPaint, digitLabels[0], canvas);
					drawDigitRing(centerX - keySpacing, centerY - keySpacing, circleRadius, clearPaint, digitLabels[1], canvas);
					drawDigitRing(centerX, centerY - keySpacing, circleRadius, clearPaint, digitLabels[2], canvas);
					drawDigitRing(centerX + keySpacing, centerY - keySpacing, circleRadius, clearPaint, digitLabels[3], canvas);
					drawDigitRing(centerX - keySpacing, centerY, circleRadius, clearPaint, digitLabels[4], canvas);
					drawDigitRing(centerX, centerY, circleRadius, clearPaint, digitLabels[5], canvas);
					drawDigitRing(centerX + keySpacing, centerY, circleRadius, clearPaint, digitLabels[6], canvas);
					drawDigitRing(centerX - keySpacing, centerY + keySpacing, circleRadius, clearPaint, digitLabels[7], canvas);
					drawDigitRing(centerX, centerY + keySpacing, circleRadius, clearPaint, digitLabels[8], canvas);
					drawDigitRing(centerX + keySpacing, centerY + keySpacing, circleRadius, clearPaint, digitLabels[9], canvas);
					clearPaint.setXfermode(null);
				}
				drawDigitRing(centerX, centerY + keySpacing * 2, circleRadius, ringPaint, digitLabels[0], canvas);
				drawDigitRing(centerX - keySpacing, centerY - keySpacing, circleRadius, ringPaint, digitLabels[1], canvas);
				drawDigitRing(centerX, centerY - keySpacing, circleRadius, ringPaint, digitLabels[2], canvas);
				drawDigitRing(centerX + keySpacing, centerY - keySpacing, circleRadius, ringPaint, digitLabels[3], canvas);
				drawDigitRing(centerX - keySpacing, centerY, circleRadius, ringPaint, digitLabels[4], canvas);
				drawDigitRing(centerX, centerY, circleRadius, ringPaint, digitLabels[5], canvas);
				drawDigitRing(centerX + keySpacing, centerY, circleRadius, ringPaint, digitLabels[6], canvas);
				drawDigitRing(centerX - keySpacing, centerY + keySpacing, circleRadius, ringPaint, digitLabels[7], canvas);
				drawDigitRing(centerX, centerY + keySpacing, circleRadius, ringPaint, digitLabels[8], canvas);
				drawDigitRing(centerX + keySpacing, centerY + keySpacing, circleRadius, ringPaint, digitLabels[9], canvas);
				// The highlight shows only while a finger is down on a key. ACTION_UP clears both
				// pressed and pressedDigit.
				if (pressedDigit != null && pressed) {
					boolean showCircle = digitBitmaps.containsKey(pressedDigit) ? showPhotoBorder : true;
					if (showCircle) {
						int numberValue = Integer.valueOf(pressedDigit);
						// When the labels are shuffled, the label is mapped back to its position.
						// For example, if "7" is at index 2, the top-centre key is highlighted.
						if (randomPin) {
							for (int i = 0; i < digitLabels.length; i++) {
								if (pressedDigit.equals(digitLabels[i])) {
									numberValue = i;
									break;
								}
							}
						}
						switch (numberValue) {
						case 0:
							pressedCenter[0] = centerX;
							pressedCenter[1] = centerY + keySpacing * 2;
							break;

						case 1:
							pressedCenter[0] = centerX - keySpacing;
							pressedCenter[1] = centerY - keySpacing;
							break;

						case 2:
							pressedCenter[0] = centerX;
							pressedCenter[1] = centerY - keySpacing;
							break;

						case 3:
							pressedCenter[0] = centerX + keySpacing;
							pressedCenter[1] = centerY - keySpacing;
							break;

						case 4:
							pressedCenter[0] = centerX - keySpacing;
							pressedCenter[1] = centerY;
							break;

						case 5:
							pressedCenter[0] = centerX;
							pressedCenter[1] = centerY;
							break;

						case 6:
							pressedCenter[0] = centerX + keySpacing;
							pressedCenter[1] = centerY;
							break;

						case 7:
							pressedCenter[0] = centerX - keySpacing;
							pressedCenter[1] = centerY + keySpacing;
							break;

						case 8:
							pressedCenter[0] = centerX;
							pressedCenter[1] = centerY + keySpacing;
							break;

						case 9:
							pressedCenter[0] = centerX + keySpacing;
							pressedCenter[1] = centerY + keySpacing;
							break;
						default:
							break;
						}
						// Erases the whole disc first, so the highlight colour is drawn over a
						// clear hole and not blended with the background.
						clearPaint.setXfermode(clearMode);
						clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
						canvas.drawCircle(pressedCenter[0], pressedCenter[1], circleRadius, clearPaint);
						clearPaint.setXfermode(null);
						ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
						ringPaint.setColor(highlightColor);
						canvas.drawCircle(pressedCenter[0], pressedCenter[1], circleRadius, ringPaint);
					}
				}
			}
			// Each y passed here is centerY + numberTextOffset - textPadding plus the row offset.
			// drawDigit undoes the last two terms to place the photo on the key centre.
			drawDigit(canvas, digitLabels[0], centerX, centerY + numberTextOffset + keySpacing * 2 - textPadding, letterPaint);
			drawDigit(canvas, digitLabels[1], centerX - keySpacing, centerY + numberTextOffset - keySpacing - textPadding, letterPaint);
			drawDigit(canvas, digitLabels[2], centerX, centerY + numberTextOffset - keySpacing - textPadding, letterPaint);
			drawDigit(canvas, digitLabels[3], centerX + keySpacing, centerY + numberTextOffset - keySpacing - textPadding, letterPaint);
			drawDigit(canvas, digitLabels[4], centerX - keySpacing, centerY + numberTextOffset - textPadding, letterPaint);
			drawDigit(canvas, digitLabels[5], centerX, centerY + numberTextOffset - textPadding, letterPaint);
			drawDigit(canvas, digitLabels[6], centerX + keySpacing, centerY + numberTextOffset - textPadding, letterPaint);
			drawDigit(canvas, digitLabels[7], centerX - keySpacing, centerY + numberTextOffset + keySpacing - textPadding, letterPaint);
			drawDigit(canvas, digitLabels[8], centerX, centerY + numberTextOffset + keySpacing - textPadding, letterPaint);
			drawDigit(canvas, digitLabels[9], centerX + keySpacing, centerY + numberTextOffset + keySpacing - textPadding, letterPaint);
		}
		// Called after the custom drawing, so the child views are drawn on top of the keys.
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Both the background and the digit photos are recycled here. A later resize would create
		// a new background, but the digit photo map is gone.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		try {
			for (int i = 0; i < 10; ++i) {
				String digit = "" + i;
				if (digitBitmaps.containsKey(digit)) {
					digitBitmaps.get(digit).recycle();
					digitBitmaps.remove(digit);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (digitBitmaps != null) {
			digitBitmaps.clear();
			digitBitmaps = null;
		}
	}

	/**
	 * The photo's top-left corner is (cx - r, cy + textPadding - numberTextOffset - r), which puts
	 * the photo's centre back on the key centre. A pressed digit's photo is drawn at half alpha,
	 * 128.
	 */
	private void drawDigit(Canvas canvas, String digit, float cx, float cy, Paint letterPaint) {
		try {
			int digitValue = Integer.valueOf(digit);
			boolean hasDigitBitmap = false;
			Bitmap digitBitmap = digitBitmaps.get(digit);
			if (digitBitmap != null) {
				hasDigitBitmap = true;
				float circleRadius = digitBitmap.getWidth() / 2;
				int alpha = pressedDigit != null && digit.equals(pressedDigit) ? 128 : 255;
				digitBitmapPaint.setAlpha(alpha);
				canvas.drawBitmap(digitBitmap, cx - circleRadius, cy - circleRadius + textPadding - numberTextOffset, digitBitmapPaint);
				if (showPhotoBorder)
					canvas.drawCircle(cx, cy + textPadding - numberTextOffset, circleRadius, photoBorderPaint);
			}
			// Digits 0 and 1 have no letter line below them, so their text is shifted down by
			// textPadding to sit lower on the key.
			float textOffset = (digitValue > 1) ? 0 : textPadding;
			canvas.drawText(digit, cx, cy + textOffset, hasDigitBitmap ? digitPhotoPaint : digitPaint);
			if (showLetters && digitValue > 1) {
				canvas.drawText(keypadLetters[digitValue - 2], cx, letterY + cy, letterPaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only photo mode hit-tests here; otherwise, and for touches that miss a key, the event falls
	 * through to super. ACTION_CANCEL counts as a completed press, just like ACTION_UP.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			float digitX = event.getX();
			float digitY = event.getY();

			// Bounds of the whole keypad
			int boundsLeft = centerX - keySpacing - circleRadius;
			int boundsRight = centerX + keySpacing + circleRadius;
			int boundsTop = centerY - keySpacing - circleRadius;
			int boundsBottom = centerY + keySpacing * 2 + circleRadius;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (usePhotoBackground && digitX > boundsLeft && digitX < boundsRight && digitY > boundsTop && digitY < boundsBottom) {
					// in column 2
					if (digitX >= centerX - circleRadius && digitX <= centerX + circleRadius) {
						if (digitY <= centerY - keySpacing + circleRadius) {
							pressedDigit = digitLabels[2];
						} else if (digitY >= centerY + keySpacing * 2 - circleRadius) {
							pressedDigit = digitLabels[0];
						} else if (digitY >= centerY - circleRadius && digitY <= centerY + circleRadius) {
							pressedDigit = digitLabels[5];
						} else if (digitY >= centerY + keySpacing - circleRadius && digitY <= centerY + keySpacing + circleRadius) {
							pressedDigit = digitLabels[8];
						}
					} else { // in column 1 or 3
						// Both tests use the key radius. With centerX 540, keySpacing 290 and r
						// 115, the left column is x up to 365 and the right column is x from 715.
						// Touches in the gaps between keys match no key.
						boolean leftColumn = digitX <= boundsLeft + circleRadius * 2;
						boolean rightColumn = digitX >= boundsRight - circleRadius * 2;
						if (leftColumn || rightColumn) {
							boolean nearLeftEdge = digitX <= centerX - keySpacing + circleRadius;
							if (digitY <= centerY - keySpacing + circleRadius) {
								pressedDigit = nearLeftEdge ? digitLabels[1] : digitLabels[3];
							} else if (digitY >= centerY + keySpacing - circleRadius && digitY <= centerY + keySpacing + circleRadius) {
								pressedDigit = nearLeftEdge ? digitLabels[7] : digitLabels[9];
							} else if (digitY >= centerY - circleRadius && digitY <= centerY + circleRadius) {
								pressedDigit = nearLeftEdge ? digitLabels[4] : digitLabels[6];
							}
						}
					}
					// A touch between keys leaves pressedDigit null, so the view does not consume
					// the event.
					if (pressedDigit != null) {
						pressed = true;
						this.invalidate();
						return true;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pressed) {
					pressed = false;
					// While a full entry is waiting for its shake to end, nothing is appended. The
					// comparison still runs again, but shakeIndicators does not restart an
					// animation that is still running.
					if (filledCount < indicators.size()) {
						cancelButton.setText("Delete");
						enteredPin.append(pressedDigit);
						filledCount++;
					}
					if (filledCount >= indicators.size()) {
						// compare the whole pin with the correct pin
						if (!enteredPin.toString().equals(correctPin)) {
							shakeIndicators();
						} else {
							this.removeCallbacks(completeRunnable);
							// removeCallbacks ensures that only one completion is pending even if
							// the match is reported twice.
							this.postDelayed(completeRunnable, 200);
						}
					}
					if (filledCount > 0) {
						indicators.get(filledCount - 1).setImageResource(R.drawable.pin_press);
						if (hapticEnabled)
							playCycleAnimation(context, indicators.get(filledCount - 1));
					}
					this.invalidate();
					pressedDigit = null;
					return true;
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		// Each key button enters its position's label. The cancel id returns early without
		// entering anything.
		String pressedDigit = "0";
		switch (v.getId()) {
		case R.id.pin_btn0:
			pressedDigit = randomPin ? digitLabels[0] : "0";
			break;

		case R.id.pin_btn1:
			pressedDigit = randomPin ? digitLabels[1] : "1";
			break;

		case R.id.pin_btn2:
			pressedDigit = randomPin ? digitLabels[2] : "2";
			break;

		case R.id.pin_btn3:
			pressedDigit = randomPin ? digitLabels[3] : "3";
			break;

		case R.id.pin_btn4:
			pressedDigit = randomPin ? digitLabels[4] : "4";
			break;

		case R.id.pin_btn5:
			pressedDigit = randomPin ? digitLabels[5] : "5";
			break;

		case R.id.pin_btn6:
			pressedDigit = randomPin ? digitLabels[6] : "6";
			break;

		case R.id.pin_btn7:
			pressedDigit = randomPin ? digitLabels[7] : "7";
			break;

		case R.id.pin_btn8:
			pressedDigit = randomPin ? digitLabels[8] : "8";
			break;

		case R.id.pin_btn9:
			pressedDigit = randomPin ? digitLabels[9] : "9";
			break;

		case R.id.cancel:
			// With no digits entered, cancel returns to page 1 of the parent ViewPager. Otherwise
			// it removes the last digit and clears its indicator.
			if (filledCount == 0) {
				ViewParent p = this.getParent();
				if (p instanceof ViewPager) {
					((ViewPager) p).setCurrentItem(1);
				}
			} else {
				enteredPin.deleteCharAt(enteredPin.length() - 1);
				indicators.get(filledCount - 1).setImageResource(R.drawable.pin_normal);
				filledCount--;
				if (filledCount == 0 && cancelButton != null) {
					cancelButton.setText(R.string.cancel);
				}
			}
			return;
		}

		if (filledCount < indicators.size()) {
			enteredPin.append(pressedDigit);
			filledCount++;
		}
		if (filledCount >= indicators.size()) {
			// compare the whole pin with the correct pin
			if (!enteredPin.toString().equals(correctPin)) {
				shakeIndicators();
			} else {
				this.removeCallbacks(completeRunnable);
				this.postDelayed(completeRunnable, 200);
			}
		}
		if (filledCount > 0) {
			indicators.get(filledCount - 1).setImageResource(R.drawable.pin_press);
			if (hapticEnabled)
				playCycleAnimation(context, indicators.get(filledCount - 1));
			if (cancelButton != null)
				cancelButton.setText("Delete");
		}
	}

	/**
	 * Runs 200ms after a correct PIN. A set fail flag clears the unlock action before unlocking.
	 * The listener is then set to null so that this result is reported only once.
	 */
	private Runnable completeRunnable = new Runnable() {

		@Override
		public void run() {
			if (listener != null) {
				if (pendingFail) {
					listener.setUnlockAction(null);
					listener.unlock();
				} else if (pendingNext) {
					listener.handleNext();
				} else if (pendingLock) {
					listener.handleLock();
				} else if (pendingTimeout) {
					listener.handleTimeout();
				} else {
					listener.unlock();
				}
				listener = null;
			}
		}
	};

	public final void setPendingFail(boolean pendingFail) {
		this.pendingFail = pendingFail;
	}

	public final void setPendingNext(boolean pendingNext) {
		this.pendingNext = pendingNext;
	}

	public final void setPendingLock(boolean pendingLock) {
		this.pendingLock = pendingLock;
	}

	/**
	 * pendingTimeout is not cleared here; it is reset only through setPendingTimeout(false).
	 */
	public final void clearPending() {
		pendingFail = false;
		pendingNext = false;
		pendingLock = false;
	}

	public final void setPendingTimeout(boolean pendingTimeout) {
		this.pendingTimeout = pendingTimeout;
	}

	/**
	 * The animation is loaded once on first use. Later calls restart it only after the previous
	 * run has ended, and its end triggers onAnimationEnd to reset the entry.
	 */
	private void shakeIndicators() {
		if (shakeAnimation == null) {
			shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
			shakeAnimation.setAnimationListener(this);
			indicatorLayout.startAnimation(shakeAnimation);
		} else if (shakeAnimation.hasEnded()) {
			indicatorLayout.startAnimation(shakeAnimation);
		}
	}

	/**
	 * Loads both animations again on every call. It runs only when hapticEnabled is set and is
	 * given the indicator for the newest digit.
	 */
	private static void playCycleAnimation(Context context, View view) {
		try {
			Animation cycleOut = AnimationUtils.loadAnimation(context, R.anim.cycle_out);
			Animation cycleIn = AnimationUtils.loadAnimation(context, R.anim.cycle_in);
			view.startAnimation(cycleOut);
			view.startAnimation(cycleIn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Only the shake animation has this view as its listener, so this runs after a wrong PIN. It
	 * clears every entered digit and indicator and restores the cancel text.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		filledCount = 0;
		enteredPin.delete(0, enteredPin.length());
		for (ImageView indicator : indicators) {
			indicator.setImageResource(R.drawable.pin_normal);
		}
		if (cancelButton != null)
			cancelButton.setText(R.string.cancel);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	public final void setListener(RootView listener) {
		this.listener = listener;
	}
}
