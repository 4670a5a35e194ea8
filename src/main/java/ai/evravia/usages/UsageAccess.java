/*
 * Classifies requested source locations as read, write, readWrite or unknown accesses. The
 * constructor groups the non-unknown requests by file URI. On first use, classify parses each file
 * once and caches it. For files with at least 16 requests, index also maps exact source ranges to
 * nodes so lookups skip a tree search. classify climbs from the found node and decides the kind
 * from its syntactic context. It returns unknown when the file changed since parsing, when the
 * node is missing or damaged, or when anything fails.
 */
package ai.evravia.usages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.MethodReference;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.ls.core.internal.JDTUtils;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Range;

final class UsageAccess {

    /**
     * The parsed text is kept with the tree so classify can tell when the buffer has moved on and
     * the tree's offsets no longer apply.
     */
    private record Parsed(
            ICompilationUnit unit,
            String source,
            CompilationUnit tree,
            Map<Long, ASTNode> exactNodes) {}

    private final IProgressMonitor monitor;
    /**
     * Requested locations per URI; index reads them to know which ranges to collect.
     */
    private final Map<String, List<Location>> requests = new HashMap<>();
    /**
     * Parse cache per URI. A null value marks a URI that did not resolve to a compilation unit
     * with a resource, so it is not retried.
     */
    private final Map<String, Parsed> files = new HashMap<>();

    /**
     * Locations whose kind is "unknown" are never parsed by classify, so they do not count
     * towards the index threshold.
     */
    UsageAccess(IProgressMonitor monitor, Map<Location, String> requested) {
        this.monitor = monitor;
        requested.forEach((location, kind) -> {
            if (!kind.equals("unknown")) {
                requests.computeIfAbsent(location.getUri(), ignored -> new ArrayList<>()).add(location);
            }
        });
    }

    /**
     * Packs start into the high 32 bits and length into the low 32; the mask keeps a negative
     * length from sign-extending over the start. Example: start 5, length 3 gives 5 << 32 | 3 =
     * 21474836483.
     */
    private static long rangeKey(int start, int length) {
        return (long) start << 32 | length & 0xFFFF_FFFFL;
    }

    private Map<Long, ASTNode> index(CompilationUnit tree, String uri) {
        var requests = this.requests.get(uri);
        // With fewer than 16 requests no index is built, and classify searches the tree for each
        // one.
        if (requests == null || requests.size() < 16) {
            return Map.of();
        }
        Set<Long> wanted = new HashSet<>();
        for (var request : requests) {
            var range = request.getRange();
            // LSP lines are zero-based while getPosition takes one-based lines; it returns a
            // negative value for positions outside the file.
            var start = tree.getPosition(range.getStart().getLine() + 1, range.getStart().getCharacter());
            var end = tree.getPosition(range.getEnd().getLine() + 1, range.getEnd().getCharacter());
            // Zero-length or inverted ranges get no key; classify resolves them by tree search.
            if (start < 0 || end <= start) {
                continue;
            }
            wanted.add(rangeKey(start, end - start));
        }
        Map<Long, ASTNode> nodes = new HashMap<>();
        // Passing true makes the visitor enter Javadoc nodes too, so ranges inside doc comments
        // can be indexed.
        tree.accept(new ASTVisitor(true) {
            int visited;

            @Override
            public void preVisit(ASTNode node) {
                // Poll for cancellation every 128 nodes
                if ((visited++ & 0x7F) == 0 && monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
                var start = node.getStartPosition();
                // End is computed as long so start plus length cannot overflow int.
                var end = (long) start + node.getLength();
                add(rangeKey(start, node.getLength()), node);
                // A request may cover a call from its method name to its end. Example: a.foo(x) at
                // offset 10 with length 8 has its name foo at 12, so the key (12, 6) also maps to
                // the invocation.
                SimpleName callee = node instanceof MethodInvocation method
                        ? method.getName()
                        : node instanceof SuperMethodInvocation superMethod ? superMethod.getName() : null;
                // The name must be intact, inside the call and followed by at least one character,
                // so this extra key differs from the name's own range.
                if (callee != null
                        && end <= Integer.MAX_VALUE
                        && callee.getLength() > 0
                        && (callee.getFlags() & (ASTNode.MALFORMED | ASTNode.RECOVERED)) == 0
                        && callee.getStartPosition() >= start
                        && end > (long) callee.getStartPosition() + callee.getLength()) {
                    add(
                            rangeKey(callee.getStartPosition(), (int) (end - callee.getStartPosition())),
                            node);
                }
            }

            // The first node for a key is stored only if it and each ancestor are undamaged and
            // enclose it; otherwise null is stored. A second, different node with the same key,
            // such as a SimpleType and its SimpleName, also stores null, so classify falls back to
            // the tree search.
            private void add(long key, ASTNode node) {
                if (!wanted.contains(key)) {
                    return;
                }
                if (!nodes.containsKey(key)) {
                    var exact = true;
                    for (var current = node; current != null; current = current.getParent()) {
                        if ((current.getFlags() & (ASTNode.MALFORMED | ASTNode.RECOVERED)) != 0
                                || current.getStartPosition() > node.getStartPosition()
                                || (long) current.getStartPosition() + current.getLength()
                                        < (long) node.getStartPosition() + node.getLength()) {
                            exact = false;
                            break;
                        }
                    }
                    nodes.put(key, exact ? node : null);
                } else if (nodes.get(key) != node) {
                    nodes.put(key, null);
                }
            }
        });
        return nodes;
    }

    /**
     * For getter and setter kinds the location must lie inside an accessor call. For other kinds
     * it must be a simple name that is not a declaration.
     */
    String classify(Location location, String kind) {
        if (kind.equals("unknown")) {
            return "unknown";
        }
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        try {
            var uri = location.getUri();
            // containsKey rather than get, because a cached null must not trigger another parse.
            if (!files.containsKey(uri)) {
                Parsed parsed = null;
                if (JDTUtils.resolveTypeRoot(uri) instanceof ICompilationUnit unit
                        && unit.getResource() != null) {
                    var source = unit.getBuffer().getContents();
                    var parser = ASTParser.newParser(AST.getJLSLatest());
                    parser.setSource(source.toCharArray());
                    // The project's options, with workspace defaults, set the source level the
                    // parser accepts.
                    parser.setCompilerOptions(unit.getJavaProject().getOptions(true));
                    var tree = (CompilationUnit) parser.createAST(monitor);
                    parsed = new Parsed(unit, source, tree, index(tree, uri));
                }
                files.put(uri, parsed);
            }
            var parsed = files.get(uri);
            // If the buffer changed since parsing, the cached offsets no longer match the request,
            // so the answer is unknown.
            if (parsed == null || !parsed.source.equals(parsed.unit.getBuffer().getContents())) {
                return "unknown";
            }
            var range = location.getRange();
            var start = parsed.tree.getPosition(range.getStart().getLine() + 1, range.getStart().getCharacter());
            var end = parsed.tree.getPosition(range.getEnd().getLine() + 1, range.getEnd().getCharacter());
            if (start < 0 || end < start) {
                return "unknown";
            }
            // A null here means no entry, or an ambiguous or damaged one; both fall back to
            // NodeFinder.
            var node = parsed.exactNodes.get(rangeKey(start, end - start));
            if (node == null) {
                node = NodeFinder.perform(parsed.tree, start, end - start);
            }
            if (node == null || (node.getFlags() & (ASTNode.MALFORMED | ASTNode.RECOVERED)) != 0) {
                return "unknown";
            }
            if (kind.equals("getter") || kind.equals("setter")) {
                // Climbs to the nearest call, giving up at a method reference or a statement or
                // declaration boundary. Example: in list.forEach(this::getName) the
                // MethodReference comes first and gives unknown, while x.getName() as a getter
                // gives read.
                for (var current = node; current != null; current = current.getParent()) {
                    if (current instanceof MethodReference) {
                        return "unknown";
                    }
                    if (current instanceof MethodInvocation || current instanceof SuperMethodInvocation) {
                        return kind.equals("getter")
                                ? "read"
                                : "write";
                    }
                    if (current instanceof Statement || current instanceof BodyDeclaration) {
                        return "unknown";
                    }
                }
                return "unknown";
            }
            if (!(node instanceof SimpleName name) || name.isDeclaration()) {
                return "unknown";
            }
            // Climbs out through qualifiers, field accesses and parentheses in which the node is
            // the accessed part, so the next parent is the real context. Example: in (this.count)
            // += 2, count rises to the parenthesized expression, whose parent is a compound
            // assignment, giving readWrite.
            var accessed = node;
            while (true) {
                var parent = accessed.getParent();
                if ((parent instanceof QualifiedName qualified && qualified.getName() == accessed)
                        || (parent instanceof FieldAccess access && access.getName() == accessed)
                        || (parent instanceof SuperFieldAccess superAccess && superAccess.getName() == accessed)
                        || (parent instanceof ParenthesizedExpression expression
                                && expression.getExpression() == accessed)) {
                    accessed = parent;
                    continue;
                }
                break;
            }
            var parent = accessed.getParent();
            // Only plain = is a pure write; compound operators also read the old value.
            if (parent instanceof Assignment assignment && assignment.getLeftHandSide() == accessed) {
                return assignment.getOperator() == Assignment.Operator.ASSIGN
                        ? "write"
                        : "readWrite";
            }
            // Postfix operators are only ++ and --, and both read and write.
            if (parent instanceof PostfixExpression) {
                return "readWrite";
            }
            // Other prefix operators, such as - or !, fall through to read.
            if (parent instanceof PrefixExpression expression
                    && (expression.getOperator() == PrefixExpression.Operator.INCREMENT
                            || expression.getOperator() == PrefixExpression.Operator.DECREMENT)) {
                return "readWrite";
            }
            return "read";
        } catch (OperationCanceledException e) {
            throw e;
        } catch (Exception ignored) {
            return "unknown";
        }
    }
}
