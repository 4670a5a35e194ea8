/*
 * Answers language-server requests that link Spring configuration property keys to Java code,
 * returning the declarations and usages of the keys given by name or found at the cursor. A
 * per-project Index holds declared names and usages. Builder collects declared names from
 * @ConfigurationProperties types and from configuration metadata JSON in archives and resource
 * folders. It collects usages from @Value placeholders and from PropertyResolver getProperty
 * calls. A cached index is reused only while the Java-model change counter, a digest of unsaved
 * working copies and the stamps of every probed metadata file still match. Builds for one project
 * run under a per-project lock, and long loops poll the progress monitor so a request can be
 * cancelled.
 */
package ai.evravia.configuration;

import ai.evravia.Documents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JDTUtils;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jdt.ls.core.internal.handlers.ReferencesHandler;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Range;

/**
 * The only instance method is executeCommand; all caches are static, so every handler instance
 * shares them.
 */
public final class ConfigurationCommand implements IDelegateCommandHandler {
	/**
	 * Fully qualified names compared against resolved bindings, so an annotation or type is
	 * recognized only when its binding resolves.
	 */
	private static final String PROPERTIES = "org.springframework.boot.context.properties.ConfigurationProperties"; //$NON-NLS-1$
	private static final String VALUE = "org.springframework.beans.factory.annotation.Value"; //$NON-NLS-1$
	private static final String RESOLVER = "org.springframework.core.env.PropertyResolver"; //$NON-NLS-1$
	/**
	 * Caps on a build: units considered per project, entries per index or cache, and bytes per
	 * source text or metadata file. Passing any of them marks the result incomplete instead of
	 * failing.
	 */
	private static final int MAX_UNITS = 20000;
	private static final int MAX_ENTRIES = 100000;
	private static final int MAX_BYTES = 2 * 1024 * 1024;

	/**
	 * Bumped whenever a delta affects Java content. An index stores the value read at the start of
	 * its build, so a change during the build leaves that index stale and forces a rebuild on the
	 * next request.
	 */
	private static final AtomicLong REVISION = new AtomicLong();
	/**
	 * Gives each built index a distinct, increasing number, returned by warmup and in every reply
	 * so a caller can tell that the index was rebuilt.
	 */
	private static final AtomicLong GENERATION = new AtomicLong();
	/**
	 * Indexes keyed by project handle and guarded by synchronizing on the map; insertion order is
	 * the eviction order.
	 */
	private static final Map<String, Index> CACHE = new LinkedHashMap<>();
	/**
	 * One lock per project handle, so concurrent requests for a project wait for a single build
	 * instead of building twice.
	 */
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
	/**
	 * A CHANGED delta carrying only these flags is not itself a change; its children are examined
	 * instead.
	 */
	private static final int IGNORED_FLAGS = IJavaElementDelta.F_CHILDREN | IJavaElementDelta.F_FINE_GRAINED
			| IJavaElementDelta.F_PRIMARY_WORKING_COPY | IJavaElementDelta.F_AST_AFFECTED;
	/**
	 * Metadata entries read from archives, keyed by project handle and path and guarded by
	 * synchronizing on the map. They outlive index rebuilds until the archive stamp changes or a
	 * classpath change clears the map.
	 */
	private static final Map<String, Archive> ARCHIVES = new HashMap<>();

	static {
		// Both checks walk the same delta independently, so one event can both bump the revision
		// and clear the archive cache.
		JavaCore.addElementChangedListener(event -> {
			if (affects(event.getDelta())) REVISION.incrementAndGet();
			if (classpathChanged(event.getDelta())) {
				synchronized (ARCHIVES) {
					ARCHIVES.clear();
				}
			}
		}, ElementChangedEvent.POST_CHANGE);
	}

	/**
	 * Only model, project and package-fragment-root deltas can count; deeper elements return
	 * false. An added or removed delta counts, as does one with any flag besides the ignored ones
	 * and F_CONTENT; otherwise the children are searched.
	 */
	static boolean classpathChanged(IJavaElementDelta delta) {
		if (delta.getElement().getElementType() > IJavaElement.PACKAGE_FRAGMENT_ROOT) return false;
		int flags = delta.getFlags() & ~(IGNORED_FLAGS | IJavaElementDelta.F_CONTENT);
		if (delta.getKind() == IJavaElementDelta.CHANGED && flags == 0) {
			for (var child : delta.getAffectedChildren()) if (classpathChanged(child)) return true;
			return false;
		}
		return true;
	}

	/**
	 * Null means a miss. Entries are returned only while the stored stamp equals the current one,
	 * so a jar rewritten with a new time or size is read again.
	 */
	private static List<Entry> archive(String key, FileStamp stamp) {
		synchronized (ARCHIVES) {
			var value = ARCHIVES.get(key);
			return value != null && value.stamp.equals(stamp) ? value.entries : null;
		}
	}

	/**
	 * The old value is dropped first so it is not counted. If the remaining entries plus the new
	 * ones pass MAX_ENTRIES the whole map is cleared, and a list that alone passes the cap is not
	 * stored; for example, 70000 cached plus 40000 new clears the map and stores the 40000.
	 */
	private static void remember(String key, FileStamp stamp, List<Entry> entries) {
		synchronized (ARCHIVES) {
			ARCHIVES.remove(key);
			var count = ARCHIVES.values().stream().mapToInt(value -> value.entries.size()).sum();
			if (count + entries.size() > MAX_ENTRIES) ARCHIVES.clear();
			if (entries.size() <= MAX_ENTRIES) ARCHIVES.put(key, new Archive(stamp, entries));
		}
	}

	/**
	 * Above compilation-unit level F_CONTENT is masked out, while at a unit or below a content
	 * change counts; for example, a project delta with only F_CHILDREN descends to a unit delta
	 * with F_CONTENT and returns true.
	 */
	static boolean affects(IJavaElementDelta delta) {
		int flags = delta.getFlags() & ~IGNORED_FLAGS;
		if (delta.getElement().getElementType() < IJavaElement.COMPILATION_UNIT) flags &= ~IJavaElementDelta.F_CONTENT;
		if (delta.getKind() == IJavaElementDelta.CHANGED && flags == 0) {
			for (var child : delta.getAffectedChildren()) if (affects(child)) return true;
			return false;
		}
		return true;
	}

	/**
	 * A missing or unreadable file gets (null, -1), so creating that file later yields a different
	 * stamp and invalidates the cached index.
	 */
	private static FileStamp stamp(Path path) {
		try {
			return new FileStamp(Files.getLastModifiedTime(path), Files.size(path));
		} catch (IOException exception) {
			return new FileStamp(null, -1);
		}
	}

	/**
	 * Arguments by position: URI, optional key, line, character, then optional referencesOnly and
	 * includeDeclaration, each true only when it is Boolean.TRUE. The warmup command returns
	 * before any of this is read.
	 */
	@Override
	public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor progress) throws Exception {
		if (commandId.equals("evravia.java.configuration.warmup")) return ConfigurationWarmup.request(arguments); //$NON-NLS-1$
		Documents.awaitChanges(progress);
		String uri = (String) arguments.get(0);
		// A non-string second argument, null included, means the keys are found from the cursor
		// instead.
		String requestedKey = arguments.get(1) instanceof String value ? value : null;
		int line = ((Number) arguments.get(2)).intValue();
		int character = ((Number) arguments.get(3)).intValue();
		boolean referencesOnly = arguments.size() > 4 && Boolean.TRUE.equals(arguments.get(4));
		boolean includeDeclaration = arguments.size() > 5 && Boolean.TRUE.equals(arguments.get(5));
		// A URI with no Java type root falls back to the deepest project whose folder holds the
		// file.
		ITypeRoot directRoot = JDTUtils.resolveTypeRoot(uri);
		IJavaProject selected = directRoot == null ? project(uri) : directRoot.getJavaProject();
		// Without a project the reply is empty and marked incomplete.
		if (selected == null) return Map.of("locations", List.of(), "keys", List.of(), "roots", List.of(), "incomplete", true); //$NON-NLS-1$
		Index index = index(selected, progress);
		// A key is a map of name and relaxed flag, so one name reached from a declaration and from
		// a usage is listed twice; the linked sets keep index order and drop repeats.
		var keys = new LinkedHashSet<Map<String, Object>>();
		var locations = new LinkedHashSet<Location>();
		String selectedHandle = null;
		// The selected element is looked up only for references requests on a Java file, so a
		// cursor on a field, accessor or constructor matches declaration entries by handle.
		if (requestedKey == null && directRoot != null && referencesOnly) {
			IJavaElement selectedJavaElement = JDTUtils.findElementAtSelection(directRoot, line, character, JavaLanguageServerPlugin.getPreferencesManager(), progress);
			if (selectedJavaElement != null) selectedHandle = selectedJavaElement.getHandleIdentifier();
		}
		for (Entry entry : index.entries) {
			check(progress);
			Location location = entry.location;
			// With an explicit key, declaration entries match relaxed, with wildcards and ignoring
			// dashes, underscores and case, while usage entries must match exactly.
			if (requestedKey != null) {
				if (!matches(entry.name, requestedKey, entry.relaxed)) continue;
				// With referencesOnly a declaration runs a Java reference search on its element.
				// In any other case the entry's location is used; a declaration carries none, so
				// its location is computed from the handle.
				if (!entry.handle.isEmpty() && referencesOnly) {
					IJavaElement element = JavaCore.create(entry.handle);
					if (element != null && element.exists()) {
						var found = new ArrayList<Location>();
						new ReferencesHandler(JavaLanguageServerPlugin.getPreferencesManager()).search(element, found, progress, includeDeclaration);
						locations.addAll(found);
					}
				} else {
					if (location == null && !entry.handle.isEmpty()) location = location(entry.handle);
					if (location != null) locations.add(location);
				}
				keys.add(Map.of("name", entry.name, "relaxed", entry.relaxed)); //$NON-NLS-1$
			} else if ((!entry.handle.isEmpty() && entry.handle.equals(selectedHandle))
					|| (location != null && sameUri(location.getUri(), uri) && contains(location, line, character))) {
				keys.add(Map.of("name", entry.name, "relaxed", entry.relaxed)); //$NON-NLS-1$
			}
			// Stops at 2000 locations; the reply then reports incomplete.
			if (locations.size() >= 2000) break;
		}
		// Expand the keys found at the cursor to every matching declaration and usage.
		if (requestedKey == null && referencesOnly && !keys.isEmpty()) {
			// Handles already searched, so a declaration reached through several keys is searched
			// once.
			var searched = new HashSet<String>();
			for (Entry entry : index.entries) {
				check(progress);
				// Only declared names hold wildcards, so matching runs both ways. A usage key
				// "app.pools.main" matches a declared "app.pools.*" through the entry's flag, and
				// a declared key "app.pools.*" matches a usage "app.pools.main" through the key's
				// flag.
				if (!keys.stream().anyMatch(key -> matches(entry.name, (String) key.get("name"), entry.relaxed)
						|| matches((String) key.get("name"), entry.name, Boolean.TRUE.equals(key.get("relaxed"))))) continue;
				if (entry.location != null) locations.add(entry.location);
				else if (!entry.handle.isEmpty() && searched.add(entry.handle)) {
					IJavaElement element = JavaCore.create(entry.handle);
					if (element != null && element.exists()) {
						var found = new ArrayList<Location>();
						new ReferencesHandler(JavaLanguageServerPlugin.getPreferencesManager()).search(element, found, progress, includeDeclaration);
						locations.addAll(found);
					}
				}
				if (locations.size() >= 2000) break;
			}
		}
		// parsedUnits, revision and generation describe the index used, which may be a cached one.
		return Map.of(
			"locations", locations, //$NON-NLS-1$
			"keys", keys, //$NON-NLS-1$
			"roots", index.roots, //$NON-NLS-1$
			"incomplete", index.incomplete || locations.size() >= 2000, //$NON-NLS-1$
			"parsedUnits", index.parsed, //$NON-NLS-1$
			"revision", index.revision, //$NON-NLS-1$
			"generation", index.generation //$NON-NLS-1$
		);
	}

	/**
	 * Two file URIs that differ in spelling still match when they name the same canonical file;
	 * other schemes, or an I/O failure, do not match.
	 */
	private static boolean sameUri(String actual, String expected) {
		URI first = URI.create(actual);
		URI second = URI.create(expected);
		if (first.equals(second)) return true;
		if (!"file".equals(first.getScheme()) || !"file".equals(second.getScheme())) return false; //$NON-NLS-1$
		try {
			return Path.of(first).toFile().getCanonicalFile().equals(Path.of(second).toFile().getCanonicalFile());
		} catch (IOException exception) {
			return false;
		}
	}

	/**
	 * Start is inclusive and end exclusive: for a range from 3:5 to 3:10, 3:5 through 3:9 are
	 * inside and 3:10 is not.
	 */
	private static boolean contains(Location location, int line, int character) {
		Range range = location.getRange();
		return (line > range.getStart().getLine() || (line == range.getStart().getLine() && character >= range.getStart().getCharacter()))
			&& (line < range.getEnd().getLine() || (line == range.getEnd().getLine() && character < range.getEnd().getCharacter()));
	}

	static void check(IProgressMonitor progress) {
		if (progress.isCanceled()) throw new OperationCanceledException();
	}

	/**
	 * Returns null for a URI that cannot be turned into a canonical file path.
	 */
	static IJavaProject project(String uri) {
		Path path;
		try {
			path = Path.of(URI.create(uri)).toFile().getCanonicalFile().toPath();
		} catch (Exception exception) {
			return null;
		}
		// Pick the deepest open project whose location contains the file.
		IJavaProject best = null;
		// A deeper base has more name segments, so for a file under /ws/app/lib the project at
		// /ws/app/lib (3) beats /ws/app (2).
		int depth = -1;
		for (var project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!project.isOpen() || project.getLocation() == null) continue;
			IJavaProject javaProject = JavaCore.create(project);
			Path base;
			try {
				base = project.getLocation().toFile().getCanonicalFile().toPath();
			} catch (IOException exception) {
				continue;
			}
			if (javaProject.exists() && path.startsWith(base) && base.getNameCount() > depth) {
				best = javaProject;
				depth = base.getNameCount();
			}
		}
		return best;
	}

	/**
	 * Returns null when the element no longer exists. A binary member with no source location
	 * falls back to its class file.
	 */
	private static Location location(String handle) throws JavaModelException {
		IJavaElement element = JavaCore.create(handle);
		if (element == null || !element.exists()) return null;
		Location result = JDTUtils.toLocation(element);
		if (result == null && element instanceof IMember member && member.getClassFile() != null) {
			result = JDTUtils.toLocation(member.getClassFile());
		}
		return result;
	}

	/**
	 * Warmup gives up rather than evict other projects or cache an index that went stale during
	 * its build, and returns the index's generation.
	 */
	static long warm(IJavaProject project, IProgressMonitor progress) throws Exception {
		return index(project, progress, true).generation;
	}

	/**
	 * True when the project is already cached, or when another index fits without eviction: fewer
	 * than 8 and under MAX_ENTRIES in total. The && binds tighter than ||.
	 */
	static boolean hasWarmupCapacity(IJavaProject project) {
		synchronized (CACHE) {
			return CACHE.containsKey(project.getHandleIdentifier()) || CACHE.size() < 8
				&& CACHE.values().stream().mapToInt(index -> index.entries.size()).sum() < MAX_ENTRIES;
		}
	}

	private static Index index(IJavaProject project, IProgressMonitor progress) throws Exception {
		return index(project, progress, false);
	}

	private static Index index(IJavaProject project, IProgressMonitor progress, boolean warmup) throws Exception {
		// The lock is polled every 50 ms, so a waiting request notices cancellation instead of
		// blocking behind another build.
		var lock = LOCKS.computeIfAbsent(project.getHandleIdentifier(), ignored -> new ReentrantLock());
		while (!lock.tryLock(50, TimeUnit.MILLISECONDS)) check(progress);
		try {
			// Checked again after locking, since the wait may have been long.
			check(progress);
			return build(project, progress, warmup);
		} finally {
			lock.unlock();
		}
	}

	private static Index build(IJavaProject project, IProgressMonitor progress, boolean warmup) throws Exception {
		// Read first, so any change during the build leaves this value older than REVISION.
		long revision = REVISION.get();
		String handle = project.getHandleIdentifier();
		// Maps a primary handle to its open working copy. The sorted map keeps the digest
		// independent of iteration order, and the second loop lets the server owner's copies
		// replace default-owner copies of the same unit.
		var unsaved = new TreeMap<String, ICompilationUnit>();
		for (var unit : JavaCore.getWorkingCopies(null)) unsaved.put(unit.getPrimary().getHandleIdentifier(), unit);
		for (var unit : JavaCore.getWorkingCopies(JavaLanguageServerPlugin.getInstance().getWorkingCopyOwner())) unsaved.put(unit.getPrimary().getHandleIdentifier(), unit);
		// Fingerprint of all unsaved working copies, used to validate the cached index.
		var digest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
		for (var entry : unsaved.entrySet()) {
			check(progress);
			// Only copies with unsaved changes are hashed, so opening a file without editing it
			// keeps the cache valid.
			if (!entry.getValue().hasUnsavedChanges()) continue;
			digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
			var text = entry.getValue().getSource();
			if (text != null) digest.update(text.getBytes(StandardCharsets.UTF_8));
		}
		String workingCopies = HexFormat.of().formatHex(digest.digest());
		Index current;
		synchronized (CACHE) {
			current = CACHE.get(handle);
		}
		// The cached index holds only if the revision, the unsaved text and every recorded file
		// stamp are unchanged; the first mismatch ends the scan.
		if (current != null && current.revision == revision && current.workingCopies.equals(workingCopies)) {
			boolean valid = true;
			for (var file : current.files.entrySet()) {
				check(progress);
				if (!file.getValue().equals(stamp(file.getKey()))) {
					valid = false;
					break;
				}
			}
			if (valid) return current;
		}
		var builder = new Builder(progress);
		var seen = new HashSet<String>();
		var roots = new LinkedHashSet<String>();
		int parsed = 0;
		for (IPackageFragmentRoot root : project.getAllPackageFragmentRoots()) {
			check(progress);
			// Source roots contribute their folder's META-INF metadata and their units, archive
			// roots only the metadata inside them; other roots are skipped.
			if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
				if (root.getResource() != null && root.getResource().getLocationURI() != null) roots.add(root.getResource().getLocationURI().toString());
				if (root.getJavaProject().getProject().getLocationURI() != null) roots.add(root.getJavaProject().getProject().getLocationURI().toString());
				if (root.getResource() != null && root.getResource().getLocation() != null) builder.metadataDirectory(root.getResource().getLocation().toFile().toPath(), project);
				for (IJavaElement child : root.getChildren()) {
					if (!(child instanceof IPackageFragment fragment)) continue;
					for (ICompilationUnit unit : fragment.getCompilationUnits()) {
						check(progress);
						// An open working copy is parsed instead of the saved unit, so unsaved
						// edits are seen; seen stops a unit reached twice from being parsed twice.
						var replacement = unsaved.getOrDefault(unit.getPrimary().getHandleIdentifier(), unit);
						if (!seen.add(replacement.getHandleIdentifier())) continue;
						// The counter counts units considered, not parsed. The break leaves only
						// this fragment; later fragments hit the same check on their first new
						// unit, because the counter keeps rising.
						if (++parsed > MAX_UNITS || builder.entries.size() >= MAX_ENTRIES) {
							builder.incomplete = true;
							break;
						}
						// The substring test is a cheap filter, so only units that could hold a
						// relevant annotation or call get a binding-resolved parse.
						var text = replacement.getSource();
						if (text != null) {
							if (text.length() > MAX_BYTES) builder.incomplete = true;
							else if (text.contains("ConfigurationProperties") || text.contains("Value") || text.contains("getProperty") || text.contains("getRequiredProperty")) builder.parse(replacement);
						}
					}
				}
			} else if (root.isArchive()) builder.metadata(root, project);
		}
		roots.add(project.getProject().getLocationURI().toString());
		builder.metadataDirectory(project.getProject().getLocation().toFile().toPath().resolve("src/main/resources"), project);
		// Immutable copies keep the cached index apart from the builder. A generation number is
		// taken on every build, even one later discarded.
		Index index = new Index(revision, workingCopies, List.copyOf(builder.entries), List.copyOf(roots), Map.copyOf(builder.files), builder.incomplete, builder.parsed, GENERATION.incrementAndGet());
		check(progress);
		// A warmup whose inputs changed during the build throws instead of caching an index
		// already stale.
		if (warmup && revision != REVISION.get()) throw new OperationCanceledException();
		synchronized (CACHE) {
			// A warmup never evicts: it gives up when the project is not cached and 8 indexes
			// exist, or when the other projects' entries plus the new ones pass MAX_ENTRIES.
			if (warmup && (!CACHE.containsKey(handle) && CACHE.size() >= 8 || CACHE.entrySet().stream().filter(value -> !value.getKey().equals(handle)).mapToInt(value -> value.getValue().entries.size()).sum() + index.entries.size() > MAX_ENTRIES)) {
				throw new OperationCanceledException();
			}
			// Removing first makes the put append at the end, so the first key is the least
			// recently built. Eviction drops from the front until fewer than 8 remain and the
			// total fits; with the map empty, an index is stored even if alone it passes the cap.
			CACHE.remove(handle);
			while (!CACHE.isEmpty() && (CACHE.size() >= 8 || CACHE.values().stream().mapToInt(value -> value.entries.size()).sum() + index.entries.size() > MAX_ENTRIES)) CACHE.remove(CACHE.keySet().iterator().next());
			CACHE.put(handle, index);
		}
		return index;
	}

	/**
	 * Declared names compare segment by segment after canonicalizing, and a declared "*" matches
	 * any one segment. Example: "app.server-list[*].host" gives app, serverlist, *, host and
	 * matches "app.serverList[0].host"; differing segment counts never match.
	 */
	static boolean matches(String declared, String requested, boolean relaxedBinding) {
		if (!relaxedBinding) return declared.equals(requested);
		var names = parts(declared);
		var values = parts(requested);
		if (names.size() != values.size()) return false;
		for (int index = 0; index < names.size(); index++) if (!names.get(index).equals("*") && !names.get(index).equals(values.get(index))) return false; //$NON-NLS-1$
		return true;
	}

	// Splits a property name into canonical segments; bracketed indexes become their own segment.
	private static List<String> parts(String value) {
		var result = new ArrayList<String>();
		var builder = new StringBuilder();
		for (int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			if (character == '[') {
				if (!builder.isEmpty()) {
					result.add(canonical(builder.toString()));
                    builder.setLength(0);
				}
				// An unclosed "[" keeps the rest, bracket included, as the last segment: "a[0"
				// gives "a" and "[0".
				int end = value.indexOf(']', index + 1);
				if (end < 0) {
					builder.append(value.substring(index));
					break;
				}
				result.add(canonical(value.substring(index + 1, end)));
                index = end;
			} else if (character == '.') {
				// A dot right after "]" only separates, so "b[0].c" gives b, 0, c; other empty
				// text before a dot, as in "a..b", adds an empty segment.
				if (builder.isEmpty() && index > 0 && value.charAt(index - 1) == ']') continue;
				result.add(canonical(builder.toString()));
                builder.setLength(0);
			} else builder.append(character);
		}
		if (!builder.isEmpty()) result.add(canonical(builder.toString()));
		return result;
	}

	/**
	 * "server-port", "server_port" and "serverPort" all become "serverport".
	 */
	private static String canonical(String value) {
		return value.replace("-", "").replace("_", "").toLowerCase(Locale.ROOT); //$NON-NLS-1$
	}

	/**
	 * Maps a path relative to a group to a field or accessor. A field matched by canonical name
	 * continues into its erased type, falling back to the field; an accessor ends the search even
	 * for longer paths. Otherwise the superclass is searched, visited stops cycles, and null means
	 * no member.
	 */
	private static IJavaElement member(IType type, String property, Set<String> visited) throws JavaModelException {
		if (type == null || !visited.add(type.getHandleIdentifier())) return null;
		String first = property.split("\\.", 2)[0]; //$NON-NLS-1$
		for (IField field : type.getFields()) if (canonical(field.getElementName()).equals(canonical(first))) {
			if (!property.contains(".")) return field; //$NON-NLS-1$
			String fieldType = Signature.toString(Signature.getTypeErasure(field.getTypeSignature()));
			// A unique resolveType result is used only when findType of the name as written fails;
			// an ambiguous or unresolved type leaves nested null.
			String[][] resolved = type.resolveType(fieldType);
			IType nested = type.getJavaProject().findType(fieldType);
			if (nested == null && resolved != null && resolved.length == 1) nested = type.getJavaProject().findType(resolved[0][0] + "." + resolved[0][1]); //$NON-NLS-1$
			IJavaElement child = member(nested, property.substring(property.indexOf('.') + 1), visited);
			return child == null ? field : child;
		}
		for (IMethod method : type.getMethods()) {
			String name = method.getElementName();
			// "enabled" matches getEnabled or setEnabled; isEnabled does not.
			if (name.length() > 3 && (name.startsWith("get") || name.startsWith("set")) && canonical(name.substring(3)).equals(canonical(first))) return method; //$NON-NLS-1$
		}
		String superName = type.getSuperclassName();
		if (superName != null) {
			// A binary type names a nested superclass with "$", which resolveType and findType expect as ".".
			String[][] resolved = type.resolveType(superName.replace('$', '.'));
			if (resolved != null && resolved.length == 1) return member(type.getJavaProject().findType(resolved[0][0] + "." + resolved[0][1]), property, visited); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Arrays, objects and JSON null all read as absent.
	 */
	private static String string(JsonObject object, String name) {
		return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : null;
	}

	/**
	 * Only string-valued members are returned; values of any other type give null.
	 */
	static String annotationValue(IAnnotationBinding annotation, String name) {
		for (var pair : annotation.getAllMemberValuePairs()) if (pair.getName().equals(name) && pair.getValue() instanceof String value) return value;
		return null;
	}

	/**
	 * "" and "port" give "port"; "server" and "port" give "server.port".
	 */
	private static String join(String prefix, String suffix) {
		return prefix.isEmpty() ? suffix : prefix + "." + suffix; //$NON-NLS-1$
	}

	/**
	 * Compares erasures, so List<String> matches java.util.List; visited keeps a shared interface
	 * from being walked twice. ArrayList reaches java.util.Collection through List.
	 */
	static boolean subtype(ITypeBinding type, String qualifiedName, Set<String> visited) {
		if (type == null || !visited.add(type.getKey())) return false;
		if (type.getErasure().getQualifiedName().equals(qualifiedName)) return true;
		for (var interfaceType : type.getInterfaces()) if (subtype(interfaceType, qualifiedName, visited)) return true;
		return subtype(type.getSuperclass(), qualifiedName, visited);
	}

	/**
	 * files holds the stamp of every archive or metadata path probed, parsed the number of ASTs
	 * built.
	 */
	private record Index(long revision, String workingCopies, List<Entry> entries, List<String> roots, Map<Path, FileStamp> files, boolean incomplete, int parsed, long generation) {
	}

	private record FileStamp(FileTime time, long size) {
	}

	/**
	 * A declaration has a handle, no location and relaxed true; a usage has an empty handle, its
	 * source location and relaxed false.
	 */
	private record Entry(String name, String handle, Location location, boolean relaxed) {
	}

	private record Archive(FileStamp stamp, List<Entry> entries) {
	}

	static final class Builder {
		final IProgressMonitor monitor;

		final List<Entry> entries = new ArrayList<>();

		/**
		 * Every path consulted, with its stamp, so build can later tell whether any changed.
		 */
		final Map<Path, FileStamp> files = new LinkedHashMap<>();

		/**
		 * Set when a cap or a read failure drops data; the build goes on and the flag is reported.
		 */
		boolean incomplete;

		int parsed;

		Builder(IProgressMonitor monitor) {
			this.monitor = monitor;
		}

		/**
		 * A null element, as for a type the project cannot find, adds nothing.
		 */
		void add(String propertyName, IJavaElement element) {
			if (propertyName.length() > 1024 || entries.size() >= MAX_ENTRIES) incomplete = true;
			else if (element != null) entries.add(new Entry(propertyName, element.getHandleIdentifier(), null, true));
		}

		/**
		 * Blank keys and keys still holding "${" or "#{" are skipped, as they are not plain names.
		 */
		void use(String propertyName, ICompilationUnit unit, ASTNode node) {
			if (propertyName.length() > 1024 || entries.size() >= MAX_ENTRIES) incomplete = true;
			else if (!propertyName.isBlank() && !propertyName.contains("${") && !propertyName.contains("#{")) { //$NON-NLS-1$
				try {
					entries.add(new Entry(propertyName, "", JDTUtils.toLocation(unit, node.getStartPosition(), node.getLength()), false)); //$NON-NLS-1$
				} catch (JavaModelException exception) {
					incomplete = true;
				}
			}
		}

		/**
		 * Bindings resolve against the server's working-copy owner with recovery off; the null
		 * checks below skip annotations and calls whose bindings do not resolve.
		 */
		void parse(ICompilationUnit unit) {
			check(monitor);
			var parser = ASTParser.newParser(AST.getJLSLatest());
			parser.setSource(unit);
			parser.setResolveBindings(true);
			parser.setWorkingCopyOwner(JavaLanguageServerPlugin.getInstance().getWorkingCopyOwner());
			parser.setBindingsRecovery(false);
			var ast = (CompilationUnit) parser.createAST(monitor);
			// Counts ASTs actually built, unlike the unit counter in build.
			parsed++;
			ast.accept(new ASTVisitor() {
				@Override
				public void preVisit(ASTNode node) {
					check(monitor);
				}

				@Override
				public boolean visit(NormalAnnotation annotation) {
					annotation(annotation);
					return true;
				}

				@Override
				public boolean visit(SingleMemberAnnotation annotation) {
					annotation(annotation);
					return true;
				}

				@Override
				public boolean visit(MarkerAnnotation annotation) {
					annotation(annotation);
					return true;
				}

				private void annotation(Annotation annotation) {
					IAnnotationBinding annotationBinding = annotation.resolveAnnotationBinding();
					if (annotationBinding == null) return;
					String type = annotationBinding.getAnnotationType().getQualifiedName();
					if (type.equals(PROPERTIES)) {
						// The prefix comes from "prefix", then "value" when prefix is absent or
						// empty, else "", which binds from the root.
						String prefix = annotationValue(annotationBinding, "prefix"); //$NON-NLS-1$
						if (prefix == null || prefix.isEmpty()) prefix = annotationValue(annotationBinding, "value"); //$NON-NLS-1$
						if (prefix == null) prefix = ""; //$NON-NLS-1$
						var parent = annotation.getParent();
						// On a type the whole class is bound; on a method the prefix points at the
						// method, and its return type is bound under it.
						if (parent instanceof AbstractTypeDeclaration declaration) bind(prefix, declaration.resolveBinding(), new HashSet<>(), 0);
						else if (parent instanceof MethodDeclaration method && method.resolveBinding() != null) {
							add(prefix, method.resolveBinding().getJavaElement());
							bind(prefix, method.resolveBinding().getReturnType(), new HashSet<>(), 0);
						}
					} else if (type.equals(VALUE)) {
						String value = annotationValue(annotationBinding, "value"); //$NON-NLS-1$
						// The annotation is the fallback location; a value member narrows it to
						// the string expression.
						ASTNode valueExpression = annotation;
						if (annotation instanceof SingleMemberAnnotation single) valueExpression = single.getValue();
						else if (annotation instanceof NormalAnnotation normal) for (var pairValue : normal.values()) if (pairValue instanceof MemberValuePair pair && pair.getName().getIdentifier().equals("value")) valueExpression = pair.getValue(); //$NON-NLS-1$
						if (value != null) placeholders(value, unit, valueExpression);
					}
				}

				@Override
				public boolean visit(MethodInvocation invocation) {
					IMethodBinding method = invocation.resolveMethodBinding();
					// The key must be a compile-time constant string, so a key built at run time
					// is not recorded.
					if (method != null && (method.getName().equals("getProperty") || method.getName().equals("getRequiredProperty")) && subtype(method.getDeclaringClass(), RESOLVER, new HashSet<>()) && !invocation.arguments().isEmpty()) {
						Expression argument = (Expression) invocation.arguments().get(0);
						if (argument.resolveConstantExpressionValue() instanceof String value) use(value, unit, argument);
					}
					return true;
				}
			});
		}

		/**
		 * Reads each "${" up to the first ":" or "}": "${server.port:8080}" gives "server.port",
		 * and "${a}-${b}" gives "a" and "b". In "${outer.${inner}}" the first key,
		 * "outer.${inner", is rejected by use and the next scan gives "inner".
		 */
		void placeholders(String value, ICompilationUnit unit, ASTNode node) {
			for (int index = value.indexOf("${"); index >= 0; index = value.indexOf("${", index + 2)) { //$NON-NLS-1$
				int end = index + 2;
				while (end < value.length() && value.charAt(end) != ':' && value.charAt(end) != '}') end++;
				if (end < value.length()) use(value.substring(index + 2, end), unit, node);
			}
		}

		/**
		 * Binds constructor parameters, fields and get/set properties, descending through nested.
		 * Recursion stops past depth 12. visited holds only the current path and is cleared in
		 * finally, so a cycle is cut while a type shared by siblings is bound under each.
		 */
		void bind(String prefix, ITypeBinding type, Set<String> visited, int depth) {
			check(monitor);
			if (type == null || type.isRecovered() || type.isPrimitive() || type.isEnum()) return;
			String qualifiedName = type.getErasure().getQualifiedName();
			if (qualifiedName.startsWith("java.") || qualifiedName.startsWith("javax.") || depth > 12 || !visited.add(type.getKey())) return; //$NON-NLS-1$
			try {
				// With an empty prefix the type itself gets no entry.
				if (!prefix.isEmpty()) add(prefix, type.getJavaElement());
				var constructors = Arrays.stream(type.getDeclaredMethods()).filter(method -> method.isConstructor() && !Modifier.isPrivate(method.getModifiers())).toList();
				for (var constructor : constructors) {
					// A constructor binds when it carries either ConstructorBinding annotation or
					// is the only non-private one.
					boolean binding = Arrays.stream(constructor.getAnnotations()).anyMatch(annotation -> annotation.getAnnotationType().getQualifiedName().equals("org.springframework.boot.context.properties.bind.ConstructorBinding") || annotation.getAnnotationType().getQualifiedName().equals("org.springframework.boot.context.properties.ConstructorBinding")) || constructors.size() == 1; //$NON-NLS-1$
					if (!binding) continue;
					var names = constructor.getParameterNames();
					for (int index = 0; index < names.length; index++) {
						var name = names[index];
						for (var annotation : constructor.getParameterAnnotations(index)) if (annotation.getAnnotationType().getQualifiedName().equals("org.springframework.boot.context.properties.bind.Name")) { //$NON-NLS-1$
							String value = annotationValue(annotation, "value"); //$NON-NLS-1$
							if (value != null) name = value;
						}
						final String parameterName = name;
						// A parameter whose key equals a declared field name is left to the field
						// loop below.
						if (Arrays.stream(type.getDeclaredFields()).noneMatch(field -> field.getName().equals(parameterName))) {
							add(join(prefix, name), constructor.getJavaElement());
							nested(join(prefix, name), constructor.getParameterTypes()[index], constructor.getJavaElement(), visited, depth + 1);
						}
					}
				}
				// Names already bound; walking up from the subclass lets its field hide a
				// same-named superclass field.
				var fields = new LinkedHashSet<String>();
				for (var current = type; current != null && !current.getQualifiedName().equals("java.lang.Object"); current = current.getSuperclass()) { //$NON-NLS-1$
					for (var field : current.getDeclaredFields()) if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && fields.add(field.getName())) {
						String fieldName = join(prefix, field.getName());
						add(fieldName, field.getJavaElement());
						nested(fieldName, field.getType(), field.getJavaElement(), visited, depth + 1);
					}
					for (var method : current.getDeclaredMethods()) {
						if (Modifier.isStatic(method.getModifiers()) || method.isConstructor()) continue;
						String methodName = method.getName();
						String property = null;
						ITypeBinding valueType = null;
						// Setters need one parameter and getters none: getServerPort gives
						// "serverPort" with the return type as value type.
						if (methodName.startsWith("set") && methodName.length() > 3 && method.getParameterTypes().length == 1) { //$NON-NLS-1$
							property = methodName.substring(3);
							valueType = method.getParameterTypes()[0];
						} else if (methodName.startsWith("get") && methodName.length() > 3 && method.getParameterTypes().length == 0) { //$NON-NLS-1$
							property = methodName.substring(3);
							valueType = method.getReturnType();
						}
						if (property != null) {
							property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
							String propertyName = join(prefix, property);
							// Each accessor adds its own entry even when a field named the
							// property, but only the first of them is descended.
							add(propertyName, method.getJavaElement());
							if (fields.add(property)) nested(propertyName, valueType, method.getJavaElement(), visited, depth + 1);
						}
					}
				}
			} finally {
				visited.remove(type.getKey());
			}
		}

		/**
		 * A List<Server> under "app.servers" adds "app.servers[*]" and binds Server there, giving
		 * "app.servers[*].host". A Map adds ".*" and binds its value type, so "app.pools.*.size"
		 * matches "app.pools.main.size". Depth stays as passed; callers raised it.
		 */
		void nested(String prefix, ITypeBinding type, IJavaElement element, Set<String> visited, int depth) {
			if (type == null) return;
			if (type.isArray()) {
				add(prefix + "[*]", element); //$NON-NLS-1$
				bind(prefix + "[*]", type.getElementType(), visited, depth); //$NON-NLS-1$
			} else {
				String qualifiedName = type.getErasure().getQualifiedName();
				if (subtype(type, "java.util.Map", new HashSet<>())) { //$NON-NLS-1$
					add(prefix + ".*", element); //$NON-NLS-1$
					var arguments = type.getTypeArguments();
					if (arguments.length == 2) bind(prefix + ".*", arguments[1], visited, depth); //$NON-NLS-1$
				} else if (subtype(type, "java.util.Collection", new HashSet<>())) { //$NON-NLS-1$
					add(prefix + "[*]", element); //$NON-NLS-1$
					var arguments = type.getTypeArguments();
					if (arguments.length == 1) bind(prefix + "[*]", arguments[0], visited, depth); //$NON-NLS-1$
				} else if (!type.isPrimitive() && !type.isEnum() && !qualifiedName.startsWith("java.") && !qualifiedName.startsWith("javax.")) { //$NON-NLS-1$
					bind(prefix, type, visited, depth);
				}
			}
		}

		/**
		 * An internal root uses its resource's local location, otherwise its own path. The stamp
		 * is recorded before the file test, so a jar that appears later invalidates the index.
		 */
		void metadata(IPackageFragmentRoot root, IJavaProject project) {
			check(monitor);
			var metadataPath = root.getPath().toFile().toPath();
			if (!root.isExternal() && root.getResource() != null && root.getResource().getLocation() != null) metadataPath = root.getResource().getLocation().toFile().toPath();
			var archiveStamp = stamp(metadataPath);
			files.put(metadataPath, archiveStamp);
			if (!Files.isRegularFile(metadataPath)) return;
			// The project handle is in the key because member lookups resolve types through the
			// project's classpath.
			var archiveKey = project.getHandleIdentifier() + "\n" + metadataPath; //$NON-NLS-1$
			var cached = archive(archiveKey, archiveStamp);
			// A cached list is reused only if it fits under MAX_ENTRIES; otherwise the archive is
			// reread up to the cap.
			if (cached != null && entries.size() + cached.size() <= MAX_ENTRIES) {
				entries.addAll(cached);
				return;
			}
			// Track completeness of this archive alone so only complete results are cached.
			int previous = entries.size();
			// Restored with |= at the end: a build already incomplete still caches a complete
			// archive and stays incomplete.
			boolean earlierIncomplete = incomplete;
			incomplete = false;
			try (var archive = new ZipFile(metadataPath.toFile())) {
				for (var name : List.of("spring-configuration-metadata.json", "additional-spring-configuration-metadata.json")) { //$NON-NLS-1$
					var file = archive.getEntry("META-INF/" + name); //$NON-NLS-1$
					if (file == null) continue;
					// The declared size may be missing or wrong, so the read below takes one byte
					// past the cap to catch an oversized entry.
					if (file.getSize() > MAX_BYTES) {
						incomplete = true;
						continue;
					}
					try (var stream = archive.getInputStream(file)) {
						var bytes = stream.readNBytes(MAX_BYTES + 1);
						if (bytes.length > MAX_BYTES) {
							incomplete = true;
							continue;
						}
						metadataObject(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(), project);
					}
				}
			} catch (Exception exception) {
				// Cancellation passes through; any other failure, such as a corrupt zip or
				// malformed JSON, marks the archive incomplete and keeps the entries already
				// added.
				if (exception instanceof OperationCanceledException operationCanceled) throw operationCanceled;
				incomplete = true;
			}
			// Only a fully read archive is cached, as a copy of the entries it added.
			if (!incomplete) remember(archiveKey, archiveStamp, List.copyOf(entries.subList(previous, entries.size())));
			incomplete |= earlierIncomplete;
		}

		/**
		 * A JSON value of the wrong shape throws, and both callers then mark the build incomplete.
		 */
		void metadataObject(JsonObject root, IJavaProject project) throws JavaModelException {
			var groups = root.has("groups") ? root.getAsJsonArray("groups") : new JsonArray(); //$NON-NLS-1$
			for (var groupValue : groups) {
				check(monitor);
				var group = groupValue.getAsJsonObject();
				var prefix = string(group, "name"); //$NON-NLS-1$
				var type = string(group, "sourceType"); //$NON-NLS-1$
				if (type == null) type = string(group, "type"); //$NON-NLS-1$
				// A group whose type is not found adds nothing, as add drops null elements.
				if (prefix != null && type != null) add(prefix, project.findType(type.replace('$', '.'), monitor));
			}
			if (!root.has("properties")) return;
			for (var propertyValue : root.getAsJsonArray("properties")) {
				check(monitor);
				if (entries.size() >= MAX_ENTRIES) {
					incomplete = true;
					return;
				}
				var property = propertyValue.getAsJsonObject();
				var name = string(property, "name"); //$NON-NLS-1$
				var type = string(property, "sourceType"); //$NON-NLS-1$
				if (name == null) continue;
				// The group with the longest prefix of the property name owns the property.
				JsonObject parent = null;
				String parentPrefix = ""; //$NON-NLS-1$
				for (var candidateValue : groups) {
					var candidate = candidateValue.getAsJsonObject();
					var candidatePrefix = string(candidate, "name"); //$NON-NLS-1$
					// The "." keeps "server" from owning "serverless.x"; with groups "server" and
					// "server.ssl", "server.ssl.enabled" goes to "server.ssl" as "enabled".
					if (candidatePrefix != null && name.startsWith(candidatePrefix + ".") && candidatePrefix.length() > parentPrefix.length()) { //$NON-NLS-1$
						parentPrefix = candidatePrefix;
						parent = candidate;
					}
				}
				// The property's own sourceType wins, then the parent's type, then its sourceType;
				// with none, the property is dropped.
				if (type == null && parent != null) type = string(parent, "type"); //$NON-NLS-1$
				if (type == null && parent != null) type = string(parent, "sourceType"); //$NON-NLS-1$
				if (type == null) continue;
				IType declaringType = project.findType(type.replace('$', '.'), monitor);
				if (declaringType == null) continue;
				IJavaElement member = member(declaringType, name.substring(parentPrefix.isEmpty() ? 0 : parentPrefix.length() + 1), new HashSet<>());
				// When no member matches and the group came from a method, the first method of
				// that name in the group's source type is used; overloads are not told apart.
				if (member == null && parent != null && string(parent, "sourceMethod") != null) { //$NON-NLS-1$
					String sourceType = string(parent, "sourceType"); //$NON-NLS-1$
					IType source = sourceType == null ? null : project.findType(sourceType.replace('$', '.'), monitor);
					if (source != null) {
						String methodName = string(parent, "sourceMethod").split("\\(", 2)[0]; //$NON-NLS-1$
						for (IMethod method : source.getMethods()) if (method.getElementName().equals(methodName)) {
							member = method;
							break;
						}
					}
				}
				add(name, member == null ? declaringType : member);
			}
		}

		/**
		 * Both paths are stamped even when missing, so creating either later invalidates the
		 * cached index.
		 */
		void metadataDirectory(Path directory, IJavaProject project) {
			for (var name : List.of("spring-configuration-metadata.json", "additional-spring-configuration-metadata.json")) { //$NON-NLS-1$
				var file = directory.resolve("META-INF").resolve(name); //$NON-NLS-1$
				files.put(file, stamp(file));
				if (!Files.isRegularFile(file)) continue;
				try {
					if (Files.size(file) > MAX_BYTES) {
						incomplete = true;
						continue;
					}
					try (var stream = Files.newInputStream(file)) {
						var bytes = stream.readNBytes(MAX_BYTES + 1);
						if (bytes.length > MAX_BYTES) {
							incomplete = true;
							continue;
						}
						metadataObject(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(), project);
					}
				} catch (Exception exception) {
					if (exception instanceof OperationCanceledException operationCanceled) throw operationCanceled;
					incomplete = true;
				}
			}
		}
	}

}
