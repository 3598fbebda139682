/*
 * Reads modules from the database and keeps the id of the current module.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

/** The modules, and the one the user is in. */
public class ModuleManager {
	private final ApplicationContext appContext;
	/**
	 * 0 until setCurrentModule is called.
	 */
	private long currentModuleId;

	public ModuleManager(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	public Module getModule(long moduleId) {
		// null when the table has no such module.
		return appContext.database.getModule(moduleId);
	}

	public void setCurrentModule(long moduleId) {
		currentModuleId = moduleId;
	}
}
