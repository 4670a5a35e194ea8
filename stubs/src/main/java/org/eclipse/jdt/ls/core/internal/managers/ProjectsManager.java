/* Part of the stand-in for jdt.ls: the workspace's projects. */
package org.eclipse.jdt.ls.core.internal.managers;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class ProjectsManager {
	/** The project that holds Java files outside every project; the stand-in never creates it. */
	private static final String DEFAULT_PROJECT_NAME = "default-java-project";

	public static IProject getDefaultProject() {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(DEFAULT_PROJECT_NAME);
	}

	/**
	 * A scheduled job that refreshes the projects from disk, so that JDT re-reads a changed .project
	 * or .classpath.
	 */
	public Job updateProjects(Collection<IProject> projects, boolean force) {
		List<IProject> toUpdate = List.copyOf(projects);
		Job job = new WorkspaceJob("Update projects") {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				for (IProject project : toUpdate) {
					project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				}
				return Status.OK_STATUS;
			}
		};
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
		return job;
	}
}
