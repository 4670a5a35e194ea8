/* Part of the stand-in for jdt.ls: the server's shared managers and its log (standard error). */
package org.eclipse.jdt.ls.core.internal;

import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.ls.core.internal.managers.ContentProviderManager;
import org.eclipse.jdt.ls.core.internal.managers.ProjectsManager;
import org.eclipse.jdt.ls.core.internal.preferences.PreferenceManager;

public final class JavaLanguageServerPlugin {
	/**
	 * Created on class load; jdt.ls sets its instance when OSGi starts the plug-in activator.
	 */
	private static final JavaLanguageServerPlugin INSTANCE = new JavaLanguageServerPlugin();

	private final ProjectsManager projectsManager = new ProjectsManager();
	private final PreferenceManager preferenceManager = new PreferenceManager();
	private final ContentProviderManager contentProviderManager = new ContentProviderManager();
	/** Owns the working copies of documents the client has open. */
	private final WorkingCopyOwner workingCopyOwner = new WorkingCopyOwner() {
	};

	private JavaLanguageServerPlugin() {
	}

	public static JavaLanguageServerPlugin getInstance() {
		return INSTANCE;
	}

	public WorkingCopyOwner getWorkingCopyOwner() {
		return workingCopyOwner;
	}

	public static ProjectsManager getProjectsManager() {
		return INSTANCE.projectsManager;
	}

	public static PreferenceManager getPreferencesManager() {
		return INSTANCE.preferenceManager;
	}

	public static ContentProviderManager getContentProviderManager() {
		return INSTANCE.contentProviderManager;
	}

	/**
	 * jdt.ls writes to the Eclipse platform log rather than straight to standard error.
	 */
	public static void logInfo(String message) {
		System.err.println("INFO " + message);
	}

	public static void logException(String message, Throwable exception) {
		System.err.println("ERROR " + message);
		exception.printStackTrace(System.err);
	}

	public static void logException(Throwable exception) {
		logException(String.valueOf(exception.getMessage()), exception);
	}
}
