/*
 * Holds the metadata theme, reports whether it is dark and colours snackbars from it.
 */
package com.appyet.manager;

import android.graphics.Color;
import android.widget.TextView;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

/** The app's theme, from the metadata. */
public class ThemeManager {
	private final MetadataTheme theme;

	public ThemeManager(MetadataTheme theme) {
		this.theme = theme;
	}

	public boolean isDarkTheme() {
		return theme.IsDark;
	}

	public MetadataTheme getTheme() {
		return theme;
	}

	/** Gives the snackbar the action bar's colour, with readable text. */
	public void styleSnackbar(Snackbar snackbar) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot read, so
		// ActionBarBgColor must be a valid colour such as "#RRGGBB".
		int background = Color.parseColor(theme.ActionBarBgColor);
		snackbar.getView().setBackgroundColor(background);
		TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
		if (text != null) {
			text.setTextColor(ColorUtils.getContrastColor(background));
		}
	}
}
