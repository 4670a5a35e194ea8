/*
 * Part of the stand-in for jdt.ls: the host start. It boots the Eclipse runtime in this process
 * with the bundles of the build, imports the Eclipse projects of a folder, then reads one JSON
 * request a line from standard input and writes one JSON line for each, until input ends.
 *
 * Usage: Host FOLDER [BUNDLE...], where each BUNDLE is a plug-in jar or folder to install too.
 */
package org.eclipse.jdt.ls.core.internal.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public final class Host {
	private Host() {
	}

	public static void main(String[] args) throws Exception {
		// Answers go to standard output alone; anything the runtime prints goes to standard error.
		PrintStream answers = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
		System.setOut(System.err);
		File self = new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<File> bundles = new ArrayList<>(List.of(self));
		File[] jars = new File(self.getParentFile(), "bundles").listFiles((dir, name) -> name.endsWith(".jar")
				&& !name.startsWith("org.eclipse.osgi-") && !name.startsWith("org.eclipse.jdt.launching.macosx-"));
		if (jars == null) {
			throw new IllegalStateException("No bundles beside " + self + ": build stubs/ first");
		}
		bundles.addAll(List.of(jars));
		for (int index = 1; index < args.length; index++) {
			bundles.add(new File(args[index]).getAbsoluteFile());
		}
		StringBuilder list = new StringBuilder();
		for (File bundle : bundles) {
			String name = bundle.getName();
			list.append(list.isEmpty() ? "" : ",").append("reference:").append(bundle.toURI())
					.append(name.startsWith("org.apache.felix.scr-") ? "@1:start" : name.startsWith("org.eclipse.core.runtime-") ? "@start" : "");
		}
		File area = Files.createTempDirectory("jdtls-host").toFile();
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", list.toString());
		properties.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
		properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		try {
			Bundle stub = null;
			for (Bundle bundle : context.getBundles()) {
				if ("org.eclipse.jdt.ls.core".equals(bundle.getSymbolicName())) {
					stub = bundle;
				}
			}
			Class<?> session = stub.loadClass("org.eclipse.jdt.ls.core.internal.host.Session");
			session.getMethod("start", String.class).invoke(null, new File(args[0]).getAbsolutePath());
			System.err.println("Host ready on " + args[0]);
			var handle = session.getMethod("handle", String.class);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (!line.isBlank()) {
					answers.println(handle.invoke(null, line));
				}
			}
		} finally {
			EclipseStarter.shutdown();
			try (var files = Files.walk(area.toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
