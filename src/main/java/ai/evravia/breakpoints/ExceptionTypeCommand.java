/*
 * Finds the exception class named at a line and character in a Java document and returns its
 * binary and simple names. Once pending document changes settle, the position becomes an offset in
 * the shared AST. The covering node is then walked upward to the nearest reference, thrown
 * expression or type declaration name. The result is kept only if it is a top-level or member
 * class whose superclass chain reaches java.lang.Throwable, and null means nothing usable was
 * found.
 */
package ai.evravia.breakpoints;

import ai.evravia.Documents;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.MemberRef;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.MethodRef;
import org.eclipse.jdt.core.dom.MethodReference;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.manipulation.CoreASTProvider;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JDTUtils;
import org.eclipse.jdt.ls.core.internal.handlers.JsonRpcHelpers;

/** Resolves the exception class referenced at a document position. */
public final class ExceptionTypeCommand implements IDelegateCommandHandler {
  @Override
  public Object executeCommand(String command, List<Object> arguments, IProgressMonitor monitor)
      throws Exception {
    Documents.awaitChanges(monitor);
    // Arguments are the document URI, a line and a character; a missing or mistyped argument
    // throws instead of returning null.
    var uri = (String) arguments.get(0);
    var line = ((Number) arguments.get(1)).intValue();
    var character = ((Number) arguments.get(2)).intValue();
    var unit = JDTUtils.resolveTypeRoot(uri);
    if (unit == null || !unit.exists()) return null;
    var ast = CoreASTProvider.getInstance().getAST(unit, CoreASTProvider.WAIT_YES, monitor);
    if (ast == null) return null;
    var offset = JsonRpcHelpers.toOffset(unit, line, character);
    if (offset < 0) return null;
    var binding = classAt(ast, offset);
    // Retrying one character back catches a cursor just after a name: for a name covering offsets
    // 10 to 19, offset 20 finds nothing, but offset 19 does.
    if (binding == null && offset > 0) binding = classAt(ast, offset - 1);
    return binding == null ? null : describe(binding);
  }

  static ITypeBinding classAt(CompilationUnit ast, int offset) {
    // An offset at or past the end of the unit has no node, so the method returns null before
    // NodeFinder runs.
    if (offset >= ast.getStartPosition() + ast.getLength()) return null;
    var node = new NodeFinder(ast, offset, 1).getCoveringNode();
    var candidate = classReference(node);
    return isException(candidate) ? candidate : null;
  }

  /**
   * The first matching ancestor decides. A name inside a throw statement, such as the variable in
   * throw e, resolves to that variable and yields null. The throw branch is reached only from
   * nodes that are not references, such as the keyword or an unqualified new expression.
   */
  private static ITypeBinding classReference(ASTNode node) {
    for (var current = node; current != null; current = current.getParent()) {
      if (current instanceof AbstractTypeDeclaration declaration) {
        // Inside a type declaration only its own name counts; any other position in its body ends
        // the search with null.
        return node == declaration.getName() ? declaration.resolveBinding() : null;
      }
      if (current instanceof AnonymousClassDeclaration) return null;
      if (current instanceof ThrowStatement statement) {
        return statement.getExpression().resolveTypeBinding();
      }
      if (isReference(current)) return referencedClass(current);
    }
    return null;
  }

  /**
   * Declared names, statement labels and annotation member names are excluded; invocations and
   * instance creations count only when qualified, so an unqualified new expression lets the walk
   * continue upward.
   */
  private static boolean isReference(ASTNode node) {
    if (node instanceof SimpleName name) {
      if (name.isDeclaration()) return false;
      var parent = name.getLocationInParent();
      return parent != LabeledStatement.LABEL_PROPERTY
          && parent != BreakStatement.LABEL_PROPERTY
          && parent != ContinueStatement.LABEL_PROPERTY
          && parent != MemberValuePair.NAME_PROPERTY;
    }
    return node instanceof QualifiedName
        || node instanceof FieldAccess
        || node instanceof SuperFieldAccess
        || node instanceof SuperMethodInvocation
        || node instanceof MethodReference
        || node instanceof MemberRef
        || node instanceof MethodRef
        || (node instanceof MethodInvocation invocation && invocation.getExpression() != null)
        || (node instanceof ClassInstanceCreation creation && creation.getExpression() != null);
  }

  /**
   * A method binding is used only when it is a constructor, giving the created class; ordinary
   * methods and variables yield null.
   */
  private static ITypeBinding referencedClass(ASTNode node) {
    var binding =
        switch (node) {
          case Name name -> name.resolveBinding();
          case ClassInstanceCreation creation -> creation.resolveConstructorBinding();
          case MethodReference reference -> reference.resolveMethodBinding();
          case MethodInvocation invocation -> invocation.resolveMethodBinding();
          case SuperMethodInvocation invocation -> invocation.resolveMethodBinding();
          default -> null;
        };
    if (binding instanceof ITypeBinding type) return type;
    if (binding instanceof IMethodBinding method && method.isConstructor()) {
      return method.getDeclaringClass();
    }
    return null;
  }

  private static boolean isException(ITypeBinding binding) {
    if (binding == null
        || binding.isRecovered()
        || !binding.isClass()
        || binding.isLocal()
        || binding.isAnonymous()) {
      return false;
    }
    // Climbs superclasses from the erased type until Throwable or the end of the chain, where
    // getSuperclass returns null.
    var type = binding.getErasure();
    while (type != null) {
      if ("java.lang.Throwable".equals(type.getQualifiedName())) return true;
      type = type.getSuperclass();
    }
    return false;
  }

  private static Map<String, String> describe(ITypeBinding binding) {
    var type = binding.getErasure();
    // Nested classes get a dollar sign, so p.Outer.Inner becomes p.Outer$Inner with display name
    // Inner; with no binary name the whole result is null.
    var binary = type.getBinaryName();
    if (binary == null) return null;
    var result = new LinkedHashMap<String, String>();
    result.put("qualifiedName", binary);
    result.put("displayName", type.getName());
    return result;
  }
}
