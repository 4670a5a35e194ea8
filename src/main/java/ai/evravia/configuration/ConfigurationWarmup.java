/*
 * Queues the workspace's open Java projects and warms them one at a time in a low-priority system
 * job. request starts or cancels the queue and reports status. Each job run takes the oldest
 * pending project, gives it up to 30 seconds, records the elapsed value and reschedules itself
 * while projects remain. Shared fields are used under the class lock, which the synchronized
 * static request also takes.
 */
package ai.evravia.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;

/**
 * Background warmup of configuration navigation for the workspace's Java projects.
 */
final class ConfigurationWarmup {
  static final Map<String, IJavaProject> pending = new LinkedHashMap<>();
  private static final Set<String> attempted = new HashSet<>();
  static final Map<String, Long> completed = new LinkedHashMap<>();
  /**
   * Stays true from the first queueing until a run finds nothing left or sees stopped, which keeps
   * request from scheduling a second run.
   */
  static boolean scheduled;
  static boolean stopped;
  static String active;
  private static final Job job =
      new Job("Preparing configuration navigation") {
        @Override
        protected IStatus run(IProgressMonitor monitor) {
          // While any build waits or runs, no project is taken and the run retries two seconds
          // later, unless warmup was stopped.
          if (building()) {
            // Running builds take precedence; try again later.
            synchronized (ConfigurationWarmup.class) {
              if (stopped) scheduled = false;
              else schedule(2_000);
            }
            return Status.OK_STATUS;
          }
          final IJavaProject project;
          synchronized (ConfigurationWarmup.class) {
            if (stopped || pending.isEmpty()) {
              scheduled = false;
              return Status.OK_STATUS;
            }
            // The first key is the oldest entry, so projects are warmed in the order request
            // sorted them.
            var identifier = pending.keySet().iterator().next();
            project = pending.remove(identifier);
            active = identifier;
          }
          // The wrapper also reports cancellation once 30 seconds pass or once the project no
          // longer exists or is closed, so code polling this monitor stops for those reasons too.
          var deadline = System.nanoTime() + 30_000_000_000L;
          var guarded =
              new ProgressMonitorWrapper(monitor) {
                @Override
                public boolean isCanceled() {
                  return super.isCanceled()
                      || System.nanoTime() >= deadline
                      || !project.exists()
                      || !project.getProject().isOpen();
                }
              };
          try {
            if (ConfigurationCommand.hasWarmupCapacity(project)) {
              var elapsed = ConfigurationCommand.warm(project, guarded);
              synchronized (ConfigurationWarmup.class) {
                // Only the first eight results are kept, which bounds the status map that request
                // returns.
                if (completed.size() < 8) completed.put(project.getHandleIdentifier(), elapsed);
              }
            }
          } catch (OperationCanceledException ignored) {
            // Cancelled, out of time or the project went away; move on to the next one.
          } catch (Exception exception) {
            JavaLanguageServerPlugin.logException("Configuration warmup skipped", exception);
          } finally {
            // Because this runs in finally, the queue keeps moving after failures, and each next
            // project starts 200 ms after the previous one ends.
            synchronized (ConfigurationWarmup.class) {
              active = null;
              if (stopped || pending.isEmpty()) {
                scheduled = false;
              } else {
                schedule(200);
              }
            }
          }
          return Status.OK_STATUS;
        }
      };

  static {
    job.setSystem(true);
    job.setPriority(Job.DECORATE);
  }

  static boolean building() {
    for (var family : new Object[] {ResourcesPlugin.FAMILY_AUTO_BUILD, ResourcesPlugin.FAMILY_MANUAL_BUILD}) {
      for (var build : Job.getJobManager().find(family)) if (build.getState() != Job.NONE) return true;
    }
    return false;
  }

  static synchronized Object request(List<Object> arguments) throws JavaModelException {
    var verb = arguments.isEmpty() ? "start" : String.valueOf(arguments.get(0));
    // Cancel clears scheduled here only when no run is active, because an active run's finally
    // block clears it itself.
    if (verb.equals("cancel")) {
      stopped = true;
      pending.clear();
      job.cancel();
      if (active == null) scheduled = false;
    } else if (verb.equals("start") && !stopped) {
      var working = new HashSet<String>();
      for (var copy : JavaCore.getWorkingCopies(null)) {
        working.add(copy.getJavaProject().getHandleIdentifier());
      }
      for (var copy :
          JavaCore.getWorkingCopies(JavaLanguageServerPlugin.getInstance().getWorkingCopyOwner())) {
        working.add(copy.getJavaProject().getHandleIdentifier());
      }
      var preferred = new HashSet<String>();
      if (arguments.size() > 1 && arguments.get(1) instanceof List<?> priority) {
        for (var value : priority) {
          if (value instanceof String uri) {
            var project = ConfigurationCommand.project(uri);
            if (project != null) preferred.add(project.getHandleIdentifier());
          }
        }
      }
      var projects = new ArrayList<>(Arrays.asList(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects()));
      // False sorts before true, so preferred projects come first, then projects with working
      // copies, then the rest, each group by name; preferred B, working A and plain C queue as B,
      // A, C.
      projects.sort(
          Comparator.comparing((IJavaProject project) -> !preferred.contains(project.getHandleIdentifier()))
              .thenComparing(project -> !working.contains(project.getHandleIdentifier()))
              .thenComparing(IJavaElement::getElementName));
      for (var project : projects) {
        var identifier = project.getHandleIdentifier();
        // Closed projects and those past the 64-entry cap are not marked attempted, so a later
        // start can still queue them.
        if (!project.getProject().isOpen() || attempted.contains(identifier) || pending.size() >= 64) {
          continue;
        }
        // Each project is queued at most once.
        attempted.add(identifier);
        pending.put(identifier, project);
      }
      if (!scheduled && !pending.isEmpty()) {
        scheduled = true;
        job.schedule(2_000);
      }
    }
    // Map.of rejects null values, so a missing active project is reported as an empty string;
    // completed is copied so the caller gets a snapshot.
    return Map.of(
        "scheduled", scheduled,
        "pending", pending.size(),
        "active", active == null ? "" : active,
        "completed", new LinkedHashMap<>(completed));
  }
}
