package app.feed.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** A bottom sheet dialog in the given (dark or light) theme. */
public class ThemedBottomSheetDialog extends BottomSheetDialog {
	public ThemedBottomSheetDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}
