/* Part of the stand-in for jdt.ls: a library member's counterpart in the workspace's sources. */
package org.eclipse.jdt.ls.core.internal;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.lsp4j.Location;

public final class SearchUtils {
	private SearchUtils() {
	}

	/**
	 * The location of the same member in a source type of the same name in any workspace
	 * project, or null.
	 */
	public static Location searchOtherSources(IMember member) throws JavaModelException {
		IType type = member instanceof IType self ? self : member.getDeclaringType();
		if (type == null) {
			return null;
		}
		for (IJavaProject project : JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects()) {
			IType source = project.findType(type.getFullyQualifiedName('.'));
			if (source == null || source.isBinary()) {
				continue;
			}
			IJavaElement counterpart = switch (member) {
				case IType ignored -> source;
				case IField field -> source.getField(field.getElementName());
				case IMethod method -> {
					IMethod[] found = source.findMethods(method);
					yield found == null || found.length == 0 ? null : found[0];
				}
				default -> null;
			};
			if (counterpart != null && counterpart.exists()) {
				return JDTUtils.toLocation(counterpart);
			}
		}
		return null;
	}
}
