/*
 * Finds, for each of several given types, that type's concrete implementation of the method under
 * the cursor in one document. executeCommand resolves the cursor to a method, then calls find once
 * per type URI and checks for cancellation between types. The "locations" list keeps one entry per
 * URI, in input order, with null where a type has no body for the method.
 */
package ai.evravia.implementations;

import ai.evravia.Documents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.corext.util.JdtFlags;
import org.eclipse.jdt.internal.corext.util.MethodOverrideTester;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JDTUtils;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.lsp4j.Location;

public final class ImplementationTargetsCommand implements IDelegateCommandHandler {

	@Override
	public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
		Documents.awaitChanges(monitor);
		String methodUri = (String) arguments.get(0);
		int line = ((Number) arguments.get(1)).intValue();
		int column = ((Number) arguments.get(2)).intValue();
		@SuppressWarnings("unchecked")
		List<String> typeUris = (List<String>) arguments.get(3);

		ITypeRoot unit = JDTUtils.resolveTypeRoot(methodUri, true, monitor);
		if (unit == null) return Map.of("locations", List.of());

		try {
			IJavaElement element = JDTUtils.findElementAtSelection(unit, line, column,
					JavaLanguageServerPlugin.getPreferencesManager(), monitor);
			if (!(element instanceof IMethod method)) return Map.of("locations", List.of());

			List<Location> locations = new ArrayList<>(typeUris.size());
			for (String uri : typeUris) {
				if (monitor.isCanceled()) throw new OperationCanceledException();
				// Null results are still added so that position i matches typeUris[i]; for ["A",
				// "B"] where B only redeclares the method abstractly, the list is [locA, null].
				locations.add(find(method, uri, monitor));
			}
			return Map.of("locations", locations);
		} finally {
			// Runs on every exit from the try block, including early returns and exceptions, so
			// any class-file working copy opened by the resolve above is discarded.
			JDTUtils.discardClassFileWorkingCopy(unit);
		}
	}

	/** Locates the concrete implementation of `method` in the primary type at `typeUri`: in source, in a decompiled class file, or nothing. */
	private static Location find(IMethod method, String typeUri, IProgressMonitor monitor)
			throws JavaModelException {
		ITypeRoot unit = JDTUtils.resolveTypeRoot(typeUri);
		if (unit == null) return null;
		IType type = unit.findPrimaryType();
		if (type == null) return null;

		// A supertype hierarchy is enough here because the override search only walks upward from
		// `type` towards the declaring type of `method`.
		ITypeHierarchy hierarchy = type.newSupertypeHierarchy(monitor);
		IMethod impl = new MethodOverrideTester(type, hierarchy).findOverridingMethodInType(type, method);
		// An abstract override, or an interface method without a body, leaves the type without a
		// body to jump to, so it counts as no implementation.
		if (impl == null || JdtFlags.isAbstract(impl)) return null;

		IClassFile classFile = impl.getClassFile();
		if (classFile == null) return JDTUtils.toLocation(impl); // source compilation unit
		List<Location> locations = JDTUtils.searchDecompiledSources(impl, classFile, true, true, monitor);
		return locations.isEmpty() ? null : locations.get(0);
	}
}
