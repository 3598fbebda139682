/*
 * Lets a pull refresh only when none of the listed children can still scroll up. It looks each id
 * up and ignores children that are missing or not shown.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout that lets any of several children scroll before a pull refreshes. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
	/**
	 * Empty until ids are set, so canChildScrollUp returns false and every pull refreshes.
	 */
	private int[] swipeableChildren = new int[0];

	public MultiSwipeRefreshLayout(Context context) {
		super(context);
	}

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		swipeableChildren = ids;
	}

	@Override
	public boolean canChildScrollUp() {
		for (int id : swipeableChildren) {
			View view = findViewById(id);
			if (view != null && view.isShown() && view.canScrollVertically(-1)) {
				return true;
			}
		}
		return false;
	}
}
