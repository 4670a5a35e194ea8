/*
 * Answers a delegate command that takes a document URI, a zero-based line and character, a
 * declaration flag and an optional "sources" argument, and returns the usages of the element at
 * that position as maps holding location, kind, access class and, for "jdt:" hits, the source
 * line. executeCommand builds a SearchPlan holding the element and, when accessors are enabled,
 * its getter, setter, builder and @Accessors methods. respond then runs one Search per planned
 * target through add, and all results merge into a shared insertion-ordered map from location to
 * kind. The Search is either ReferencesHandler.search or the local search method, chosen once per
 * call. Widened calls with a non-empty plan go through UsageCache keyed by cacheKey, and any
 * class-file working copy made for resolution is discarded when executeCommand exits.
 */
package ai.evravia.usages;

import ai.evravia.Documents;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IAnnotatable;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMemberValuePair;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jdt.internal.corext.codemanipulation.GetterSetterUtil;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JDTUtils;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jdt.ls.core.internal.SearchUtils;
import org.eclipse.jdt.ls.core.internal.handlers.JsonRpcHelpers;
import org.eclipse.jdt.ls.core.internal.handlers.ReferencesHandler;
import org.eclipse.jdt.ls.core.internal.preferences.PreferenceManager;
import org.eclipse.jdt.ls.core.internal.preferences.Preferences;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;

/**
 * Finds Java references, labels them by access kind, and includes lombok accessors and builder methods of fields.
 */
public final class UsagesCommand implements IDelegateCommandHandler {

	/**
	 * Entry point; the merged, labeled map is built in respond and shaped into the response list
	 * there.
	 */
	@Override
	public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
		// Read request.
		Documents.awaitChanges(monitor);
		// Arguments are positional: 0 URI, 1 line, 2 character (read as Number so any numeric JSON
		// type works), 3 declaration only when exactly Boolean true, and 4 "sources" when present;
		// fewer than four arguments throws.
		String uri = (String) arguments.get(0);
		int line = ((Number) arguments.get(1)).intValue();
		int character = ((Number) arguments.get(2)).intValue();
		boolean declaration = Boolean.TRUE.equals(arguments.get(3));
		boolean sources = arguments.size() > 4 && "sources".equals(arguments.get(4));
		PreferenceManager preferences = JavaLanguageServerPlugin.getPreferencesManager();
		ReferencesHandler handler = new ReferencesHandler(preferences);
		// The own search is used when only sources are wanted or the native plan applies.
		boolean widened = sources || NATIVE_PLAN_SUPPORTED;
		// When widened, every target is searched by the local search method with the sources flag;
		// otherwise by ReferencesHandler.search.
		Search search = widened ? (target, found, progress, declarations) -> search(target, found, progress, declarations, sources) : handler::search;
		ReferenceParams params = new ReferenceParams(new TextDocumentIdentifier(uri), new Position(line, character), new ReferenceContext(declaration));

		// Locations found so far, with their access kind.
		Map<Location, String> labeled = new LinkedHashMap<>();

		// Resolve element.
		ITypeRoot root = JDTUtils.resolveTypeRoot(uri);
		// A null root leaves the element null, so the first branch below cannot apply.
		IJavaElement element = root == null ? null : JDTUtils.findElementAtSelection(root, line, character, preferences, monitor);
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}

		boolean lombok = preferences.getPreferences().isIncludeAccessors();
		SearchPlan plan = new SearchPlan();
		ITypeRoot decompiledRoot = null;
		try {
			// Only the field itself asks for declarations; accessor and builder targets pass false
			// so their own declarations are not reported.
			if (element instanceof IField field && root instanceof ICompilationUnit unit && unit.getResource() != null && NATIVE_PLAN_SUPPORTED) {
				plan.add(field, "field", declaration);
				if (lombok) {
					plan.add(GetterSetterUtil.getGetter(field), "getter", false);
					plan.add(GetterSetterUtil.getSetter(field), "setter", false);
					addNativeBuilderTargets(handler, field, plan);
					addConfiguredAccessors(field, plan);
				}
			} else if (!widened) {
				// Plain references start as "unknown"; add later replaces an "unknown" label with
				// a specific kind found by a field or accessor search.
				for (Location location : handler.findReferences(params, monitor)) {
					labeled.put(location, "unknown");
				}
				// Builder targets are skipped here because this branch runs only when
				// NATIVE_PLAN_SUPPORTED is false.
				if (element instanceof IField field) {
					plan.add(field, "field", declaration);
					if (lombok) {
						plan.add(GetterSetterUtil.getGetter(field), "getter", false);
						plan.add(GetterSetterUtil.getSetter(field), "setter", false);
						addConfiguredAccessors(field, plan);
					}
				}
			} else {
				// Resolve the element in a class file too, decompiling it if allowed.
				decompiledRoot = JDTUtils.resolveTypeRoot(uri, preferences.isClientSupportsClassFileContent() && preferences.getPreferences().isIncludeDecompiledSources(), monitor);
				IJavaElement decompiled = decompiledRoot == null ? null : JDTUtils.findElementAtSelection(decompiledRoot, line, character, preferences, monitor);
				// Falls back to the element enclosing the offset when selection resolution finds
				// nothing in the class-file buffer.
				if (decompiled == null && decompiledRoot != null) {
					decompiled = decompiledRoot.getElementAt(JsonRpcHelpers.toOffset(decompiledRoot.getBuffer(), line, character));
				}
				// A null element is ignored by plan.add, leaving the plan empty and the result an
				// empty list.
				plan.add(decompiled, decompiled instanceof IField ? "field" : "unknown", declaration);
				if (lombok && decompiled instanceof IField field) {
					plan.add(GetterSetterUtil.getGetter(field), "getter", false);
					plan.add(GetterSetterUtil.getSetter(field), "setter", false);
					// Needed because this branch is also reached when only "sources" was
					// requested.
					if (NATIVE_PLAN_SUPPORTED) {
						addNativeBuilderTargets(handler, field, plan);
					}
					addConfiguredAccessors(field, plan);
				}
			}

			// Widened searches are cached by their plan.
			UsageCache.Search cachedSearch = () -> respond(search, plan, labeled, monitor);
			// Unwidened or empty plans skip the cache and run directly.
			if (widened && !plan.targets.isEmpty()) {
				return UsageCache.get(cacheKey(plan, sources, preferences), monitor, cachedSearch);
			}
			return cachedSearch.run();
		} finally {
			// Runs after the cached or direct search returns, so the working copy outlives the
			// whole search.
			if (decompiledRoot != null) {
				JDTUtils.discardClassFileWorkingCopy(decompiledRoot);
			}
		}
	}

	/** Stable plan key: search settings plus each element's handle id with its combined access label. */
	private static String cacheKey(SearchPlan plan, boolean sources, PreferenceManager preferences) {
		// Example key: "true|<scope>|false|<handle>#field#true|<handle>#getter#false"; target
		// order follows plan insertion, so equal plans built in the same order give equal keys.
		Preferences prefs = preferences.getPreferences();
		StringBuilder key = new StringBuilder().append(sources).append('|').append(prefs.getSearchScope()).append('|').append(preferences.isClientSupportsClassFileContent() && prefs.isIncludeDecompiledSources());
		for (SearchTarget target : plan.targets.values()) {
			key.append('|').append(target.element.getHandleIdentifier()).append('#').append(target.kind()).append('#').append(target.declarations);
		}
		return key.toString();
	}

	/**
	 * Targets are searched in plan order, with cancellation checked before each one and once more
	 * before results are shaped.
	 */
	private static List<Map<String, Object>> respond(Search search, SearchPlan plan, Map<Location, String> labeled, IProgressMonitor monitor) throws Exception {
		for (SearchTarget target : plan.targets.values()) {
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			add(search, target.element, target.kind(), target.declarations, labeled, monitor);
		}
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}

		List<Map<String, Object>> out = new ArrayList<>();
		UsageAccess access = new UsageAccess(monitor, labeled);
		// Shared across entries so each "jdt:" document is fetched and split at most once per
		// response.
		Map<String, String[]> lines = new HashMap<>();
		for (Map.Entry<Location, String> entry : labeled.entrySet()) {
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			Location location = entry.getKey();
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("location", location);
			item.put("kind", entry.getValue());
			// The access classifier sees the full labeled map as well as this entry's kind.
			item.put("access", access.classify(location, entry.getValue()));
			// Include the source line for references in library/decompiled classes.
			String text = libraryLine(location, lines, monitor);
			if (text != null) {
				item.put("text", text);
			}
			out.add(item);
		}
		return out;
	}

	/** Source line of a reference in a class file, or null for other references. */
	private static String libraryLine(Location location, Map<String, String[]> cache, IProgressMonitor monitor) {
		String uri = location.getUri();
		// Only "jdt:" class-file URIs get text.
		if (uri == null || !uri.startsWith("jdt:")) {
			return null; // Workspace files can be read by the client.
		}
		// containsKey rather than a null check, so a document whose content was null is cached as
		// null and not fetched again.
		if (!cache.containsKey(uri)) {
			String content = null;
			try {
				content = JavaLanguageServerPlugin.getContentProviderManager().getContent(JDTUtils.toURI(uri), monitor);
			} catch (RuntimeException exception) {
				// Cancellation still aborts the whole command; other runtime failures only drop
				// the text.
				if (exception instanceof OperationCanceledException) {
					throw exception;
				}
				// Missing content leaves the reference without text.
			}
			// Splits on CRLF, CR or LF; limit -1 keeps trailing empty lines so row indexes stay
			// aligned to the end of the file.
			cache.put(uri, content == null ? null : content.split("\\r\\n?|\\n", -1));
		}
		String[] content = cache.get(uri);
		int row = location.getRange().getStart().getLine();
		// A row outside the split content yields null rather than throwing.
		return content != null && row >= 0 && row < content.length ? content[row] : null;
	}

	private static void addConfiguredAccessors(IField field, SearchPlan plan) throws Exception {
		Boolean fluent = null;
		boolean annotated = false;
		String[] prefixes = null;
		List<IAnnotatable> annotatables = new ArrayList<>();
		annotatables.add(field);
		// Collects the field, then its declaring type, then each enclosing type outward, which
		// fixes the precedence used below.
		for (IType type = field.getDeclaringType(); type != null; type = type.getDeclaringType()) {
			annotatables.add(type);
		}
		for (IAnnotatable annotatable : annotatables) {
			for (IAnnotation annotation : annotatable.getAnnotations()) {
				String name = annotation.getElementName();
				if (!name.equals("Accessors") && !name.equals("lombok.experimental.Accessors")) {
					continue;
				}
				// simple Accessors is lombok's only when name resolves to lombok.experimental.Accessors; explicit names match directly.
				String[][] namespaces = field.getDeclaringType().resolveType(name);
				// Resolution always uses the field's declaring type, even for annotations found on
				// an outer type.
				if (!name.equals("lombok.experimental.Accessors") && (namespaces == null || namespaces.length != 1 || !namespaces[0][0].equals("lombok.experimental") || !namespaces[0][1].equals("Accessors"))) {
					continue;
				}
				annotated = true;
				// The field comes first, then enclosing types outward; first explicit setting wins.
				for (IMemberValuePair pair : annotation.getMemberValuePairs()) {
					// Only the first Boolean fluent value is kept; later annotations cannot
					// override it.
					if (pair.getMemberName().equals("fluent") && fluent == null && pair.getValue() instanceof Boolean value) {
						fluent = value;
					}
					if (pair.getMemberName().equals("prefix") && prefixes == null) {
						Object prefixValue = pair.getValue();
						if (prefixValue instanceof String prefix) {
							prefixes = new String[] { prefix };
						} else if (prefixValue instanceof Object[] values) {
							// Array entries are cast to String, so a non-string element throws
							// ClassCastException.
							prefixes = new String[values.length];
							for (int index = 0; index < prefixes.length; index++) {
								prefixes[index] = (String) values[index];
							}
						}
					}
				}
			}
		}
		// Without a lombok Accessors annotation nothing is added here; the standard accessors were
		// already planned by the caller.
		if (!annotated) {
			return;
		}

		String fieldName = field.getElementName();
		// An empty prefix array leaves the name unchanged; an empty prefix string matches any
		// field as is.
		if (prefixes != null && prefixes.length > 0) {
			String stripped = null;
			for (String prefix : prefixes) {
				if (prefix.isEmpty()) {
					stripped = fieldName;
					break;
				}
				// Example with prefix "m": "mName" has next char 'N', so it becomes "name"; "mode"
				// has 'o' lowercase and is skipped; a field equal to the prefix never matches;
				// with prefix "_", "_x" becomes "x".
				if (fieldName.startsWith(prefix) && fieldName.length() != prefix.length()) {
					char next = fieldName.charAt(prefix.length());
					// A prefix ending in a letter must be followed by a non-lowercase character.
					if (Character.isLetter(prefix.charAt(prefix.length() - 1)) && Character.isLowerCase(next)) {
						continue;
					}
					stripped = Character.toLowerCase(next) + fieldName.substring(prefix.length() + 1);
					break;
				}
			}
			if (stripped == null) {
				// The field then has no lombok accessors, so none are added.
				return; // No prefix matches the field.
			}
			fieldName = stripped;
		}

		// Signatures stay unresolved, e.g. "QString;", so methods must spell the type the same way
		// to match.
		String fieldType = field.getTypeSignature(); // Compare unresolved type text exactly.
		String getterName = fieldName;
		String setterName = fieldName;
		// With fluent true, both getter and setter carry the bare field name.
		if (!Boolean.TRUE.equals(fluent)) {
			boolean boolField = fieldType.equals(Signature.SIG_BOOLEAN);
			String base = fieldName;
			// A boolean field named isFoo gets isFoo and setFoo.
			if (boolField && base.startsWith("is") && base.length() > 2 && Character.isUpperCase(base.charAt(2))) {
				base = base.substring(2);
			}
			String suffix = Character.toUpperCase(base.charAt(0)) + base.substring(1);
			getterName = (boolField ? "is" : "get") + suffix;
			setterName = "set" + suffix;
		}

		// Only methods declared directly in the field's type are considered.
		for (IMethod method : field.getDeclaringType().getMethods()) {
			// Match static fields to static accessors only.
			if (Flags.isStatic(method.getFlags()) != Flags.isStatic(field.getFlags())) {
				continue;
			}
			if (method.getElementName().equals(getterName) && method.getNumberOfParameters() == 0 && method.getReturnType().equals(fieldType)) {
				plan.add(method, "getter", false);
			} else if (method.getElementName().equals(setterName) && method.getNumberOfParameters() == 1 && method.getParameterTypes()[0].equals(fieldType) && setterReturnType(method)) {
				plan.add(method, "setter", false);
			}
		}
	}


	/**
	 * Computed once when the class loads and fixed for the process.
	 */
	private static final boolean NATIVE_PLAN_SUPPORTED = nativePlanSupported();

	private static boolean nativePlanSupported() {
		// Use the native plan only for the exact ReferencesHandler bytecode it was written against.
		try (InputStream in = ReferencesHandler.class.getResourceAsStream("ReferencesHandler.class")) {
			// Hashes the loaded ReferencesHandler class bytes with SHA-256 and compares the hex
			// digest to a fixed value; a missing resource or any exception gives false.
			return in != null && HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes())).equals("31ff5a10c7d69d58c6a9b619ef17e3ec41b11b545751ba428618a76cc1341064");
		} catch (Exception e) {
			return false;
		}
	}

	// Adds builder methods named after the field, using ReferencesHandler's private getBuilderName(IField).
	private static void addNativeBuilderTargets(ReferencesHandler handler, IField field, SearchPlan plan) throws Exception {
		// Calls a private ReferencesHandler method through reflection; a lookup or invocation
		// failure propagates out of executeCommand.
		Method getBuilderName = ReferencesHandler.class.getDeclaredMethod("getBuilderName", IField.class);
		getBuilderName.setAccessible(true);
		String builderType = (String) getBuilderName.invoke(handler, field);
		// A builder name that resolves to no type in the field's project adds nothing.
		IType builder = field.getJavaProject().findType(builderType);
		if (builder == null) {
			return;
		}
		for (IMethod method : builder.getMethods()) {
			String[] parameters = method.getParameterTypes();
			// Builder setters match on the field's exact name, a single parameter and the same
			// unresolved type signature; they are labeled "unknown".
			if (parameters.length == 1 && field.getElementName().equals(method.getElementName()) && field.getTypeSignature().equals(parameters[0])) {
				plan.add(method, "unknown", false);
			}
		}
	}

	/**
	 * One planned search: its element, the specific kinds it was added under ("unknown" never
	 * stored), and whether any addition wanted declarations.
	 */
	private static final class SearchTarget {
		final IJavaElement element;
		final Set<String> kinds = new HashSet<>();
		boolean declarations;

		SearchTarget(IJavaElement element) {
			this.element = element;
		}

		String kind() {
			// A specific kind only when all additions agreed; otherwise unknown.
			return kinds.size() == 1 ? kinds.iterator().next() : "unknown";
		}
	}

	private static final class SearchPlan {
		final Map<IJavaElement, SearchTarget> targets = new LinkedHashMap<>();

		void add(IJavaElement target, String kind, boolean declarations) {
			// Null comes from accessor lookups that found nothing.
			if (target == null) {
				return;
			}
			SearchTarget entry = targets.computeIfAbsent(target, SearchTarget::new);
			if (!kind.equals("unknown")) {
				entry.kinds.add(kind);
			}
			// Declarations are OR-ed, so one request for them covers the merged target.
			entry.declarations |= declarations;
		}
	}

	private interface Search {
		/**
		 * Implementations append found locations to the given list rather than returning them.
		 */
		void run(IJavaElement element, List<Location> locations, IProgressMonitor monitor, boolean declarations) throws Exception;
	}

	/**
	 * Accepts void or a return type whose erasure names the declaring type, e.g. "Builder<T>" in
	 * Builder, checked first as written and then resolved in the declaring type's context.
	 */
	private static boolean setterReturnType(IMethod method) throws JavaModelException {
		String returnType = method.getReturnType();
		if (returnType.equals(Signature.SIG_VOID)) {
			return true;
		}
		String erasure = Signature.toString(Signature.getTypeErasure(returnType));
		IType declaringType = method.getDeclaringType();
		if (erasure.equals(declaringType.getFullyQualifiedName('.'))) {
			return true;
		}
		String[][] namespaces = declaringType.resolveType(erasure);
		// resolveType gives package and simple name; an empty package compares the simple name
		// alone.
		return namespaces != null && namespaces.length == 1 && (namespaces[0][0].isEmpty() ? namespaces[0][1] : namespaces[0][0] + "." + namespaces[0][1]).equals(declaringType.getFullyQualifiedName('.'));
	}

	private static void search(IJavaElement element, List<Location> locations, IProgressMonitor monitor, boolean declarations, boolean sources) throws CoreException {
		SearchPattern pattern = SearchPattern.createPattern(element, IJavaSearchConstants.REFERENCES);
		if (pattern == null) {
			return;
		}
		// Reference and declaration patterns are OR-ed so one engine pass reports both.
		if (declarations) {
			// Declarations are matched by a separate pattern.
			SearchPattern declarationPattern = SearchPattern.createPattern(element, IJavaSearchConstants.DECLARATIONS);
			if (declarationPattern != null) {
				pattern = SearchPattern.createOrPattern(pattern, declarationPattern);
			}
		}
		PreferenceManager preferences = JavaLanguageServerPlugin.getPreferencesManager();
		Preferences.SearchScope scope = preferences.getPreferences().getSearchScope();
		int flags = IJavaSearchScope.SOURCES | IJavaSearchScope.APPLICATION_LIBRARIES;
		// With "sources" or a projectOnly scope, the scope stays at sources and application
		// libraries; otherwise it adds referenced projects and, for JRE elements, system
		// libraries.
		if (!sources && scope != Preferences.SearchScope.projectOnly) {
			flags |= IJavaSearchScope.REFERENCED_PROJECTS;
			if (insideJre(element)) {
				flags |= IJavaSearchScope.SYSTEM_LIBRARIES;
			}
		}
		IJavaProject[] projects = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects();
		// A main scope passes true as the first argument, which excludes test code from the search
		// scope.
		IJavaSearchScope searchScope = SearchEngine.createJavaSearchScope(scope == Preferences.SearchScope.main, projects, flags);
		boolean includeClassFiles = preferences.isClientSupportsClassFileContent();
		boolean decompile = preferences.getPreferences().isIncludeDecompiledSources();
		new SearchEngine().search(pattern, new SearchParticipant[] { SearchEngine.getDefaultSearchParticipant() },
			searchScope, new SearchRequestor() {
				@Override
				public void acceptSearchMatch(SearchMatch searchMatch) throws CoreException {
					// Skip inaccurate matches.
					if (searchMatch.getAccuracy() == SearchMatch.A_INACCURATE
							|| !(searchMatch.getElement() instanceof IJavaElement matchedElement)) {
						return;
					}
					// Workspace source hits become compilation-unit locations and need no
					// class-file handling.
					if (matchedElement.getAncestor(IJavaElement.COMPILATION_UNIT) instanceof ICompilationUnit compilationUnit) {
						locations.add(JDTUtils.toLocation(compilationUnit, searchMatch.getOffset(), searchMatch.getLength()));
						return;
					}
					// Class-file hits are dropped when the client cannot open class-file content.
					if (!includeClassFiles || !(matchedElement.getAncestor(IJavaElement.CLASS_FILE) instanceof IClassFile classFile)) {
						return;
					}
					// Emit attached-source class-file hits as navigable class-file locations.
					if (classFile.getSourceRange() != null) {
						locations.add(JDTUtils.toLocation(classFile, searchMatch.getOffset(), searchMatch.getLength()));
						return;
					}
					if (!decompile) {
						return;
					}
					// Other sources or decompiled code for class files without attached source.
					try {
						if (matchedElement instanceof IMember member) {
							Location other = SearchUtils.searchOtherSources(member);
							if (other != null) {
								locations.add(other);
							}
						}
						locations.addAll(JDTUtils.searchDecompiledSources(matchedElement, classFile, false, false, monitor));
					} catch (OperationCanceledException exception) {
						throw exception;
					} catch (RuntimeException | CoreException exception) {
						JavaLanguageServerPlugin.logInfo("Usages in decompiled " + classFile.getElementName() + " skipped: " + exception);
					}
				}
			}, monitor);
	}

	/** Whether the element's root is in the JRE container; true when that cannot be told. */
	private static boolean insideJre(IJavaElement element) {
		// True is also returned when there is no package fragment root or the classpath lookup
		// throws, so system libraries are then searched.
		if (element.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT) instanceof IPackageFragmentRoot root) {
			try {
				IClasspathEntry entry = root.getRawClasspathEntry();
				// Only a container entry of the default system kind counts as JRE.
				if (entry.getEntryKind() != IClasspathEntry.CPE_CONTAINER) {
					return false;
				}
				IClasspathContainer container = JavaCore.getClasspathContainer(entry.getPath(), root.getJavaProject());
				return container != null && container.getKind() == IClasspathContainer.K_DEFAULT_SYSTEM;
			} catch (JavaModelException exception) {
				JavaLanguageServerPlugin.logException(exception);
			}
		}
		return true;
	}

	private static void add(Search search, IJavaElement element, String kind, boolean declarations,
			Map<Location, String> labeled, IProgressMonitor monitor) throws Exception {
		// Null elements produce no search.
		if (element == null) {
			return;
		}
		List<Location> locations = new ArrayList<>();
		search.run(element, locations, monitor, declarations);
		for (Location location : locations) {
			// An "unknown" result never overwrites an existing label.
			if (kind.equals("unknown")) {
				labeled.putIfAbsent(location, kind);
			} else {
				String previous = labeled.get(location);
				// Merge rule: "unknown" then "field" gives "field"; "getter" then "setter" gives
				// "unknown"; an equal kind is kept.
				labeled.put(location, previous == null || previous.equals("unknown") || previous.equals(kind) ? kind : "unknown");
			}
		}
	}
}
