package ai.evravia.implementations;

import ai.evravia.Documents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.internal.core.CreateTypeHierarchyOperation;
import org.eclipse.jdt.internal.core.DefaultWorkingCopyOwner;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.corext.util.JdtFlags;
import org.eclipse.jdt.internal.corext.util.MethodOverrideTester;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JDTUtils;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.lsp4j.Location;

/**
 * Answers `locations` with the implementations found and `complete` with whether libraries could
 * have added more. On any early exit, `locations` is empty and `complete` is false.
 */
public final class ImplementationsCommand implements IDelegateCommandHandler {

	/** Classpath attribute marking a package fragment root as Kotlin compiler output. */
	private static final String KOTLIN_OUTPUT = "ai.evravia.kotlin";

	@Override
	public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
		Documents.awaitChanges(monitor);
		List<Location> locations = new ArrayList<>();
		// `find` fills the same list instance that the map already references, so the map carries
		// the collected locations.
		return Map.of("locations", locations,
				"complete", find(arguments, locations, monitor));
	}

	/**
	 * Collects the implementations of the method or type at the given position into `locations`. The subtype hierarchy is
	 * computed over the source roots of all workspace projects plus the Kotlin output roots, with the primary working copies
	 * taken into account. Returns whether the result can be considered complete.
	 */
	private static boolean find(List<Object> arguments, List<Location> locations, IProgressMonitor monitor)
			throws Exception {
		String uri = (String) arguments.get(0);
		int line = ((Number) arguments.get(1)).intValue();
		int column = ((Number) arguments.get(2)).intValue();

		ITypeRoot root = JDTUtils.resolveTypeRoot(uri);
		// A URI that resolves to nothing yields no locations and is reported as incomplete rather
		// than as an empty complete result.
		if (root == null) return false;
		IJavaElement element = JDTUtils.findElementAtSelection(root, line, column,
				JavaLanguageServerPlugin.getPreferencesManager(), monitor);

		IType type;
		IMethod method = null;
		if (element instanceof IMethod m) {
			int flags = m.getFlags();
			// Methods that cannot be overridden have no implementations.
			if (m.isConstructor() || Flags.isStatic(flags) || Flags.isPrivate(flags) || Flags.isFinal(flags))
				return false;
			method = m;
			type = method.getDeclaringType();
		} else if (element instanceof IType t) {
			type = t;
		} else {
			return false;
		}
		// A type with no Java project cannot be placed in the workspace model, so no hierarchy is
		// attempted.
		if (type == null || type.getJavaProject() == null) return false;

		List<IJavaElement> roots = new ArrayList<>();
		// Every Java project in the workspace is scanned, not only the one owning `type`. This
		// way, subtypes in dependent projects are found too.
		for (IJavaProject project : JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects())
			for (IPackageFragmentRoot r : project.getPackageFragmentRoots())
				if (r.getKind() == IPackageFragmentRoot.K_SOURCE || isKotlinOutput(r)) roots.add(r);
		// Passing the primary working copies makes unsaved editor contents, such as a newly added
		// `implements`, shape the hierarchy.
		ICompilationUnit[] workingCopies = JavaModelManager.getJavaModelManager()
				.getWorkingCopies(DefaultWorkingCopyOwner.PRIMARY, true);
		// Only workspace sources and Kotlin output are searched; libraries are left out.
		IJavaSearchScope scope = SearchEngine.createJavaSearchScope(roots.toArray(IJavaElement[]::new));

		// The final `true` asks for subtypes to be computed, which `getAllSubtypes` below depends
		// on.
		var op = new CreateTypeHierarchyOperation(type, workingCopies, scope, true);
		op.runOperation(monitor);
		ITypeHierarchy hierarchy = op.getResult();
		for (IType impl : hierarchy.getAllSubtypes(type)) {
			if (monitor.isCanceled()) throw new OperationCanceledException();
			// With `method == null` (resolved a class), any non-interface subtype qualifies.
			IJavaElement target = method == null
					? (impl.isInterface() ? null : impl)
					: concreteOverride(impl, method, hierarchy);
			Location location = target == null ? null : JDTUtils.toLocation(target);
			if (location != null) locations.add(location);
		}
		// Subtypes in libraries lie outside the scope, so results for a binary type may be incomplete.
		return !type.isBinary();
	}

	/**
	 * Only binary roots can qualify. Their raw classpath entry must carry `KOTLIN_OUTPUT` with the
	 * exact value `"true"`, so any other value, or a missing entry, gives false.
	 */
	private static boolean isKotlinOutput(IPackageFragmentRoot root) throws JavaModelException {
		if (root.getKind() != IPackageFragmentRoot.K_BINARY) return false;
		IClasspathEntry entry = root.getRawClasspathEntry();
		if (entry == null) return false;
		for (IClasspathAttribute attr : entry.getExtraAttributes())
			if (KOTLIN_OUTPUT.equals(attr.getName()) && "true".equals(attr.getValue())) return true;
		return false;
	}

	/** The non-abstract method in `impl` that overrides `method`, or null. */
	private static IMethod concreteOverride(IType impl, IMethod method, ITypeHierarchy hierarchy)
			throws JavaModelException {
		IMethod override = new MethodOverrideTester(impl, hierarchy).findOverridingMethodInType(impl, method);
		return override != null && !JdtFlags.isAbstract(override) ? override : null;
	}
}
