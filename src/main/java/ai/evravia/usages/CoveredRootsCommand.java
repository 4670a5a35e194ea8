/*
 * Lists the file-system URIs of source folders that the search scope covers without any filter
 * narrowing them. It walks the package fragment roots of each non-default Java project. It keeps
 * source roots backed by a workspace resource whose classpath entry has no exclusions and at most
 * the plain Java inclusion pattern. It uses the same preference-driven scope as
 * CoveredFilesCommand.
 */
package ai.evravia.usages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jdt.ls.core.internal.managers.ProjectsManager;
import org.eclipse.jdt.ls.core.internal.preferences.Preferences;

public final class CoveredRootsCommand implements IDelegateCommandHandler {

    @Override
    public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
        var projects = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects();
        var scope = SearchEngine.createJavaSearchScope(
                JavaLanguageServerPlugin.getPreferencesManager().getPreferences().getSearchScope()
                        == Preferences.SearchScope.main,
                projects,
                IJavaSearchScope.SOURCES | IJavaSearchScope.APPLICATION_LIBRARIES);
        List<String> roots = new ArrayList<>();
        for (var project : projects) {
            if (ProjectsManager.getDefaultProject().equals(project.getProject())) {
                continue;
            }
            for (var root : project.getPackageFragmentRoots()) {
                if (monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
                // Binary roots and roots without a workspace resource are skipped.
                if (root.getKind() != IPackageFragmentRoot.K_SOURCE || root.getResource() == null) {
                    continue;
                }
                var entry = root.getRawClasspathEntry();
                // Any exclusion pattern disqualifies the root, since some files below it would
                // fall outside the entry.
                if (entry == null || entry.getExclusionPatterns().length > 0) {
                    continue;
                }
                var included = true;
                for (var pattern : entry.getInclusionPatterns()) {
                    included &= pattern.toString().equals("**/*.java");
                }
                if (included && scope.encloses(root)) {
                    var uri = root.getResource().getLocationURI();
                    // A resource whose location has no URI is left out.
                    if (uri != null) {
                        roots.add(uri.toString());
                    }
                }
            }
        }
        return roots;
    }
}
