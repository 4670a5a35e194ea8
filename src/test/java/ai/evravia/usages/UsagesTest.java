/*
 * Checks the usages command on the shared "workspace" sample: each usage is labelled with a kind
 * and an access, accessors can join a field's usages, and library class files report the text of
 * their source line. It also checks which files and roots a search covers under the all and main
 * scopes. Tests that change a setting restore it in a finally block, because the host is shared
 * with other test classes.
 */
package ai.evravia.usages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.evravia.HostProcess;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UsagesTest {
  static final HostProcess host = HostProcess.shared("workspace");

  /** Each usage as "line kind access", in the answer's order. */
  static List<String> rows(JsonElement answer) {
    var rows = new ArrayList<String>();
    for (var usage : answer.getAsJsonArray()) {
      // Lines are 0-based and the host's order is kept, since the assertions check it.
      var item = usage.getAsJsonObject();
      rows.add(item.getAsJsonObject("location").getAsJsonObject("range").getAsJsonObject("start").get("line").getAsInt()
          + " " + item.get("kind").getAsString() + " " + item.get("access").getAsString());
    }
    return rows;
  }

  @Test
  void fieldUsagesAreLabelledByKindAndAccess() throws Exception {
    // The shift of 4 puts the cursor on x; field usages come first by line, then getter and setter
    // usages.
    var answer = host.callAt("evravia.java.usages", host.at("core/src/p/Point.java", "int x", 4), true);
    assertEquals(
        List.of("3 field unknown", "6 field read", "10 field write", "14 field read", "15 field readWrite",
            "16 field readWrite", "17 getter read", "4 getter read", "17 setter write"),
        rows(answer));
  }

  @Test
  void lombokAccessorsNamedByTheAnnotationJoinTheFieldsUsages() throws Exception {
    assertEquals(List.of("9 field read", "13 field write", "17 getter read", "17 setter write"),
        rows(host.callAt("evravia.java.usages", host.at("core/src/p/Prefixed.java", "mCount;", 0), false)));
    // name(int) is neither accessor: it takes no String.
    assertEquals(List.of("7 field read", "11 field write", "16 field read", "20 getter read", "20 setter write"),
        rows(host.callAt("evravia.java.usages", host.at("core/src/p/Fluent.java", "name;", 0), false)));
    // With accessors left out, only the field's own read and write remain.
    host.settings("java.references.includeAccessors", false);
    try {
      assertEquals(List.of("9 field read", "13 field write"),
          rows(host.callAt("evravia.java.usages", host.at("core/src/p/Prefixed.java", "mCount;", 0), false)));
    } finally {
      // Restored even on failure, so later tests on the shared host see accessors included again.
      host.settings("java.references.includeAccessors", true);
    }
  }

  @Test
  void usagesInsideLibraryClassFilesCarryTheirSourceLine() throws Exception {
    var position = host.at("core/src/p/Matching.java", "equalTo", 0);
    for (var answer : List.of(host.callAt("evravia.java.usages", position, false),
        host.callAt("evravia.java.usages", position, false, "sources"))) {
      var texts = new ArrayList<String>();
      for (var usage : answer.getAsJsonArray()) {
        var item = usage.getAsJsonObject();
        if (item.getAsJsonObject("location").get("uri").getAsString().startsWith("jdt:")) texts.add(item.get("text").getAsString().trim());
      }
      assertEquals(8, answer.getAsJsonArray().size());
      assertTrue(texts.contains("return is(equalTo(value));"), texts::toString);
      assertTrue(texts.contains("return not(equalTo(value));"), texts::toString);
    }
  }

  @Test
  void aPositionOnNoElementHasNoUsages() throws Exception {
    assertEquals(List.of(), rows(host.call("evravia.java.usages", host.uri("core/src/p/Point.java"), 1, 0, true)));
  }

  @Test
  void theMainSearchScopeLeavesTestSourcesUncovered() throws Exception {
    var files = List.of(host.uri("core/src/p/Point.java"), host.uri("core/test/p/PointTest.java"), host.uri("core/.classpath"),
        "file:///nowhere/p/X.java", host.uri("client/gen/q/Gen.java"));
    // "file:" joined to an absolute path gives the single-slash form the host uses for roots.
    var roots = List.of("file:" + host.folder.resolve("client/src"), "file:" + host.folder.resolve("core/src"),
        "file:" + host.folder.resolve("core/test"));
    assertEquals(List.of(files.get(0), files.get(1), files.get(4)),
        strings(host.call("evravia.java.usages.coveredFiles", files)));
    assertEquals(roots, strings(host.call("evravia.java.usages.coveredRoots")));
    host.settings("java.search.scope", "main");
    try {
      // Under the main scope, PointTest.java and the core/test root drop out.
      assertEquals(List.of(files.get(0), files.get(4)), strings(host.call("evravia.java.usages.coveredFiles", files)));
      assertEquals(roots.subList(0, 2), strings(host.call("evravia.java.usages.coveredRoots")));
    } finally {
      // The scope is set back to all even when an assertion fails.
      host.settings("java.search.scope", "all");
    }
  }

  static List<String> strings(JsonElement answer) {
    var strings = new ArrayList<String>();
    answer.getAsJsonArray().forEach(item -> strings.add(item.getAsString()));
    return strings;
  }
}
