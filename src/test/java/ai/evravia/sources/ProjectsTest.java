/*
 * Tests host commands that change the "projects" sample's project configuration: generated source
 * folders written into .classpath files, a classpath edited on disk and reread, and library
 * archives refreshed. Expectations read each .classpath back from the sample copy after the calls.
 * The two tests change different things, generated-folder entries in one and a library entry in
 * the other.
 */
package ai.evravia.sources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.evravia.HostProcess;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Generated sources, project configuration updates and archive refreshes, which change the sample's projects. */
class ProjectsTest {
  static final HostProcess host = HostProcess.shared("projects");

  static String classpath(String project) throws Exception {
    return Files.readString(host.folder.resolve(project + "/.classpath"));
  }

  static int generated(Object... specs) {
    // Each spec is a map with a path and an optional test flag; the answer is an integer.
    return host.call("evravia.java.sources.generated", specs).getAsInt();
  }

  @Test
  void generatedFoldersOfMavenProjectsFollowTheFoldersPassedIn() throws Exception {
    var plain = classpath("plain");
    var folders = List.of(host.folder.resolve("mvn/target/generated-sources/annotations"), host.folder.resolve("mvn/target/generated-test-sources/test-annotations"), host.folder.resolve("plain/target/generated-sources/annotations"));
    for (var folder : folders) Files.createDirectories(folder);
    var main = Map.of("path", folders.get(0).toString(), "test", false);
    var test = Map.of("path", folders.get(1).toString(), "test", true);
    // Passing four specs, two folders of mvn, one of plain and one that does not exist, answers 1,
    // and plain's .classpath stays as it was.
    assertEquals(1, generated(main, test, Map.of("path", folders.get(2).toString()), Map.of("path", "/nowhere/gen")));
    // The main folder's entry carries a evravia.generatedSource attribute set to true.
    assertTrue(classpath("mvn").matches("(?s).*path=\"target/generated-sources/annotations\">\\s*<attributes>\\s*<attribute name=\"evravia.generatedSource\" value=\"true\"/>.*"), classpath("mvn"));
    // The test folder's entry also gets the target/test-classes output and a test attribute.
    assertTrue(classpath("mvn").matches("(?s).*output=\"target/test-classes\" path=\"target/generated-test-sources/test-annotations\">\\s*<attributes>\\s*<attribute name=\"test\" value=\"true\"/>\\s*<attribute name=\"evravia.generatedSource\".*"), classpath("mvn"));
    assertEquals(0, generated(main, test));
    // Repeating the same specs answers 0; passing none answers 1 and removes every generated entry
    // while keeping src/main/java.
    assertEquals(1, generated());
    assertFalse(classpath("mvn").contains("generated-"), classpath("mvn"));
    assertTrue(classpath("mvn").contains("path=\"src/main/java\""), classpath("mvn"));
    assertEquals(plain, classpath("plain"));
  }

  @Test
  void anUpdatedClasspathIsReadAndItsArchivesCanBeClosed() throws Exception {
    var reference = host.at("mvn/src/main/java/m/Use.java", "equalTo", 1);
    // Before the jar is added the reference resolves to nothing.
    assertEquals("[]", host.callAt("evravia.java.navigation.methodReferenceDefinition", reference).toString());
    var jar = System.getProperty("hamcrest");
    // Adds a lib entry for the hamcrest jar, whose path Maven passes as a system property, just
    // before the output entry.
    Files.writeString(host.folder.resolve("mvn/.classpath"),
        classpath("mvn").replace("<classpathentry kind=\"output\"", "<classpathentry kind=\"lib\" path=\"" + jar + "\"/><classpathentry kind=\"output\""));
    // After the update command, which answers JSON null, the same reference resolves into
    // IsEqual.class inside the jar.
    assertTrue(host.call("evravia.java.updateProjectConfigurations", host.uri("mvn/src/main/java/m/Use.java"), 5).isJsonNull());
    var definition = host.callAt("evravia.java.navigation.methodReferenceDefinition", reference).getAsJsonArray();
    assertTrue(definition.get(0).getAsJsonObject().get("uri").getAsString().startsWith("jdt://contents/org/hamcrest/core/IsEqual.class"), definition::toString);
    // The first refresh of the jar answers 1, a repeat answers 0, and a call with no jar also
    // answers 0.
    assertEquals(1, host.call("evravia.java.refreshArchives", jar).getAsInt());
    assertEquals(0, host.call("evravia.java.refreshArchives", jar).getAsInt());
    assertEquals(0, host.call("evravia.java.refreshArchives").getAsInt());
  }
}
