/*
 * Reports a ListView's touch scrolling to one callbacks object. A down event, caught in
 * onInterceptTouchEvent, records the scroll offset and raises onDownMotionEvent. Each move then
 * reports the offset, and an up or cancel reports the direction by comparing the offset with the
 * one taken at the down.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/** A ListView that reports its scrolling and touches to ObservableScrollViewCallbacks. */
public class ObservableListView extends ListView {
	private ObservableScrollViewCallbacks callbacks;
	private int downScrollY;
	private boolean firstScroll;

	public ObservableListView(Context context) {
		super(context);
	}

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Recorded in the intercept hook, which sees the down even when a child goes on to
			// handle the touch.
			downScrollY = computeVerticalScrollOffset();
			firstScroll = true;
			if (callbacks != null) {
				callbacks.onDownMotionEvent();
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (callbacks != null) {
			int scrollY = computeVerticalScrollOffset();
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_MOVE) {
				// Dragging is always true here, because only touch moves report. firstScroll is
				// true only for the first move after each down.
				callbacks.onScrollChanged(scrollY, firstScroll, true);
				firstScroll = false;
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// For example, offset 300 at the down and 450 at the up gives UP; equal offsets
				// give STOP.
				callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
						: scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
			}
		}
		return handled;
	}
}
