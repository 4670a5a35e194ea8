/* Part of the stand-in for jdt.ls: references found with the JDT search engine. */
package org.eclipse.jdt.ls.core.internal.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jdt.ls.core.internal.JDTUtils;
import org.eclipse.jdt.ls.core.internal.preferences.PreferenceManager;
import org.eclipse.jdt.ls.core.internal.preferences.Preferences;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.ReferenceParams;

public final class ReferencesHandler {
	private final PreferenceManager preferenceManager;

	public ReferencesHandler(PreferenceManager preferenceManager) {
		this.preferenceManager = preferenceManager;
	}

	/** References to the element at the document position, and its declaration when asked for. */
	public List<Location> findReferences(ReferenceParams params, IProgressMonitor monitor) throws CoreException {
		List<Location> locations = new ArrayList<>();
		ITypeRoot root = JDTUtils.resolveTypeRoot(params.getTextDocument().getUri());
		IJavaElement element = root == null ? null
				: JDTUtils.findElementAtSelection(root, params.getPosition().getLine(), params.getPosition().getCharacter(), preferenceManager, monitor);
		if (element != null) {
			search(element, locations, monitor, params.getContext().isIncludeDeclaration());
		}
		return locations;
	}

	/**
	 * Adds the accurate references to the element in the workspace's sources and libraries as the
	 * search scope setting allows, in class files only where they have source.
	 */
	public void search(IJavaElement element, List<Location> locations, IProgressMonitor monitor, boolean includeDeclaration) throws CoreException {
		// Only the element itself is searched; jdt.ls, with its include-accessors setting on, also
		// searches a field's getter and setter.
		SearchPattern pattern = SearchPattern.createPattern(element, includeDeclaration ? IJavaSearchConstants.ALL_OCCURRENCES : IJavaSearchConstants.REFERENCES);
		if (pattern == null) {
			return;
		}
		Preferences.SearchScope scope = preferenceManager.getPreferences().getSearchScope();
		int includeMask = IJavaSearchScope.SOURCES | IJavaSearchScope.APPLICATION_LIBRARIES;
		if (scope != Preferences.SearchScope.projectOnly) {
			includeMask |= IJavaSearchScope.REFERENCED_PROJECTS;
		}
		IJavaSearchScope searchScope = SearchEngine.createJavaSearchScope(scope == Preferences.SearchScope.main,
				JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects(), includeMask);
		new SearchEngine().search(pattern, new SearchParticipant[] { SearchEngine.getDefaultSearchParticipant() }, searchScope, new SearchRequestor() {
			@Override
			public void acceptSearchMatch(SearchMatch match) throws CoreException {
				if (match.getAccuracy() != SearchMatch.A_ACCURATE || !(match.getElement() instanceof IJavaElement matched)) {
					return;
				}
				if (matched.getAncestor(IJavaElement.COMPILATION_UNIT) instanceof ICompilationUnit unit) {
					locations.add(JDTUtils.toLocation(unit, match.getOffset(), match.getLength()));
				} else if (preferenceManager.isClientSupportsClassFileContent() && matched.getAncestor(IJavaElement.CLASS_FILE) instanceof IClassFile classFile
						&& classFile.getSourceRange() != null) {
					locations.add(JDTUtils.toLocation(classFile, match.getOffset(), match.getLength()));
				}
			}
		}, monitor);
	}
}
