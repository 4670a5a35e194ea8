/* Part of the stand-in for jdt.ls: the settings the client sent. */
package org.eclipse.jdt.ls.core.internal.preferences;

import java.util.Map;

public final class Preferences {

	public enum SearchScope {
		all, main, projectOnly
	}

	private final SearchScope searchScope;
	private final boolean includeAccessors;
	private final boolean includeDecompiledSources;

	Preferences(SearchScope searchScope, boolean includeAccessors, boolean includeDecompiledSources) {
		this.searchScope = searchScope;
		this.includeAccessors = includeAccessors;
		this.includeDecompiledSources = includeDecompiledSources;
	}

	/** These preferences with the settings named in the map, by their dotted keys, replaced. */
	Preferences with(Map<String, Object> settings) {
		return new Preferences(
				settings.get("java.search.scope") instanceof String scope ? SearchScope.valueOf(scope) : searchScope,
				settings.get("java.references.includeAccessors") instanceof Boolean value ? value : includeAccessors,
				settings.get("java.references.includeDecompiledSources") instanceof Boolean value ? value : includeDecompiledSources);
	}

	public SearchScope getSearchScope() {
		return searchScope;
	}

	public boolean isIncludeAccessors() {
		return includeAccessors;
	}

	public boolean isIncludeDecompiledSources() {
		return includeDecompiledSources;
	}
}
