/*
 * Serves two delegate commands for the pull-up and push-down hierarchy refactorings. A request
 * first narrows the caret's member to a selection the JDT processors accept. The listing command
 * builds a processor, runs its initial conditions and returns the target types and a member table
 * as ordered maps. The refactor command rebuilds a processor on that same selection, applies the
 * dialog's member choices, checks the conditions and converts the resulting change into a
 * workspace edit. Failures before the conditions run come back as a one-key "refused" map, while
 * condition problems come back as a severity-tagged list alongside the edit.
 */
package ai.evravia.hierarchy;

import ai.evravia.Documents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IInitializer;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.manipulation.JavaElementLabelsCore;
import org.eclipse.jdt.internal.corext.refactoring.RefactoringAvailabilityTesterCore;
import org.eclipse.jdt.internal.corext.refactoring.structure.PullUpRefactoringProcessor;
import org.eclipse.jdt.internal.corext.refactoring.structure.PushDownRefactoringProcessor;
import org.eclipse.jdt.internal.corext.util.JdtFlags;
import org.eclipse.jdt.ls.core.internal.ChangeUtil;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JDTUtils;
import org.eclipse.jdt.ls.core.internal.handlers.JsonRpcHelpers;
import org.eclipse.jdt.ls.core.internal.preferences.PreferenceManager;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.RefactoringStatusEntry;
import org.eclipse.ltk.core.refactoring.participants.ProcessorBasedRefactoring;
import org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor;

/**
 * Delegate commands behind the Pull Up… / Push Down… hierarchy-refactoring dialogs.
 * These run the JDT refactoring processors server-side.
 *
 * <ul>
 * <li>{@value #MEMBERS} — resolves the caret's class/member, runs the initial
 *   conditions and returns the target classes and member table.</li>
 * <li>{@value #REFACTOR} — runs the refactoring with the chosen members and
 *   returns the conflict report plus a workspace edit.</li>
 * </ul>
 */
public final class HierarchyCommand implements IDelegateCommandHandler {

	/**
	 * Matched against commandId only after the caret's selection is resolved, so an unknown id is
	 * reported only when the caret has something to act on.
	 */
	static final String MEMBERS = "evravia.java.hierarchy.members";
	static final String REFACTOR = "evravia.java.hierarchy.refactor";

	/** Label flags: parameter types, return type and field type. */
	private static final long LABEL = JavaElementLabelsCore.M_PARAMETER_TYPES | JavaElementLabelsCore.M_APP_RETURNTYPE | JavaElementLabelsCore.F_APP_TYPE_SIGNATURE;

	/** One member chosen in the dialog, with its abstract decision. */
	private record Choice(IMember member, boolean makeAbstract) {
	}

	/**
	 * Arguments are positional: URI, line, column and the kind "pullUp" or "pushDown". The
	 * refactor command adds a destination handle id at index 4 and a list of maps with "id" and
	 * "abstract" keys at index 5.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object executeCommand(String commandId, List<Object> args, IProgressMonitor monitor) throws Exception {
		Documents.awaitChanges(monitor);
		String uri = (String) args.get(0);
		int line = ((Number) args.get(1)).intValue();
		int column = ((Number) args.get(2)).intValue();
		// An unknown kind throws here, before the compilation unit is looked up.
		boolean pullUp = switch ((String) args.get(3)) {
			case "pullUp" -> true;
			case "pushDown" -> false;
			default -> throw new IllegalArgumentException("unknown hierarchy refactoring " + args.get(3));
		};
		ICompilationUnit unit = JDTUtils.resolveCompilationUnit(uri);
		if (unit == null || !unit.exists()) {
			return refused("The file is not part of a Java project");
		}
		IMember member = memberAt(unit, JsonRpcHelpers.toOffset(unit, line, column));
		// A caret outside every member skips the search, and both cases share the refusal below.
		IMember[] selection = member == null ? null : selection(member, pullUp);
		if (selection == null) {
			return refused(pullUp ? "Caret should be inside a class that has members to pull up" : "Caret should be inside a class that has members to push down");
		}
		if (MEMBERS.equals(commandId)) {
			return pullUp ? pullUpMembers(unit, selection, monitor) : pushDownMembers(selection, monitor);
		}
		if (REFACTOR.equals(commandId)) {
			String destinationId = (String) args.get(4);
			List<Choice> choices = new ArrayList<>();
			// Each entry names a member by its Java model handle id; "abstract" counts only when
			// it is Boolean true, so a missing key or a string "true" means false.
			for (Map<String, Object> raw : (List<Map<String, Object>>) args.get(5)) {
				// A handle that resolves to something other than a member, or to a member that no
				// longer exists, aborts the whole request rather than dropping that entry.
				IMember chosen = JavaCore.create((String) raw.get("id")) instanceof IMember m ? m : null;
				if (chosen == null || !chosen.exists()) {
					return refused("The class changed; open the dialog again");
				}
				choices.add(new Choice(chosen, Boolean.TRUE.equals(raw.get("abstract"))));
			}
			if (choices.isEmpty()) {
				return refused("No members selected");
			}
			// The refactoring is rebuilt on the caret's selection, as the members were listed, so the
			// processor takes the same declaring type (it takes a nested type as a member of its
			// outer type). Only the dialog's choices decide what moves.
			return pullUp ? pullUp(unit, selection, destinationId, choices, monitor) : pushDown(selection, choices, monitor);
		}
		// Only reached for an id that is neither command, and only once the caret's selection was
		// found.
		throw new IllegalArgumentException("unknown command " + commandId);
	}

	/** The member at the caret, or null when the caret is outside any member body. */
	private static IMember memberAt(ICompilationUnit unit, int offset) throws JavaModelException {
		// The element at the offset can be the compilation unit itself or a non-member such as an
		// import, so the loop climbs to the nearest enclosing member and yields null if there is
		// none.
		IJavaElement element = unit.getElementAt(offset);
		while (element != null && !(element instanceof IMember)) {
			element = element.getParent();
		}
		// An initializer is replaced by its declaring type, so a caret inside a static or instance
		// block acts on the class.
		if (element instanceof IInitializer initializer) {
			return initializer.getDeclaringType();
		}
		return (IMember) element;
	}

	/**
	 * What to act on: the innermost member that can itself be pulled up/pushed down,
	 * or else the nearest enclosing type that has such members. Null for binary or
	 * read-only code, or when nothing qualifies.
	 */
	private static IMember[] selection(IMember member, boolean pullUp) throws JavaModelException {
		// Walks outward through declaring types. Example: with the caret in method foo of nested
		// type Inner, foo is tried first; if foo cannot move, Inner is returned when Inner itself
		// can move or when it has movable members, and otherwise the walk goes on to the outer
		// type.
		for (IMember candidate = member; candidate != null; candidate = candidate.getDeclaringType()) {
			// The first binary or read-only element ends the search with null, even if an outer
			// type would qualify.
			if (candidate.isBinary() || candidate.isReadOnly()) {
				return null;
			}
			if (pullUp ? RefactoringAvailabilityTesterCore.isPullUpAvailable(candidate) : RefactoringAvailabilityTesterCore.isPushDownAvailable(candidate)) {
				return new IMember[] { candidate };
			}
			if (candidate instanceof IType type && ((pullUp ? RefactoringAvailabilityTesterCore.getPullUpMembers(type) : RefactoringAvailabilityTesterCore.getPushDownMembers(type)).length > 0)) {
				return new IMember[] { type };
			}
		}
		return null;
	}

	private static Object pullUpMembers(ICompilationUnit unit, IMember[] selection, IProgressMonitor monitor) throws Exception {
		// The project's code generation settings are passed in, as in the refactor step, so
		// listing and applying use the same settings.
		PullUpRefactoringProcessor processor = new PullUpRefactoringProcessor(selection, PreferenceManager.getCodeGenerationSettings(unit));
		RefactoringStatus initial = new ProcessorBasedRefactoring(processor).checkInitialConditions(monitor);
		if (initial.hasFatalError()) {
			return refused(initial.getMessageMatchingSeverity(RefactoringStatus.FATAL));
		}
		// The status collected here is discarded; only the candidate types are used.
		IType[] candidates = processor.getCandidateTypes(new RefactoringStatus(), monitor);
		cancelled(monitor);
		if (candidates.length == 0) {
			return refused("'" + processor.getDeclaringType().getElementName() + "' has no superclass or interface in the project sources to pull members up to");
		}
		List<Map<String, Object>> targets = new ArrayList<>();
		for (IType candidate : candidates) {
			Map<String, Object> target = new LinkedHashMap<>();
			target.put("id", candidate.getHandleIdentifier());
			target.put("name", candidate.getElementName());
			target.put("qualifiedName", candidate.getFullyQualifiedName('.'));
			target.put("interface", candidate.isInterface());
			targets.add(target);
		}
		// Set.of rejects duplicate elements, so this relies on the processor reporting each member
		// to move once; these members are preselected in the table.
		Set<IMember> marked = Set.of(processor.getMembersToMove());
		List<Map<String, Object>> members = new ArrayList<>();
		for (IMember m : processor.getPullableMembersOfDeclaringType()) {
			// Only instance methods may be made abstract; static methods, fields and nested types
			// never offer the option.
			boolean abstractable = m instanceof IMethod method && !JdtFlags.isStatic(method);
			members.add(member(m, marked.contains(m), abstractable));
		}
		return info(processor.getDeclaringType(), targets, members);
	}

	private static Object pushDownMembers(IMember[] selection, IProgressMonitor monitor) throws Exception {
		PushDownRefactoringProcessor processor = new PushDownRefactoringProcessor(selection);
		RefactoringStatus initial = new ProcessorBasedRefactoring(processor).checkInitialConditions(monitor);
		if (initial.hasFatalError()) {
			return refused(initial.getMessageMatchingSeverity(RefactoringStatus.FATAL));
		}
		IType declaringType = processor.getDeclaringType();
		// The targets are the declaring type's non-binary subtypes.
		List<Map<String, Object>> targets = new ArrayList<>();
		// The hierarchy is computed within the declaring type's project, and binary subtypes are
		// left out. The push-down refactor step takes no destination, so this list only informs
		// the dialog.
		for (IType sub : declaringType.newTypeHierarchy(declaringType.getJavaProject(), monitor).getSubtypes(declaringType)) {
			if (!sub.isBinary()) {
				Map<String, Object> target = new LinkedHashMap<>();
				target.put("id", sub.getHandleIdentifier());
				target.put("name", sub.getElementName());
				target.put("qualifiedName", sub.getFullyQualifiedName('.'));
				target.put("interface", sub.isInterface());
				targets.add(target);
			}
		}
		cancelled(monitor);
		List<Map<String, Object>> members = new ArrayList<>();
		for (PushDownRefactoringProcessor.MemberActionInfo info : processor.getMemberActionInfos()) {
			boolean abstractable = false;
			// A member is abstractable when any of its available actions is the push-abstract
			// action.
			for (int action : info.getAvailableActions()) {
				abstractable |= action == PushDownRefactoringProcessor.MemberActionInfo.PUSH_ABSTRACT_ACTION;
			}
			// The "selected" flag mirrors the processor's own default action for the member.
			members.add(member(info.getMember(), info.isToBePushedDown(), abstractable));
		}
		return info(declaringType, targets, members);
	}

	private static Object pullUp(ICompilationUnit unit, IMember[] selection, String destinationId, List<Choice> choices, IProgressMonitor monitor) throws Exception {
		IJavaElement destination = JavaCore.create(destinationId);
		// A stale or non-type handle is refused before any processor is built.
		if (!(destination instanceof IType target) || !target.exists()) {
			return refused("The destination class no longer exists");
		}
		PullUpRefactoringProcessor processor = new PullUpRefactoringProcessor(selection, PreferenceManager.getCodeGenerationSettings(unit));
		// The processor derives its declaring type from its members on first use; fix it now, as
		// the members to move may be none when every chosen method is made abstract.
		processor.getDeclaringType();
		List<IMember> toMove = new ArrayList<>();
		List<IMethod> toMakeAbstract = new ArrayList<>();
		List<IMethod> toDelete = new ArrayList<>();
		for (Choice choice : choices) {
			// A method goes to the abstract list when the user asked for it or when the target is
			// an interface. For example, a method chosen without "abstract" but pulled into an
			// interface is still declared abstract there, while fields and types are always moved.
			if (choice.member instanceof IMethod method && (choice.makeAbstract || target.isInterface())) {
				toMakeAbstract.add(method);
			} else {
				toMove.add(choice.member);
				// Moved methods are also deleted from the declaring type.
				if (choice.member instanceof IMethod method) {
					toDelete.add(method);
				}
			}
		}
		processor.setMembersToMove(toMove.toArray(IMember[]::new));
		processor.setAbstractMethods(toMakeAbstract.toArray(IMethod[]::new));
		processor.setDeletedMethods(toDelete.toArray(IMethod[]::new));
		processor.setDestinationType(target);
		processor.setCreateMethodStubs(true);
		// Unlike push-down, all conditions are checked in one pass, after the processor is fully
		// configured.
		return run(processor, monitor);
	}

	private static Object pushDown(IMember[] selection, List<Choice> choices, IProgressMonitor monitor) throws Exception {
		PushDownRefactoringProcessor processor = new PushDownRefactoringProcessor(selection);
		ProcessorBasedRefactoring refactoring = new ProcessorBasedRefactoring(processor);
		// The initial check runs before the member action infos are read and changed, and a fatal
		// result returns its problems with no edit.
		RefactoringStatus initial = refactoring.checkInitialConditions(monitor);
		if (initial.hasFatalError()) {
			return result(initial, null);
		}
		// Keyed by member, so if the same member is chosen twice, the later choice wins.
		Map<IMember, Choice> chosen = new LinkedHashMap<>();
		for (Choice choice : choices) {
			chosen.put(choice.member, choice);
		}
		for (PushDownRefactoringProcessor.MemberActionInfo info : processor.getMemberActionInfos()) {
			Choice choice = chosen.get(info.getMember());
			// Members the user left out get no action, overriding the processor's defaults.
			if (choice == null) {
				info.setAction(PushDownRefactoringProcessor.MemberActionInfo.NO_ACTION);
			} else {
				// The abstract flag applies only to methods; a field or type marked abstract is
				// simply pushed down.
				info.setAction(choice.makeAbstract && info.getMember() instanceof IMethod ? PushDownRefactoringProcessor.MemberActionInfo.PUSH_ABSTRACT_ACTION : PushDownRefactoringProcessor.MemberActionInfo.PUSH_DOWN_ACTION);
			}
		}
		// The final check sees the actions set above, and merging keeps any initial warnings in
		// the report.
		initial.merge(refactoring.checkFinalConditions(monitor));
		return finish(refactoring, initial, monitor);
	}

	/** Full condition check + change creation for a fully configured processor. */
	private static Object run(RefactoringProcessor processor, IProgressMonitor monitor) throws Exception {
		ProcessorBasedRefactoring refactoring = new ProcessorBasedRefactoring(processor);
		return finish(refactoring, refactoring.checkAllConditions(monitor), monitor);
	}

	private static Object finish(ProcessorBasedRefactoring refactoring, RefactoringStatus status, IProgressMonitor monitor) throws Exception {
		// Cancellation is checked before and after change creation, so a cancelled request never
		// returns an edit.
		cancelled(monitor);
		// Only a fatal status suppresses the edit; errors and warnings are returned together with
		// it.
		if (status.hasFatalError()) {
			return result(status, null);
		}
		Change change = refactoring.createChange(monitor);
		cancelled(monitor);
		return result(status, ChangeUtil.convertToWorkspaceEdit(change));
	}

	private static Map<String, Object> member(IMember member, boolean selected, boolean abstractable) {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", member.getHandleIdentifier());
		json.put("label", JavaElementLabelsCore.getElementLabel(member, LABEL));
		// Anything that is neither a method nor a field is labelled "type".
		json.put("kind", member instanceof IMethod ? "method" : member instanceof IField ? "field" : "type");
		json.put("selected", selected);
		json.put("abstractable", abstractable);
		return json;
	}

	/**
	 * The class name comes from the processor's declaring type, which can be an enclosing type
	 * rather than the member at the caret.
	 */
	private static Map<String, Object> info(IType type, List<Map<String, Object>> targets, List<Map<String, Object>> members) {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("className", type.getElementName());
		json.put("targets", targets);
		json.put("members", members);
		return json;
	}

	private static Map<String, Object> result(RefactoringStatus status, Object edit) {
		List<Map<String, Object>> problems = new ArrayList<>();
		for (RefactoringStatusEntry entry : status.getEntries()) {
			// Statuses other than fatal, error and warning, such as info, are all reported as
			// "info".
			String severity = switch (entry.getSeverity()) {
				case RefactoringStatus.FATAL -> "fatal";
				case RefactoringStatus.ERROR -> "error";
				case RefactoringStatus.WARNING -> "warning";
				default -> "info";
			};
			problems.add(Map.of("severity", severity, "message", entry.getMessage()));
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("problems", problems);
		// The edit is null whenever a fatal status stopped the refactoring.
		json.put("edit", edit);
		return json;
	}

	private static Map<String, Object> refused(String message) {
		// The client can tell a refusal from a normal result by this single "refused" key.
		return Map.of("refused", message);
	}

	private static void cancelled(IProgressMonitor monitor) {
		// Throwing OperationCanceledException lets a cancelled monitor end the request at any of
		// the checkpoints above.
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}
}
