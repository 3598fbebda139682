/*
 * Tracks the vertical offset by adding up the dy of every onScrolled call and reports each change
 * with two flags that touch events set. A down records the start offset and sets dragging and
 * firstScroll. An up or cancel clears dragging and reports the direction against the start offset.
 * Scrolls after the finger lifts, such as a fling, still reach onScrollChanged, with dragging
 * false.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scrolling and touches to ObservableScrollViewCallbacks. */
public class ObservableRecyclerView extends RecyclerView {
	private ObservableScrollViewCallbacks callbacks;
	/**
	 * Running total of the dy values passed to onScrolled, starting at 0.
	 */
	private int scrollY;
	private int downScrollY;
	private boolean dragging;
	private boolean firstScroll;

	public ObservableRecyclerView(Context context) {
		super(context);
	}

	public ObservableRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void onScrolled(int dx, int dy) {
		super.onScrolled(dx, dy);
		scrollY += dy;
		if (callbacks != null) {
			callbacks.onScrollChanged(scrollY, firstScroll, dragging);
		}
		// Cleared after every scroll, so only the first scroll after a down reports firstScroll as
		// true.
		firstScroll = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downScrollY = scrollY;
			dragging = true;
			firstScroll = true;
			if (callbacks != null) {
				callbacks.onDownMotionEvent();
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dragging = false;
			if (callbacks != null) {
				// For example, scrollY 0 at the down and 120 at the up gives UP; equal values give
				// STOP.
				callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
						: scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
			}
		}
		return super.onTouchEvent(event);
	}
}
