/* Part of the stand-in for jdt.ls: the text of a document, class files included. */
package org.eclipse.jdt.ls.core.internal.managers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.util.ClassFileBytesDisassembler;
import org.eclipse.jdt.core.util.ClassFormatException;
import org.eclipse.jdt.ls.core.internal.JDTUtils;

public final class ContentProviderManager {

	/**
	 * A file's text; for a class file its attached source, else its disassembly (the stand-in
	 * has no decompiler). Null where the URI names nothing.
	 */
	public String getContent(URI uri, IProgressMonitor monitor) {
		try {
			if ("file".equals(uri.getScheme())) {
				return Files.readString(Path.of(uri));
			}
			if (!(JDTUtils.resolveTypeRoot(uri.toString()) instanceof IClassFile classFile)) {
				return null;
			}
			String source = classFile.getSource();
			return source != null ? source
					: ToolFactory.createDefaultClassFileBytesDisassembler().disassemble(classFile.getBytes(), "\n", ClassFileBytesDisassembler.DETAILED);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (CoreException | ClassFormatException e) {
			throw new IllegalStateException(e);
		}
	}
}
