/* Part of the stand-in for jdt.ls: LSP positions turned into offsets. */
package org.eclipse.jdt.ls.core.internal.handlers;

import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.IOpenable;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;

public final class JsonRpcHelpers {
	private JsonRpcHelpers() {
	}

	/** The offset of a zero-based line and character, or -1 where the text has no such place. */
	public static int toOffset(IBuffer buffer, int line, int column) {
		String contents = buffer == null ? null : buffer.getContents();
		if (contents == null || column < 0) {
			return -1;
		}
		Document text = new Document(contents);
		try {
			return column <= text.getLineInformation(line).getLength() ? text.getLineOffset(line) + column : -1;
		} catch (BadLocationException e) {
			return -1;
		}
	}

	public static int toOffset(IOpenable openable, int line, int column) {
		try {
			return toOffset(openable.getBuffer(), line, column);
		} catch (JavaModelException e) {
			return -1;
		}
	}
}
