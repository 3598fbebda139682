package app.core.common.model;

/** Screens reported to analytics. */
public enum AnalyticsScreen {
	FeedArticleView
}
