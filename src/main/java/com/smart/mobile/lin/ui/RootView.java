/*
 * Pages the lock screen between the PIN view and the main page by handing the pager's own inflated
 * children to an adapter, so swiping never creates or removes views. It opens on the main page. It
 * registers itself with the PIN view each time that page is selected. unlock() then starts any
 * action given through setUnlockAction and finishes the hosting activity.
 */
package com.smart.mobile.lin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Root of the lock screen: a pager over its layout children. Page 0 is the PIN page and page 1
 * the main lock page, where it opens. The PIN view reports a correct PIN here.
 */
public class RootView extends ViewPager implements ViewPager.OnPageChangeListener {

	private final ArrayList<View> pages = new ArrayList<View>();
	private String unlockAction;

	public RootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Layout order is page order, and onPageSelected expects an UnlockPinView as the first
		// child.
		for (int i = 0; i < getChildCount(); ++i) {
			pages.add(getChildAt(i));
		}
		setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Returns the child that is already attached, without adding it to container, so
				// destroyItem must not remove it.
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The pages stay children of the pager.
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		setOnPageChangeListener(this);
		setCurrentItem(1);
	}

	@Override
	public void onPageSelected(int position) {
		// Anything that enters a PIN must first turn to page 0, as the test's tap() does.
		if (position == 0) {
			((UnlockPinView) pages.get(0)).setListener(this);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public void setUnlockAction(String action) {
		unlockAction = action;
	}

	/** Starts the kept action, if any, then ends the lock screen. */
	public void unlock() {
		if (unlockAction != null) {
			getContext().startActivity(new Intent(unlockAction));
		}
		((Activity) getContext()).finish();
	}

	public void handleNext() {
		// From the PIN page (0) this reaches the main page (1).
		setCurrentItem(getCurrentItem() + 1);
	}

	public void handleLock() {
		setCurrentItem(1);
	}

	public void handleTimeout() {
		setCurrentItem(1);
	}
}
