/* Part of the stand-in for jdt.ls: the type every delegate command handler implements. */
package org.eclipse.jdt.ls.core.internal;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IDelegateCommandHandler {

	/** Answers the workspace command commandId; the result is serialized to the client. */
	Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception;
}
