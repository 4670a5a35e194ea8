/*
 * Filters a list of file URIs down to those belonging to searchable Java sources, keeping input
 * order. Each URI is mapped to its workspace files. It is kept once one of them is an existing
 * compilation unit outside the default project, on its project's classpath, and enclosed by a
 * search scope over all Java projects.
 */
package ai.evravia.usages;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jdt.ls.core.internal.managers.ProjectsManager;
import org.eclipse.jdt.ls.core.internal.preferences.Preferences;

public final class CoveredFilesCommand implements IDelegateCommandHandler {

    @Override
    public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
        var workspace = ResourcesPlugin.getWorkspace().getRoot();
        var projects = JavaCore.create(workspace).getJavaProjects();
        // The first argument excludes test code when the search-scope preference is main; the mask
        // takes sources and application libraries but not system libraries.
        var scope = SearchEngine.createJavaSearchScope(
                JavaLanguageServerPlugin.getPreferencesManager().getPreferences().getSearchScope()
                        == Preferences.SearchScope.main,
                projects,
                IJavaSearchScope.SOURCES | IJavaSearchScope.APPLICATION_LIBRARIES);
        List<String> result = new ArrayList<>();
        // The first argument must be a list of URI strings; URI.create throws on a malformed one,
        // which ends the whole command.
        for (var argument : (List<String>) arguments.get(0)) {
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            for (var file : workspace.findFilesForLocationURI(URI.create(argument))) {
                var element = JavaCore.create(file);
                // Units in the language server's default project never count.
                if (element instanceof ICompilationUnit unit
                        && unit.exists()
                        && !ProjectsManager.getDefaultProject().equals(unit.getJavaProject().getProject())
                        && unit.getJavaProject().isOnClasspath(file)
                        && scope.encloses(unit)) {
                    result.add(argument);
                    // One matching file is enough; the break keeps a URI from being added twice
                    // when its location maps to several workspace files.
                    break;
                }
            }
        }
        return result;
    }
}
