package ai.evravia.navigation;

import ai.evravia.Documents;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodReference;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodReference;
import org.eclipse.jdt.core.dom.TypeMethodReference;
import org.eclipse.jdt.core.manipulation.CoreASTProvider;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JDTUtils;
import org.eclipse.jdt.ls.core.internal.handlers.JsonRpcHelpers;
import org.eclipse.lsp4j.Location;

/**
 * Resolves a click on the method name within a method reference (`Producer::get`, `String::valueOf`, `this::render`) to the
 * declaration of the referenced method, answering with a list of at most one location.
 */
public final class MethodReferenceDefinitionCommand implements IDelegateCommandHandler {

	@Override
	public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
		Documents.awaitChanges(monitor);
		String uri = (String) arguments.get(0);
		int line = ((Number) arguments.get(1)).intValue();
		int column = ((Number) arguments.get(2)).intValue();

		ITypeRoot root = JDTUtils.resolveTypeRoot(uri);
		if (root == null || !root.exists()) return List.of();
		CompilationUnit ast = CoreASTProvider.getInstance().getAST(root, CoreASTProvider.WAIT_YES, monitor);
		if (ast == null) return List.of();
		int offset = JsonRpcHelpers.toOffset(root, line, column);
		if (offset < 0) return List.of();

		MethodReference ref = enclosingReference(ast, offset);
		if (ref == null) return List.of();
		SimpleName name = methodName(ref);
		if (name == null) return List.of();
		int start = name.getStartPosition();
		// The end offset is inclusive, so a cursor placed just after the last letter still counts.
		// For example, with a name starting at 10 with length 3, offsets 10 through 13 are
		// accepted.
		if (offset < start || offset > start + name.getLength()) return List.of();

		IMethodBinding binding = ref.resolveMethodBinding();
		if (binding == null) return List.of();
		// For generic or parameterised calls, this maps the binding back to the declared method,
		// which is the one that has a Java element.
		IMethodBinding declaration = binding.getMethodDeclaration();
		if (declaration == null) return List.of();
		Location location = locationOf(declaration);
		return location == null ? List.of() : List.of(location);
	}

	/**
	 * Tries the element's own location first, then the class file holding a binary member, then
	 * the fallbacks below. Returns null only when the declaring type cannot be resolved to an
	 * existing element.
	 */
	private static Location locationOf(IMethodBinding method) throws Exception {
		IJavaElement element = method.getJavaElement();
		Location loc = element == null ? null : JDTUtils.toLocation(element);
		if (loc != null) return loc;
		if (element instanceof IMember m && m.getClassFile() != null) return JDTUtils.toLocation(m.getClassFile());

		// Fall back to a method of the declaring type with the same name and arity, then to the field an accessor
		// name implies, then to the declaring type itself.
		ITypeBinding owner = method.getDeclaringClass();
		if (owner == null || !(owner.getJavaElement() instanceof IType type) || !type.exists()) return null;

		for (IMethod candidate : type.getMethods()) {
			// Overloads are told apart only by name and parameter count. Among same-arity
			// overloads, the first with a location is taken.
			if (candidate.getElementName().equals(method.getName()) &&
					candidate.getNumberOfParameters() == method.getParameterTypes().length) {
				Location candidateLoc = JDTUtils.toLocation(candidate);
				if (candidateLoc != null) return candidateLoc;
			}
		}

		String fieldName = propertyName(method.getName());
		if (fieldName != null) {
			IField field = type.getField(fieldName);
			if (field.exists()) {
				Location fieldLoc = JDTUtils.toLocation(field);
				if (fieldLoc != null) return fieldLoc;
			}
		}
		return JDTUtils.toLocation(type);
	}

	/** The field a JavaBeans accessor name implies, or null. */
	private static String propertyName(String methodName) {
		String rest;
		// For example, `isEmpty` gives `empty`. A bare `get`, `set` or `is` leaves nothing and
		// yields null.
		if (methodName.startsWith("get") || methodName.startsWith("set")) rest = methodName.substring(3);
		else if (methodName.startsWith("is")) rest = methodName.substring(2);
		else return null;
		if (rest.isEmpty()) return null;
		// JavaBeans rule: decapitalise unless the first two letters are both upper case (`getURL` keeps its capitals).
		if (rest.length() > 1 && Character.isUpperCase(rest.charAt(0)) && Character.isUpperCase(rest.charAt(1))) return rest;
		// For example, `getName` gives `name`, and a single capital such as `setX` gives `x`.
		return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
	}

	private static MethodReference enclosingReference(CompilationUnit ast, int offset) {
		// The covering node at the cursor may be a name nested inside the reference, so the loop
		// walks up through its parents until a method reference appears. An empty selection lets a
		// cursor just past the name still be covered by it.
		ASTNode probe = new NodeFinder(ast, offset, 0).getCoveringNode();
		while (probe != null) {
			if (probe instanceof MethodReference ref) return ref;
			probe = probe.getParent();
		}
		return null;
	}

	private static SimpleName methodName(MethodReference ref) {
		return switch (ref) {
			case TypeMethodReference m -> m.getName();
			case ExpressionMethodReference m -> m.getName();
			case SuperMethodReference m -> m.getName();
			// A constructor reference (`Foo::new`) has no method name, so it falls through to null
			// here.
			default -> null;
		};
	}
}
