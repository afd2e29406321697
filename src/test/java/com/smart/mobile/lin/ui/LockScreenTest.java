/*
 * Robolectric tests that drive the real lock screen. start() writes settings into the default
 * SharedPreferences and launches whatever activity the manifest names as launcher. The tests then
 * tap or touch the PIN view, which is page 0 of the RootView. After advancing the main looper they
 * check indicators, drawn pixels, the page index and whether the activity is finishing. Settings
 * written by one start() stay stored for later calls in the same test, because each call
 * overwrites only the keys it is given.
 */
package com.smart.mobile.lin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.mobile.lin.os10.keypad.locker.R;
import com.smart.mobile.lin.util.LockerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/** What the lock screen does, each run from the launcher's start of the app. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	/**
	 * Indexed by digit, so KEYS[d] is the key id named for d; tap() relies on this order.
	 */
	private static final int[] KEYS = { R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4, R.id.pin_btn5,
			R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9 };
	private static final int GREEN = 0xFF00FF00;

	private final Application app = RuntimeEnvironment.getApplication();
	private LockScreenActivity activity;
	private RootView root;
	private UnlockPinView pin;

	/** Stores the settings (key, value pairs), then starts the app as the launcher does. */
	private void start(Object... settings) throws Exception {
		// Arguments come as key, value pairs. An odd count overruns the array, and a value that is
		// neither Boolean nor Integer must be a String or the cast throws.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i < settings.length; i += 2) {
			String key = (String) settings[i];
			Object value = settings[i + 1];
			if (value instanceof Boolean)
				editor.putBoolean(key, (Boolean) value);
			else if (value instanceof Integer)
				editor.putInt(key, (Integer) value);
			else
				editor.putString(key, (String) value);
		}
		// commit writes synchronously, so the views read these values while the activity inflates
		// below.
		editor.commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Resolving the launcher intent tests the manifest entry as well; asSubclass throws if
		// that activity is not a LockScreenActivity.
		String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		// setup() runs create, start and resume, so the layout is inflated and visible before any
		// check.
		activity = Robolectric.buildActivity(Class.forName(name).asSubclass(LockScreenActivity.class), launcher).setup().get();
		root = (RootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		pin = (UnlockPinView) root.getChildAt(0);
	}

	/** Turns to the PIN page and taps the keys of the digits. */
	private void tap(String digits) {
		// Turning to page 0 first is what makes RootView register itself with the pin view.
		root.setCurrentItem(0);
		for (char digit : digits.toCharArray())
			pin.findViewById(KEYS[digit - '0']).performClick();
	}

	private void idle(long millis) {
		// Runs main-looper tasks due within that many milliseconds, which is how delayed unlocks,
		// resets and animations take place.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	private TextView text(int id) {
		return (TextView) pin.findViewById(id);
	}

	private ImageView indicator(int i) {
		return (ImageView) ((LinearLayout) pin.findViewById(R.id.pin_indicate)).getChildAt(i);
	}

	/** pin_press is white, pin_normal grey. */
	private boolean filled(int i) {
		// Samples one pixel of the indicator bitmap; opaque white means a digit is entered at that
		// place.
		return ((BitmapDrawable) indicator(i).getDrawable()).getBitmap().getPixel(7, 7) == 0xFFFFFFFF;
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Centre of drawn key d, as UnlockPinView places it: 5 at the view's centre, 0 two rows below. */
	private int[] keyCentre(int d) {
		// The cast binds before the division: at density 1 the radius is (int) 70.5 / 2 = 35 and
		// the spacing is 70 + 18 = 88.
		int radius = (int) (70 * pin.getResources().getDisplayMetrics().density + 0.5f) / 2;
		int spacing = radius * 2 + (int) (18 * pin.getResources().getDisplayMetrics().density + 0.5f);
		// Keys 1 to 9 form a 3 by 3 grid around 5. For key 4, col = 3 % 3 - 1 = -1 and row = 3 / 3
		// - 1 = 0, one spacing left of centre. Key 0 sits alone below 8.
		int col = d == 0 ? 0 : (d - 1) % 3 - 1;
		int row = d == 0 ? 2 : (d - 1) / 3 - 1;
		return new int[] { pin.getWidth() / 2 + col * spacing, pin.getHeight() / 2 + row * spacing, radius };
	}

	private void touch(int d) {
		int[] c = keyCentre(d);
		touch(c[0], c[1]);
	}

	private void touch(int x, int y) {
		pin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		pin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String greenPhoto() throws Exception {
		// A solid GREEN 40 by 30 image that cropCircle stretches to a square, so every pixel
		// inside a photo key's circle should come out GREEN.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(GREEN);
		File file = File.createTempFile("digit", ".png");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	@Test
	public void startOpensMainPageWithPinPageBeside() throws Exception {
		start();
		// With no settings the main page shows, there are two pages and there are four PIN
		// indicators.
		assertEquals(1, root.getCurrentItem());
		assertEquals(2, root.getAdapter().getCount());
		for (int id : KEYS)
			assertTrue(pin.findViewById(id) instanceof ShapeView);
		assertEquals(4, ((LinearLayout) pin.findViewById(R.id.pin_indicate)).getChildCount());
		assertEquals("Cancel", text(R.id.cancel).getText().toString());
		assertTrue(pin.findViewById(R.id.pin_btn1).hasOnClickListeners());
	}

	@Test
	public void otherLockTypeLeavesPinViewInert() throws Exception {
		start("key_lock_type", 0, "key_pin", "1234");
		// A lock type other than 1 leaves the keys and the cancel label without click listeners.
		assertFalse(pin.findViewById(R.id.pin_btn1).hasOnClickListeners());
		assertFalse(text(R.id.cancel).hasOnClickListeners());
	}

	@Test
	public void storedPinTappedOnKeysUnlocks() throws Exception {
		start("key_pin", "1234");
		// The title is no key: a touch there enters nothing.
		touch(10, 10);
		assertFalse(filled(0));
		tap("123");
		assertTrue(filled(2));
		assertFalse(filled(3));
		tap("4");
		// The unlock is delayed: the activity is not finishing after 100 ms but is finishing after
		// 200 ms.
		idle(100);
		assertFalse(activity.isFinishing());
		idle(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPinShakesThenResets() throws Exception {
		start("key_pin", "1234");
		tap("1111");
		// A wrong full PIN animates the indicator row, and after 2 s the entry and the cancel
		// label are reset.
		assertNotNull(pin.findViewById(R.id.pin_indicate).getAnimation());
		idle(2000);
		assertFalse(activity.isFinishing());
		assertFalse(filled(0));
		assertEquals("Cancel", text(R.id.cancel).getText().toString());
		tap("1234");
		idle(200);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sixDigitPinCollectsSixDigits() throws Exception {
		start("key_pin", "123456");
		// The indicator count follows the PIN length, and four digits of a six-digit PIN do not
		// unlock.
		assertEquals(6, ((LinearLayout) pin.findViewById(R.id.pin_indicate)).getChildCount());
		tap("1234");
		idle(200);
		assertFalse(activity.isFinishing());
		tap("56");
		assertTrue(filled(5));
		idle(200);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deleteRemovesLastDigitAndCancelTurnsToMainPage() throws Exception {
		start("key_pin", "1234");
		tap("9");
		// The label reads Delete while digits are entered. The first click removes a digit and
		// stays on page 0. The second, with nothing entered, turns to page 1.
		assertEquals("Delete", text(R.id.cancel).getText().toString());
		text(R.id.cancel).performClick();
		assertFalse(filled(0));
		assertEquals("Cancel", text(R.id.cancel).getText().toString());
		assertEquals(0, root.getCurrentItem());
		text(R.id.cancel).performClick();
		assertEquals(1, root.getCurrentItem());
		tap("1234");
		idle(200);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void randomLabelsEnterTheDigitShown() throws Exception {
		start("key_pin", "1234", "key_ramdom_psw", true);
		HashSet<String> labels = new HashSet<String>();
		View[] byLabel = new View[10];
		for (int id : KEYS) {
			String label = text(id).getText().toString();
			labels.add(label);
			byLabel[Integer.parseInt(label)] = pin.findViewById(id);
		}
		// Ten distinct labels mean every digit is used once. A key enters the digit on its label,
		// not its place.
		assertEquals(10, labels.size());
		root.setCurrentItem(0);
		for (int d = 1; d <= 4; ++d)
			byLabel[d].performClick();
		idle(200);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void photoKeypadDrawsAndTakesTouches() throws Exception {
		start("key_pin", "1590", "key_vibrate", true, "key_photo_lock", true);
		// With photo lock the key group is hidden and the pin view draws the keypad itself, at the
		// places keyCentre computes.
		assertEquals(View.INVISIBLE, pin.findViewById(R.id.pin_group).getVisibility());
		// Key 4's ring, and the gap between keys 4 and 5.
		int[] c = keyCentre(4);
		int ringX = c[0] - c[2];
		int gapX = (c[0] + keyCentre(5)[0]) / 2;
		pin.setFadeAlpha(0.4f);
		Bitmap frame = draw(pin);
		// At fade 0.4 the gap's alpha is 0.4 × 255 = 102; at fade 1 the gap is opaque black.
		assertEquals(102, frame.getPixel(gapX, c[1]) >>> 24);
		assertEquals(153, frame.getPixel(ringX, c[1]) >>> 24);
		pin.setFadeAlpha(1f);
		frame = draw(pin);
		assertEquals(0xFF000000, frame.getPixel(gapX, c[1]));
		assertEquals(0x55FFFFFF, frame.getPixel(ringX, c[1]));
		root.setCurrentItem(0);
		// The gap between keys 1 and 4 is no key.
		touch(c[0], (keyCentre(1)[1] + c[1]) / 2);
		// A touch midway between the rows of 1 and 4 lands in a gap and enters nothing.
		assertFalse(filled(0));
		for (int d : new int[] { 1, 5, 9, 0 })
			touch(d);
		assertTrue(filled(3));
		idle(200);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void digitPhotoIsDrawnAsCircleOnItsKey() throws Exception {
		String photo = greenPhoto();
		start("key_vibrate", true, "key_photo_lock", true, "key_photo_digits", true, "key_digit_photo_5", photo,
				"key_photo_border_color", 0xFFFF0000);
		int[] c = keyCentre(5);
		Bitmap frame = draw(pin);
		// Three fifths of the radius left of the centre lies inside the photo. The circle's edge
		// takes key_photo_border_color, and a point just inside the key square's corner shows the
		// black background. Key 4 has no photo.
		assertEquals(GREEN, frame.getPixel(c[0] - c[2] * 3 / 5, c[1]));
		assertEquals(0xFFFF0000, frame.getPixel(c[0] - c[2], c[1]));
		assertEquals(0xFF000000, frame.getPixel(c[0] - c[2] + 2, c[1] - c[2] + 2));
		assertFalse(GREEN == frame.getPixel(keyCentre(4)[0] - c[2] * 3 / 5, c[1]));

		// The photo path and photo lock from the first start are still stored, and the photo must
		// follow whichever key is labelled 5.
		start("key_photo_digits", true, "key_vibrate", false, "key_ramdom_psw", true);
		View key = null;
		for (int id : KEYS)
			if (text(id).getText().toString().equals("5"))
				key = pin.findViewById(id);
		frame = draw(key);
		assertEquals(GREEN, frame.getPixel(key.getWidth() / 5, key.getHeight() / 2));
		// Outside its circle the key stays transparent.
		assertEquals(0, frame.getPixel(2, 2));
	}

	@Test
	public void emergencyButtonStartsEmergencyDialer() throws Exception {
		start("key_etf", true, "key_vibrate", true);
		TextView emergency = text(R.id.fac);
		assertEquals(View.VISIBLE, emergency.getVisibility());
		emergency.performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		// These are the same action and flag that LockerUtils.startETFActivity uses.
		assertEquals("com.android.phone.EmergencyDialer.DIAL", started.getAction());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void pendingOutcomeChoosesWhatCorrectPinDoes() throws Exception {
		// Each case restarts the app and sets pending flags before the correct PIN. With next,
		// lock or timeout the activity stays and ends on page 1. With fail, even alongside next,
		// it finishes without starting the unlock action. The rest finish and start it.
		String[] cases = { "next", "lock", "timeout", "fail", "action", "next-off", "cleared" };
		for (String outcome : cases) {
			start("key_pin", "1234");
			root.setUnlockAction("com.example.AFTER_UNLOCK");
			if (outcome.equals("next"))
				pin.setPendingNext(true);
			if (outcome.equals("lock"))
				pin.setPendingLock(true);
			if (outcome.equals("timeout"))
				pin.setPendingTimeout(true);
			if (outcome.equals("fail")) {
				pin.setPendingFail(true);
				pin.setPendingNext(true);
			}
			if (outcome.equals("next-off")) {
				pin.setPendingNext(false);
				pin.setPendingLock(false);
			}
			if (outcome.equals("cleared")) {
				pin.setPendingNext(true);
				pin.setPendingLock(true);
				pin.setPendingFail(true);
				// clearPending drops all three flags set above, so this case ends as "action"
				// does.
				pin.clearPending();
			}
			tap("1234");
			idle(200);
			Intent started = shadowOf(app).getNextStartedActivity();
			boolean stays = outcome.equals("next") || outcome.equals("lock") || outcome.equals("timeout");
			assertEquals(outcome, !stays, activity.isFinishing());
			assertEquals(outcome, stays ? 1 : 0, root.getCurrentItem());
			assertEquals(outcome, stays || outcome.equals("fail"), started == null);
			if (started != null)
				assertEquals("com.example.AFTER_UNLOCK", started.getAction());
		}
	}

	@Test
	public void looksFollowSettings() throws Exception {
		// The text colour reaches the title and the cancel label, and the cancel label uses the
		// title typeface.
		start("key_text_color", 0xFFFF0000, "key_vibrate", true, "key_pin", "1234");
		assertEquals(0xFFFF0000, text(R.id.pin_title).getCurrentTextColor());
		assertEquals(0xFFFF0000, text(R.id.cancel).getCurrentTextColor());
		assertEquals(LockerUtils.getTitleTypeface(app), text(R.id.cancel).getTypeface());
		tap("1");
		// With vibrate on, entering a digit animates its indicator; with vibrate off, nothing
		// animates.
		assertNotNull(indicator(0).getAnimation());

		start("key_vibrate", false, "key_pin", "1234");
		tap("1");
		assertNull(indicator(0).getAnimation());

		start("key_vibrate", true, "key_photo_lock", true, "key_password_color", GREEN);
		Bitmap frame = draw(pin);
		// Counts opaque pixels with zero red and blue but nonzero green. For example, 0xFF00FF00 &
		// 0xFFFF00FF gives 0xFF000000 and its green byte is nonzero, while pure black fails the
		// green test.
		int green = 0;
		for (int x = 0; x < frame.getWidth(); ++x)
			for (int y = 0; y < frame.getHeight(); ++y)
				green += (frame.getPixel(x, y) & 0xFFFF00FF) == 0xFF000000 && (frame.getPixel(x, y) & 0xFF00) != 0 ? 1 : 0;
		assertTrue(green > 100);
	}
}
