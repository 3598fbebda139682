/*
 * Starts the app's shared services in a fixed order when the process starts, and activities,
 * fragments and managers reach them through public fields. The parsed metadata feeds the theme,
 * the preferences, the database seed and the metadata lookups, so everything built in onCreate can
 * assume it is loaded. The forum, media and database helpers read back into this object.
 * Activities opened through it run in new tasks.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.Analytics;
import com.appyet.manager.FeedCache;
import com.appyet.manager.ForumConfig;
import com.appyet.manager.MediaManager;
import com.appyet.manager.MetadataManager;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumState;
import app.core.service.ForumService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/** The application: reads the metadata asset and holds the app's shared objects. */
public class ApplicationContext extends Application {
	public Metadata metadata;
	public ThemeManager themeManager;
	public Preferences preferences;
	public DatabaseHelper database;
	public FeedCache feedCache;
	public SyncManager syncManager;
	public MediaManager mediaManager;
	public Analytics analytics;
	public ModuleManager moduleManager;
	public MetadataManager metadataManager;
	public ForumService forumService;
	public ForumConfig forumConfig;
	public ForumState forumState;
	public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
	/** Ads are on: the lists keep their placeholder rows. */
	public boolean adsDisabled = false;
	/**
	 * Id of the item the player is on; MediaManager shows the player bar only while this is
	 * non-null.
	 */
	public Long playingFeedItemId;
	public int playState;
	public String syncBroadcastAction;

	@Override
	public void onCreate() {
		super.onCreate();
		// A missing or unreadable metadata.json stops startup with IllegalStateException, since
		// every later step reads the parsed metadata.
		try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
			metadata = new Gson().fromJson(reader, Metadata.class);
		} catch (IOException ex) {
			throw new IllegalStateException("metadata.json", ex);
		}
		// Built from the package name so the action is unique to this package; a package
		// com.example.app gives com.example.app.SYNC_COMPLETED.
		syncBroadcastAction = getPackageName() + ".SYNC_COMPLETED";
		themeManager = new ThemeManager(metadata.MetadataTheme);
		preferences = new Preferences(this, metadata.MetadataSetting);
		// Preferences and the feed cache exist before the database because item queries read the
		// sort and hide-read preferences and resolve feeds through feedsById.
		feedCache = new FeedCache(this);
		database = new DatabaseHelper(this);
		syncManager = new SyncManager(this);
		mediaManager = new MediaManager(this);
		analytics = new Analytics();
		moduleManager = new ModuleManager(this);
		metadataManager = new MetadataManager(metadata);
		forumService = new ForumService(this);
		forumConfig = new ForumConfig();
		forumState = new ForumState();
		Fresco.initialize(this);
		ExoDownLoadManger.init(this);
	}

	public int getRunningSyncCount() {
		return syncManager.getRunningCount();
	}

	public void clearCache() {
		// Clears only in-memory state, the pooled row views and Fresco's memory caches; Fresco's
		// disk cache and the database stay as they are.
		recycledViewPool.clear();
		Fresco.getImagePipeline().clearMemoryCaches();
	}

	public void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Opens the topic a forum list stored as selected, at its web address. */
	public void openForumTopic(Long moduleId, String forumId, String topicId) {
		// The title and announcement flag come from the item a forum list stored, so that list
		// must set selectedItem before this is called.
		ForumItem item = forumState.selectedItem;
		openUrl(ForumService.getTopicUrl(forumService.getModuleInfo(moduleId), topicId, item.title, forumId, item.isAnnouncement));
	}

	/** The fragments start activities on this context, so each gets a task of its own. */
	@Override
	public void startActivity(Intent intent) {
		// Android requires this flag when an activity is started from a context that is not an
		// activity, such as the Application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}
}
