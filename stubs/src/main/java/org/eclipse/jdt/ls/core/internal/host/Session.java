/*
 * Part of the stand-in for jdt.ls: the host's side inside the Eclipse runtime. It imports the
 * Eclipse projects of a folder and answers one JSON request at a time through the delegate
 * command handlers registered at the extension point.
 */
package org.eclipse.jdt.ls.core.internal.host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.text.templates.ContextTypeRegistry;
import org.eclipse.text.templates.TemplateStoreCore;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.manipulation.JavaManipulation;
import org.eclipse.jdt.internal.core.manipulation.MembersOrderPreferenceCacheCommon;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Session {
	/** The server's bundle: its preference node and the namespace of its extension point. */
	private static final String SERVER = "org.eclipse.jdt.ls.core";
	private static final String EXTENSION_POINT = SERVER + ".delegateCommandHandler";
	private static final Gson GSON = new MessageJsonHandler(Map.of()).getGson();
	private static final Map<String, IDelegateCommandHandler> HANDLERS = new HashMap<>();

	private Session() {
	}

	/** Imports each Eclipse project in the folder or directly below it. */
	public static void start(String folder) throws Exception {
		// Code manipulation reads its preferences under the server's node, as in the server.
		JavaManipulation.setPreferenceNodeId(SERVER);
		IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode(SERVER);
		defaults.put("org.eclipse.jdt.ui.importorder", "java;javax;org;com");
		defaults.put("org.eclipse.jdt.ui.ondemandthreshold", "99");
		defaults.put("org.eclipse.jdt.ui.staticondemandthreshold", "99");
		defaults.put("outlinesortoption", "T,SF,SI,SM,F,I,C,M");
		defaults.put("org.eclipse.jdt.ui.visibility.order", "B,V,R,D");
		new MembersOrderPreferenceCacheCommon().install();
		// An empty code template store: generated method stubs get no template text.
		ContextTypeRegistry registry = new ContextTypeRegistry();
		JavaManipulation.setCodeTemplateContextRegistry(registry);
		JavaManipulation.setCodeTemplateStore(new TemplateStoreCore(registry, InstanceScope.INSTANCE.getNode(SERVER), "org.eclipse.jdt.ui.text.custom_code_templates"));
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		description.setAutoBuilding(false);
		workspace.setDescription(description);
		List<File> candidates = new ArrayList<>(List.of(new File(folder)));
		File[] children = new File(folder).listFiles(File::isDirectory);
		if (children != null) {
			candidates.addAll(List.of(children));
		}
		NullProgressMonitor monitor = new NullProgressMonitor();
		for (File candidate : candidates) {
			File dotProject = new File(candidate, ".project");
			if (!dotProject.isFile()) {
				continue;
			}
			IProjectDescription project = workspace.loadProjectDescription(Path.fromOSString(dotProject.getAbsolutePath()));
			IProject handle = workspace.getRoot().getProject(project.getName());
			handle.create(project, monitor);
			handle.open(monitor);
			// Resolves the classpath now, as an import does, rather than during the first command.
			JavaCore.create(handle).getAllPackageFragmentRoots();
		}
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_REFRESH, monitor);
	}

	/** The JSON answer to one JSON request. */
	public static String handle(String request) {
		try {
			JsonObject json = JsonParser.parseString(request).getAsJsonObject();
			if (json.has("settings")) {
				JavaLanguageServerPlugin.getPreferencesManager().update(toMap(json.getAsJsonObject("settings")));
				return "{}";
			}
			String command = json.get("command").getAsString();
			List<Object> arguments = new ArrayList<>();
			if (json.has("arguments")) {
				json.getAsJsonArray("arguments").forEach(argument -> arguments.add(toJava(argument)));
			}
			return GSON.toJson(handler(command).executeCommand(command, arguments, new NullProgressMonitor()));
		} catch (Throwable e) {
			JavaLanguageServerPlugin.logException("Request failed: " + request, e);
			JsonObject error = new JsonObject();
			error.addProperty("error", e.getMessage() == null ? e.toString() : e.getMessage());
			return error.toString();
		}
	}

	private static synchronized IDelegateCommandHandler handler(String command) throws Exception {
		if (!HANDLERS.containsKey(command)) {
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
				for (IConfigurationElement id : element.getChildren("command")) {
					if (command.equals(id.getAttribute("id"))) {
						HANDLERS.put(command, (IDelegateCommandHandler) element.createExecutableExtension("class"));
					}
				}
			}
		}
		IDelegateCommandHandler handler = HANDLERS.get(command);
		if (handler == null) {
			throw new IllegalArgumentException("No delegate command handler for " + command);
		}
		return handler;
	}

	private static Map<String, Object> toMap(JsonObject object) {
		Map<String, Object> map = new LinkedHashMap<>();
		object.entrySet().forEach(entry -> map.put(entry.getKey(), toJava(entry.getValue())));
		return map;
	}

	/** Plain Java values: String, Integer, Long or Double, Boolean, List, Map and null. */
	private static Object toJava(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		if (element.isJsonObject()) {
			return toMap(element.getAsJsonObject());
		}
		if (element.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			element.getAsJsonArray().forEach(item -> list.add(toJava(item)));
			return list;
		}
		var primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isString()) {
			return primitive.getAsString();
		}
		double value = primitive.getAsDouble();
		if (value == Math.rint(value) && Math.abs(value) <= Long.MAX_VALUE) {
			long integral = primitive.getAsLong();
			return integral == (int) integral ? (Object) (int) integral : (Object) integral;
		}
		return value;
	}
}
