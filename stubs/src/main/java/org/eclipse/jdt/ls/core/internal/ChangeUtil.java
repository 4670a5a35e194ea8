/* Part of the stand-in for jdt.ls: LTK changes turned into an LSP workspace edit. */
package org.eclipse.jdt.ls.core.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;

public final class ChangeUtil {
	private ChangeUtil() {
	}

	/**
	 * One text edit per changed file, replacing the span between the text the file has and the
	 * text the change gives it.
	 */
	public static WorkspaceEdit convertToWorkspaceEdit(Change change) throws CoreException {
		WorkspaceEdit edit = new WorkspaceEdit(new LinkedHashMap<>());
		collect(change, edit);
		return edit;
	}

	private static void collect(Change change, WorkspaceEdit edit) throws CoreException {
		if (change instanceof CompositeChange composite) {
			for (Change child : composite.getChildren()) {
				collect(child, edit);
			}
		} else if (change instanceof TextFileChange textChange) {
			String before = textChange.getCurrentContent(new NullProgressMonitor());
			String after = textChange.getPreviewContent(new NullProgressMonitor());
			int start = 0;
			while (start < before.length() && start < after.length() && before.charAt(start) == after.charAt(start)) {
				start++;
			}
			int end = 0;
			while (end < before.length() - start && end < after.length() - start
					&& before.charAt(before.length() - 1 - end) == after.charAt(after.length() - 1 - end)) {
				end++;
			}
			if (start == before.length() - end && start == after.length() - end) {
				return;
			}
			Document document = new Document(before);
			String uri = JDTUtils.fileUri(textChange.getFile().getLocationURI());
			edit.getChanges().computeIfAbsent(uri, key -> new ArrayList<>())
					.add(new TextEdit(new Range(JDTUtils.position(document, start), JDTUtils.position(document, before.length() - end)), after.substring(start, after.length() - end)));
		} else if (change != null) {
			// Only composite and text file changes are converted; jdt.ls also turns changes such
			// as file renames or creations into workspace edits, where this stub throws.
			throw new IllegalArgumentException("No workspace edit for " + change.getClass().getName());
		}
	}
}
