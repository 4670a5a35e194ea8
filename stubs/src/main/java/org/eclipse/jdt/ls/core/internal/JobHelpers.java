/* Part of the stand-in for jdt.ls: waiting on Eclipse jobs. */
package org.eclipse.jdt.ls.core.internal;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;

public final class JobHelpers {
	private JobHelpers() {
	}

	/** Waits until no job of the family is waiting or running; returns early when cancelled. */
	public static void waitForJobs(Object family, IProgressMonitor monitor) {
		try {
			Job.getJobManager().join(family, monitor);
		} catch (OperationCanceledException e) {
			// The caller checks its monitor.
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
