/*
 * Adds generated source folders reported by the client to the raw classpath of workspace Maven
 * projects, and removes earlier additions that are no longer reported. executeCommand turns the
 * arguments into specs and gives each accessible Maven project only the specs whose path lies
 * deepest inside it (owned). sync then rewrites that project's classpath. Entries added here carry
 * the MARKER attribute, which is how a later run tells them apart from entries it must leave
 * alone. The result is the number of projects whose classpath was written.
 */
package ai.evravia.sources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;

public final class GeneratedSourcesCommand implements IDelegateCommandHandler {
    /**
     * Attribute name, set to "true" on every source entry this command creates; marked treats only
     * such entries as removable.
     */
    static final String MARKER = "evravia.generatedSource";

    /**
     * Nature id that isMaven requires; projects without it are never changed and never compete for
     * ownership of a path.
     */
    private static final String MAVEN = "org.eclipse.m2e.core.maven2Nature";

    private record Spec(IPath path, boolean test) {}

    @Override
    public Object executeCommand(String commandId, List<Object> args, IProgressMonitor monitor) throws Exception {
        var specs = specs(args);
        var root = ResourcesPlugin.getWorkspace().getRoot();
        var projects = JavaCore.create(root).getJavaProjects();
        var changed = 0;
        for (var project : projects) {
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            // Cancellation inside sync is logged there and returned as false, so the check at the
            // top of the next iteration is what ends the loop.
            if (isMaven(project) && sync(project, owned(projects, project, specs), monitor)) {
                changed++;
            }
        }
        return changed;
    }

    /**
     * Only map arguments with a non-blank string under "path" become specs, and a null list gives
     * none. "test" counts only when it is Boolean true, so a missing key or the string "true" both
     * mean main sources.
     */
    private static List<Spec> specs(List<Object> args) {
        List<Spec> specs = new ArrayList<>();
        if (args == null) return specs;
        for (var arg : args) {
            if (!(arg instanceof Map<?, ?> map)) continue;
            var path = map.get("path");
            if (!(path instanceof String generated) || generated.isBlank()) continue;
            specs.add(new Spec(Path.fromOSString(generated), Boolean.TRUE.equals(map.get("test"))));
        }
        return specs;
    }

    /**
     * Keeps a spec only when this project is the deepest Maven project whose location contains the
     * path. Example: a parent at /w/app (2 segments) and a module at /w/app/core (3 segments),
     * with the path /w/app/core/target/gen. The parent's scan finds the module deeper and drops
     * the spec, while the module's scan finds nothing deeper than 3 and keeps it.
     */
    private static List<Spec> owned(IJavaProject[] projects, IJavaProject project, List<Spec> specs) {
        var owner = project.getProject().getLocation();
        List<Spec> owned = new ArrayList<>();
        if (owner == null) return owned;
        for (var spec : specs) {
            if (!owner.isPrefixOf(spec.path)) continue;
            var best = project;
            var depth = owner.segmentCount();
            for (var other : projects) {
                if (other == project || !isMaven(other)) continue;
                var location = other.getProject().getLocation();
                if (location != null
                        && location.isPrefixOf(spec.path)
                        && location.segmentCount() > depth) {
                    best = other;
                    depth = location.segmentCount();
                }
            }
            if (best == project) owned.add(spec);
        }
        return owned;
    }

    /**
     * Returns true only when the classpath was written. Specs are first reduced to folders that
     * exist on disk. The raw classpath is then rebuilt: unmarked entries and still-wanted marked
     * entries keep their order, other marked entries are dropped, and wanted folders that are
     * missing are appended.
     */
    private static boolean sync(IJavaProject project, List<Spec> specs, IProgressMonitor monitor) {
        try {
            var owner = project.getProject().getLocation();
            if (owner == null) return false;
            Map<IPath, Boolean> wanted = new LinkedHashMap<>();
            for (var spec : specs) {
                if (monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
                var relative = spec.path.makeRelativeTo(owner);
                // A path equal to the project location gives zero segments, so the project root
                // itself is never added as a source folder.
                if (relative.isAbsolute() || relative.segmentCount() == 0) continue;
                var folder = project.getProject().getFolder(relative);
                // The folder may have been written outside the workspace, so it is refreshed
                // before exists() is consulted.
                refresh(folder, monitor);
                if (folder.exists()) {
                    // Keys are workspace paths such as /core/target/gen, to match
                    // IClasspathEntry.getPath(). A repeated path keeps its first position but
                    // takes the last test flag.
                    wanted.put(project.getPath().append(relative), spec.test);
                }
            }

            var entries = project.getRawClasspath();
            List<IClasspathEntry> updated = new ArrayList<>();
            boolean changed = false;
            for (var entry : entries) {
                if (!marked(entry)) {
                    updated.add(entry);
                    continue;
                }
                // A still-wanted marked entry is kept unchanged, attributes and output included.
                if (wanted.containsKey(entry.getPath())) {
                    updated.add(entry);
                } else {
                    changed = true;
                }
            }
            for (var entry : wanted.entrySet()) {
                // Any source entry with the same path, marked or not, blocks a duplicate.
                if (hasSource(updated, entry.getKey())) continue;
                var attrs = entry.getValue()
                        ? new IClasspathAttribute[] {
                            JavaCore.newClasspathAttribute(IClasspathAttribute.TEST, "true"),
                            JavaCore.newClasspathAttribute(MARKER, "true")
                        }
                        : new IClasspathAttribute[] {JavaCore.newClasspathAttribute(MARKER, "true")};
                // A test entry writes where the project's test sources do: JDT refuses a test
                // folder that shares the main sources' output.
                var output = entry.getValue() ? testOutput(entries) : null;
                updated.add(JavaCore.newSourceEntry(
                        entry.getKey(), new IPath[0], new IPath[0], output, attrs));
                changed = true;
            }
            // With nothing added or removed, setRawClasspath is skipped.
            if (!changed) return false;
            project.setRawClasspath(updated.toArray(IClasspathEntry[]::new), monitor);
            return true;
        } catch (CoreException | OperationCanceledException e) {
            // A failure or cancellation leaves this project's classpath as it was.
            JavaLanguageServerPlugin.logException(
                    "Adding generated Maven sources to " + project.getElementName(), e);
            return false;
        }
    }

    /**
     * Walks up to the nearest ancestor the workspace already knows, stopping at the root, and
     * refreshes it to full depth. Example: if target exists but target/gen does not, target is
     * refreshed.
     */
    private static void refresh(IFolder folder, IProgressMonitor monitor) throws CoreException {
        IResource resource = folder;
        while (resource.getType() != IResource.ROOT && !resource.exists()) {
            IContainer parent = resource.getParent();
            if (parent == null) return;
            resource = parent;
        }
        resource.refreshLocal(IResource.DEPTH_INFINITE, monitor);
    }

    private static boolean marked(IClasspathEntry entry) {
        if (entry.getEntryKind() != IClasspathEntry.CPE_SOURCE) return false;
        for (var attribute : entry.getExtraAttributes()) {
            if (MARKER.equals(attribute.getName()) && "true".equals(attribute.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** The output folder of the first test source entry that has one of its own, else null. */
    private static IPath testOutput(IClasspathEntry[] entries) {
        for (var entry : entries) {
            if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && entry.isTest()
                    && entry.getOutputLocation() != null) {
                return entry.getOutputLocation();
            }
        }
        return null;
    }

    /**
     * Only source entries count, so a library entry with the same path does not block an addition.
     */
    private static boolean hasSource(List<IClasspathEntry> entries, IPath path) {
        for (var entry : entries) {
            if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && entry.getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A CoreException from the nature check counts as not Maven.
     */
    private static boolean isMaven(IJavaProject project) {
        var workspaceProject = project.getProject();
        try {
            return workspaceProject.isAccessible() && workspaceProject.hasNature(MAVEN);
        } catch (CoreException e) {
            return false;
        }
    }
}
