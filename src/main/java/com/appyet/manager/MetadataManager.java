package com.appyet.manager;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModuleTwitter;

/** Looks up the metadata of a module by its guid. */
public class MetadataManager {
	private final Metadata metadata;

	public MetadataManager(Metadata metadata) {
		this.metadata = metadata;
	}

	public MetadataModuleTwitter getTwitterMetadata(String guid) {
		for (MetadataModuleTwitter twitter : metadata.MetadataModuleTwitters) {
			if (twitter.Guid.equals(guid)) {
				return twitter;
			}
		}
		return null;
	}
}
