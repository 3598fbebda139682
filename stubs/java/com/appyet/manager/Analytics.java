package com.appyet.manager;

import app.core.common.model.AnalyticsScreen;
import app.core.util.Logger;

/**
 * Stand-in for the analytics service: it only writes what would be reported to the log. No
 * analytics network is called.
 */
public class Analytics {
	public void trackPage(String page) {
		Logger.debug("page " + page);
	}

	public void trackScreen(AnalyticsScreen screen) {
		Logger.debug("screen " + screen);
	}
}
