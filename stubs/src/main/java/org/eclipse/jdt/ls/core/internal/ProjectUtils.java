/* Part of the stand-in for jdt.ls: projects owning documents. */
package org.eclipse.jdt.ls.core.internal;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.lsp4j.TextDocumentIdentifier;

public final class ProjectUtils {
	private ProjectUtils() {
	}

	/** The open projects holding the documents, each once, in the order first met. */
	public static Collection<IProject> getProjectsFromDocumentIdentifiers(List<TextDocumentIdentifier> identifiers) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		Set<IProject> projects = new LinkedHashSet<>();
		for (TextDocumentIdentifier identifier : identifiers) {
			URI uri = JDTUtils.toURI(identifier.getUri());
			if (uri == null || !"file".equals(uri.getScheme())) {
				continue;
			}
			for (IResource resource : root.findFilesForLocationURI(uri)) {
				projects.add(resource.getProject());
			}
			for (IResource resource : root.findContainersForLocationURI(uri)) {
				if (resource.getProject() != null) {
					projects.add(resource.getProject());
				}
			}
		}
		projects.removeIf(project -> !project.isAccessible());
		return projects;
	}
}
