package com.appyet.metadata;

/** Colours of the app's theme. */
public class MetadataTheme {
	public boolean IsDark;
	public String ActionBarBgColor;
	public String FloatActionButtonBgColor;
}
