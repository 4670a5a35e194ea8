package ai.evravia;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.ls.core.internal.JobHelpers;

/** Helpers shared by the delegate command handlers. */
@SuppressWarnings("restriction")
public final class Documents {
  private Documents() {}

  public static void awaitChanges(IProgressMonitor monitor) {
    // Let pending document lifecycle jobs finish before reading the model.
    JobHelpers.waitForJobs("DocumentLifeCycleJobs", monitor);
    // Waiting returns early once the monitor is cancelled, so the cancellation has to be raised
    // here rather than letting callers read a stale model.
    if (monitor.isCanceled()) {
      throw new OperationCanceledException();
    }
  }
}
