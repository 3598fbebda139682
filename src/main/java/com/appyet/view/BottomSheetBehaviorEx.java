package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The behaviour of the main screen's player sheet (bottom_sheet_frame). */
public class BottomSheetBehaviorEx extends BottomSheetBehavior<View> {
	public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
