/*
 * Caches usage-search rows per workspace string and per fingerprint of open editor contents, and
 * drops them once a relevant Java model change is seen. An element-change listener bumps a global
 * revision through affects, and get serves a stored result only while its stamp still equals that
 * revision. Callers with the same key share one running search through a future. Stored results
 * are bounded by entry and row counts, with the least recently used evicted first.
 */
package ai.evravia.usages;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jdt.ls.core.internal.managers.ProjectsManager;

final class UsageCache {
    /**
     * A single result above MAX_ROWS is still returned to its caller but never stored.
     */
    private static final int MAX_ENTRIES = 32;
    private static final int MAX_ROWS = 200_000;
    // delta flags that never change search results
    private static final int IGNORED_FLAGS = IJavaElementDelta.F_CHILDREN | IJavaElementDelta.F_FINE_GRAINED
            | IJavaElementDelta.F_PRIMARY_WORKING_COPY | IJavaElementDelta.F_AST_AFFECTED;

    interface Search {
        List<Map<String, Object>> run() throws Exception;
    }

    /**
     * The revision is the one read before the search started, not when it ended.
     */
    private record Entry(long revision, List<Map<String, Object>> rows) {}

    private static final AtomicLong REVISION = new AtomicLong();
    /**
     * Access order makes each get move an entry to the tail, so remember evicts from the least
     * recently used end; guarded, like RUNNING, by the class lock.
     */
    private static final Map<String, Entry> DONE = new LinkedHashMap<>(16, .75f, true);
    private static final Map<String, CompletableFuture<Entry>> RUNNING = new HashMap<>();

    static {
        // Any relevant delta invalidates every stored entry at once, since all compare against
        // this one counter.
        JavaCore.addElementChangedListener(e -> {
            if (affects(e.getDelta()))
                REVISION.incrementAndGet();
        }, ElementChangedEvent.POST_CHANGE | ElementChangedEvent.POST_RECONCILE);
    }

    private UsageCache() {
    }

    static boolean affects(IJavaElementDelta d) {
        // Owned working copies are skipped because their unsaved text already reaches the key
        // through openContents.
        if (d.getElement() instanceof ICompilationUnit cu && cu.getOwner() != null)
            return false;

        var project = d.getElement().getJavaProject();
        // Default-project files are hashed into the key on every call, saved or not.
        if (project != null && standalone(project))
            return false;

        var flags = d.getFlags() & ~IGNORED_FLAGS;
        if (d.getElement().getElementType() < IJavaElement.COMPILATION_UNIT)
            flags &= ~IJavaElementDelta.F_CONTENT;

        // A CHANGED delta with no flags left, such as a package whose only flag was F_CHILDREN, is
        // decided by its children; ADDED, REMOVED or any kept flag counts at once.
        if (d.getKind() == IJavaElementDelta.CHANGED && flags == 0) {
            for (var c : d.getAffectedChildren())
                if (affects(c))
                    return true;
            return false;
        }

        return true;
    }

    static List<Map<String, Object>> get(String workspace, IProgressMonitor m, Search task) throws Exception {
        var key = workspace + "|" + openContents(m);
        while (true) {
            // Reading the revision before the lookup means a change that lands during the search
            // leaves its result stale.
            var rev = REVISION.get();
            CompletableFuture<Entry> job;
            var running = false;
            synchronized (UsageCache.class) {
                var done = DONE.get(key);
                if (done != null && done.revision == rev)
                    return done.rows;

                job = RUNNING.get(key);
                if (job == null) {
                    job = new CompletableFuture<>();
                    RUNNING.put(key, job);
                    running = true;
                }
            }

            // Only the caller that put the future runs the task; the rest wait on it below.
            if (running)
                return search(key, rev, job, task);

            while (true) {
                if (m.isCanceled())
                    throw new OperationCanceledException();

                try {
                    // Polls every 50 ms so cancellation is noticed; a stale or failed result loops
                    // back, and this caller may become the runner. The result is current only if no
                    // change has landed since the search began.
                    var result = job.get(50, TimeUnit.MILLISECONDS);
                    if (REVISION.get() == result.revision)
                        return result.rows;
                    break;
                } catch (TimeoutException ignored) {
                } catch (ExecutionException e) {
                    break;
                }
            }
        }
    }

    private static boolean standalone(IJavaProject project) {
        return ProjectsManager.getDefaultProject().equals(project.getProject());
    }

    private static String openContents(IProgressMonitor m) throws Exception {
        // Sorting by primary handle gives the same digest for the same open files; the server's
        // own working copies come second and replace a default-owner copy of the same file.
        var units = new TreeMap<String, ICompilationUnit>();
        for (var cu : JavaCore.getWorkingCopies(null))
            units.put(cu.getPrimary().getHandleIdentifier(), cu);

        for (var cu : JavaCore.getWorkingCopies(JavaLanguageServerPlugin.getInstance().getWorkingCopyOwner()))
            units.put(cu.getPrimary().getHandleIdentifier(), cu);

        var md = MessageDigest.getInstance("SHA-256");
        for (var e : units.entrySet()) {
            if (m.isCanceled())
                throw new OperationCanceledException();

            var cu = e.getValue();
            // Saved files outside the default project are left out; their changes reach the cache
            // through the revision instead.
            if (!cu.hasUnsavedChanges() && !standalone(cu.getJavaProject()))
                continue;

            md.update(e.getKey().getBytes(StandardCharsets.UTF_8));
            var source = e.getValue().getSource();
            if (source != null)
                md.update(source.getBytes(StandardCharsets.UTF_8));
        }

        return HexFormat.of().formatHex(md.digest());
    }

    private static List<Map<String, Object>> search(String key, long rev, CompletableFuture<Entry> job, Search task) throws Exception {
        List<Map<String, Object>> rows;
        try {
            // List.copyOf yields one unmodifiable list shared by the cache and all waiters.
            rows = List.copyOf(task.run());
        } catch (Throwable t) {
            // Removing the future before failing it lets a waiter that loops back become the new
            // runner.
            synchronized (UsageCache.class) {
                RUNNING.remove(key);
            }
            job.completeExceptionally(t);
            throw t;
        }

        synchronized (UsageCache.class) {
            RUNNING.remove(key);
            // Rows are stored only if no change landed meanwhile and they fit within MAX_ROWS.
            if (REVISION.get() == rev && rows.size() <= MAX_ROWS)
                remember(key, new Entry(rev, rows));
        }

        job.complete(new Entry(rev, rows));
        return rows;
    }

    private static void remember(String key, Entry entry) {
        DONE.put(key, entry);
        var rows = DONE.values().stream().mapToInt(e -> e.rows.size()).sum();
        var i = DONE.entrySet().iterator();
        // With the new entry skipped and holding at most MAX_ROWS, removing older entries always
        // brings both limits back, e.g. 33 entries lose exactly the eldest one.
        while ((DONE.size() > MAX_ENTRIES || rows > MAX_ROWS) && i.hasNext()) {
            var next = i.next();
            if (next.getKey().equals(key))
                continue;

            rows -= next.getValue().rows.size();
            i.remove();
        }
    }
}
