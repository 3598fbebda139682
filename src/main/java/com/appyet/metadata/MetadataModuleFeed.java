/*
 * One feed of a module, tied to it by ModuleId, with its delete flag.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
	public long ModuleId;
	public String Guid;
	public String Title;
	public String Link;
	public boolean IsAllowDelete;
}
