/*
 * Part of the stand-in for jdt.ls: resolving document URIs to Java elements and Java elements to
 * LSP locations. Class files are addressed by jdt: URIs whose query is the class file's handle
 * identifier, so they resolve back to it.
 */
package org.eclipse.jdt.ls.core.internal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.ISourceReference;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.SourceRange;
import org.eclipse.jdt.ls.core.internal.handlers.JsonRpcHelpers;
import org.eclipse.jdt.ls.core.internal.preferences.PreferenceManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public final class JDTUtils {
	private static final String JDT_SCHEME = "jdt";

	private JDTUtils() {
	}

	/** The existing compilation unit or class file at the URI, or null. */
	public static ITypeRoot resolveTypeRoot(String uriString) {
		URI uri = toURI(uriString);
		if (uri == null) {
			return null;
		}
		if (JDT_SCHEME.equals(uri.getScheme())) {
			return uri.getQuery() != null && JavaCore.create(uri.getQuery()) instanceof IClassFile classFile && classFile.exists() ? classFile : null;
		}
		if (!"file".equals(uri.getScheme())) {
			return null;
		}
		for (IFile file : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uri)) {
			if (JavaCore.create(file) instanceof ICompilationUnit unit && unit.exists()) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * As {@link #resolveTypeRoot(String)}. The stand-in has no decompiler, so a class file is never
	 * opened as a working copy of decompiled source, whatever the flag says.
	 */
	public static ITypeRoot resolveTypeRoot(String uri, boolean returnDecompiled, IProgressMonitor monitor) {
		return resolveTypeRoot(uri);
	}

	public static ICompilationUnit resolveCompilationUnit(String uri) {
		return resolveTypeRoot(uri) instanceof ICompilationUnit unit ? unit : null;
	}

	/** Discards a class-file working copy; the stand-in opens none (see resolveTypeRoot). */
	public static void discardClassFileWorkingCopy(ITypeRoot root) {
	}

	/** The element that code select finds at the position, or null. */
	public static IJavaElement findElementAtSelection(ITypeRoot root, int line, int column, PreferenceManager preferences, IProgressMonitor monitor) throws JavaModelException {
		int offset = JsonRpcHelpers.toOffset(root.getBuffer(), line, column);
		if (offset < 0) {
			return null;
		}
		IJavaElement[] elements = root.codeSelect(offset, 0);
		return elements.length > 0 ? elements[0] : null;
	}

	/**
	 * The location of the element's name, or of the start of a compilation unit or class file;
	 * null for an element without source.
	 */
	public static Location toLocation(IJavaElement element) throws JavaModelException {
		if (element instanceof ITypeRoot root) {
			return location(root, 0, 0);
		}
		ITypeRoot root = (ITypeRoot) element.getAncestor(IJavaElement.COMPILATION_UNIT);
		if (root == null) {
			root = (ITypeRoot) element.getAncestor(IJavaElement.CLASS_FILE);
		}
		if (root == null || !(element instanceof ISourceReference reference)) {
			return null;
		}
		ISourceRange range = reference.getNameRange();
		if (!SourceRange.isAvailable(range)) {
			range = reference.getSourceRange();
		}
		return SourceRange.isAvailable(range) ? location(root, range.getOffset(), range.getLength()) : null;
	}

	public static Location toLocation(ICompilationUnit unit, int offset, int length) throws JavaModelException {
		return location(unit, offset, length);
	}

	public static Location toLocation(IClassFile classFile, int offset, int length) throws JavaModelException {
		return location(classFile, offset, length);
	}

	/**
	 * Locations of the element in a class file's source. Without attached source the real server
	 * decompiles; the stand-in has no decompiler and finds nothing there.
	 */
	public static List<Location> searchDecompiledSources(IJavaElement element, IClassFile classFile, boolean ignoreMethodBody, boolean declaration, IProgressMonitor monitor) throws JavaModelException {
		List<Location> locations = new ArrayList<>();
		if (classFile.getSource() != null) {
			Location location = toLocation(element);
			if (location != null) {
				locations.add(location);
			}
		}
		return locations;
	}

	/** The URI, or null when the text is no URI. */
	public static URI toURI(String uri) {
		try {
			return new URI(uri);
		} catch (URISyntaxException | NullPointerException e) {
			return null;
		}
	}

	/** A file: URI with an empty authority for a workspace file, or a jdt: URI for a class file. */
	public static String toUri(ITypeRoot root) {
		if (root instanceof IClassFile classFile) {
			String folder = classFile.getParent().getElementName().replace('.', '/');
			try {
				return new URI(JDT_SCHEME, "contents", "/" + (folder.isEmpty() ? "" : folder + "/") + classFile.getElementName(), classFile.getHandleIdentifier(), null).toASCIIString();
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException(e);
			}
		}
		IResource resource = root.getResource();
		return resource == null || resource.getLocationURI() == null ? null : fileUri(resource.getLocationURI());
	}

	static String fileUri(URI uri) {
		return "file".equals(uri.getScheme()) && uri.getRawAuthority() == null ? "file://" + uri.getRawPath() : uri.toString();
	}

	private static Location location(ITypeRoot root, int offset, int length) throws JavaModelException {
		String uri = toUri(root);
		if (uri == null) {
			return null;
		}
		String source = root.getSource();
		Document text = new Document(source == null ? "" : source);
		return new Location(uri, new Range(position(text, offset), position(text, offset + length)));
	}

	static Position position(Document text, int offset) {
		try {
			int line = text.getLineOfOffset(offset);
			return new Position(line, offset - text.getLineOffset(line));
		} catch (BadLocationException e) {
			return new Position(0, 0);
		}
	}
}
