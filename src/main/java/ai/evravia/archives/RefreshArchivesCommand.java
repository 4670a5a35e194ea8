package ai.evravia.archives;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jdt.ls.core.internal.ProjectUtils;
import org.eclipse.lsp4j.TextDocumentIdentifier;

/**
 * Updates project configurations, or refreshes external archives, annotation processors and
 * decompiled sources and closes the requested external archive roots.
 */
@SuppressWarnings("restriction")
public final class RefreshArchivesCommand implements IDelegateCommandHandler {
	@Override
	public Object executeCommand(String command, List<Object> arguments, IProgressMonitor monitor)
			throws Exception {
		// Only this exact command id takes the update path; every other id falls through to the
		// archive refresh.
		if ("evravia.java.updateProjectConfigurations".equals(command)) {
			// Non-string arguments are dropped, so there may be fewer identifiers than arguments.
			var identifiers =
					arguments.stream()
							.filter(String.class::isInstance)
							.map(String.class::cast)
							.map(TextDocumentIdentifier::new)
							.toList();
			var projects = ProjectUtils.getProjectsFromDocumentIdentifiers(identifiers);
			// A join timeout of zero waits for the update job with no time limit, bounded only by
			// the monitor.
			if (!projects.isEmpty()) {
				// Force projects library refresh by using updateProjects
				JavaLanguageServerPlugin.getProjectsManager()
						.updateProjects(projects, true)
						.join(0, monitor);
			}
			return null;
		}
		var model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
		model.refreshExternalArchives(null, monitor);
		resetAnnotationProcessors();
		var requested = new HashSet<IPath>();
		for (var argument : arguments) {
			if (argument instanceof String value) requested.add(Path.fromOSString(value));
		}
		if (requested.isEmpty()) return 0;
		clearDecompilerCache();
		var closed = 0;
		for (var project : model.getJavaProjects()) {
			for (var root : project.getPackageFragmentRoots()) {
				if (monitor.isCanceled()) throw new OperationCanceledException();
				// Only open roots are closed and counted, so a root that is already closed is not
				// counted again.
				if (root.isArchive()
						&& root.isExternal()
						&& requested.contains(root.getPath())
						&& root.isOpen()) {
					root.close();
					closed++;
				}
			}
		}
		return closed;
	}

	private static void resetAnnotationProcessors() {
		try {
			var bundle = Platform.getBundle("org.eclipse.jdt.apt.core");
			if (bundle == null) return;
			var loaderType =
					bundle.loadClass(
							"org.eclipse.jdt.apt.core.internal.AnnotationProcessorFactoryLoader");
			var loader = loaderType.getMethod("getLoader").invoke(null);
			loaderType.getMethod("resetAll").invoke(loader);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			// A private implementation detail must not prevent archive
			// invalidation.
			JavaLanguageServerPlugin.logException("Resetting annotation processors", exception);
		}
	}

	private static void clearDecompilerCache() {
		try {
			var decompilerClass =
					IDelegateCommandHandler.class
							.getClassLoader()
							.loadClass("org.eclipse.jdt.ls.core.internal.decompiler.DecompilerImpl");
			var field = decompilerClass.getDeclaredField("decompilerCache");
			field.setAccessible(true);
			if (field.get(null) instanceof Map<?, ?> cache) {
				synchronized (cache) {
					for (var value : cache.values()) {
						if (value instanceof Map<?, ?> entries) entries.clear();
					}
				}
			}
		} catch (ReflectiveOperationException | RuntimeException exception) {
			// The cache is private, so it is reached by reflection.
			JavaLanguageServerPlugin.logException("Clearing decompiled sources", exception);
		}
	}
}
