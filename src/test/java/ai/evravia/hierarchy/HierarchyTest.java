/*
 * Exercises pull up and push down through two host commands on the shared "workspace" sample:
 * members lists targets and movable members for a position and mode, and refactor returns a
 * workspace edit for a target id and a list of chosen member ids with abstract flags. Member ids
 * come from a members answer, looked up by label. applied replays each edit over the file text in
 * memory and never writes it back, so every refactor in these tests starts from the sample's
 * original files.
 */
package ai.evravia.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.evravia.HostProcess;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HierarchyTest {
  static final String B = "core/src/h/B.java";
  static final String A = "core/src/h/A.java";
  static final HostProcess host = HostProcess.shared("workspace");

  /**
   * The position is the first occurrence of the marker plus one character, so the cursor sits
   * inside the name; the mode goes last.
   */
  static JsonObject members(String file, String marker, String mode) throws Exception {
    return host.callAt("evravia.java.hierarchy.members", host.at(file, marker, 1), mode).getAsJsonObject();
  }

  /** The member ids of a members answer by label. */
  static Map<String, String> ids(JsonObject members) {
    var ids = new HashMap<String, String>();
    // Keyed by label, so if two members share a label the later id replaces the earlier one.
    members.getAsJsonArray("members").forEach(member -> ids.put(member.getAsJsonObject().get("label").getAsString(), member.getAsJsonObject().get("id").getAsString()));
    return ids;
  }

  static List<Map<String, Object>> choose(Map<String, String> ids, boolean makeAbstract, String... labels) {
    var chosen = new ArrayList<Map<String, Object>>();
    // An unknown label makes ids.get return null, and Map.of then throws NullPointerException
    // instead of sending an incomplete choice.
    for (var label : labels) chosen.add(Map.of("id", ids.get(label), "abstract", makeAbstract));
    return chosen;
  }

  /** The sample's files as the answer's edit leaves them, by path relative to the sample. */
  static Map<String, String> applied(JsonElement answer) throws Exception {
    // Checks for an empty problems list first, so an edit that comes with problems fails here and
    // its content is not checked.
    assertEquals("[]", answer.getAsJsonObject().get("problems").toString());
    var files = new HashMap<String, String>();
    for (var change : answer.getAsJsonObject().getAsJsonObject("edit").getAsJsonObject("changes").entrySet()) {
      // The changes are keyed by file URI; relative turns each one back into a path inside the
      // sample copy.
      var path = host.folder.resolve(host.relative(change.getKey()));
      // The -1 limit keeps trailing empty strings, so "a\nb\n" splits into "a", "b", "" and joins
      // back with its final newline.
      var lines = new ArrayList<>(List.of(Files.readString(path).split("\n", -1)));
      var edits = new ArrayList<JsonElement>();
      change.getValue().getAsJsonArray().forEach(edits::add);
      // Edits are applied from last to first, so positions in earlier edits still refer to the
      // original text; this relies on the host listing a file's edits in document order without
      // overlaps.
      for (var edit : edits.reversed()) {
        var range = edit.getAsJsonObject().getAsJsonObject("range");
        int startLine = range.getAsJsonObject("start").get("line").getAsInt(), endLine = range.getAsJsonObject("end").get("line").getAsInt();
        // Keeps the start line up to the start character and the end line from the end character;
        // start 0:4 and end 1:1 over "abcdef" and "xyz" with newText "Q" give "abcdQyz".
        var text = lines.get(startLine).substring(0, range.getAsJsonObject("start").get("character").getAsInt())
            + edit.getAsJsonObject().get("newText").getAsString()
            + lines.get(endLine).substring(range.getAsJsonObject("end").get("character").getAsInt());
        lines.subList(startLine, endLine + 1).clear();
        // The replaced lines are removed and the new text is split back into lines, so an edit
        // that adds or removes newlines shifts only later lines, which have already been handled.
        lines.addAll(startLine, List.of(text.split("\n", -1)));
      }
      // Keyed by path relative to the sample, the same form as constants A and B.
      files.put(host.folder.relativize(path).toString(), String.join("\n", lines));
    }
    return files;
  }

  @Test
  void membersListTheTargetsAndTheMembersToMove() throws Exception {
    // From inside B there is exactly one target, A, and it is not an interface.
    var pullUp = members(B, "size++", "pullUp");
    assertEquals("B", pullUp.get("className").getAsString());
    var target = pullUp.getAsJsonArray("targets").get(0).getAsJsonObject();
    assertEquals(1, pullUp.getAsJsonArray("targets").size());
    assertEquals("A h.A false", target.get("name").getAsString() + " " + target.get("qualifiedName").getAsString() + " " + target.get("interface"));
    var rows = new ArrayList<String>();
    pullUp.getAsJsonArray("members").forEach(member -> rows.add(member.getAsJsonObject().get("label").getAsString() + " "
        + member.getAsJsonObject().get("kind").getAsString() + " " + member.getAsJsonObject().get("selected") + " " + member.getAsJsonObject().get("abstractable")));
    // Rows keep the host's order: the field is offered but not selected and cannot be made
    // abstract, while both methods can.
    assertEquals(List.of("size : int field false false", "grow() : void method true true", "shrink() : void method false true"), rows);

    var pushDown = members(A, "describe", "pushDown");
    assertEquals("A", pushDown.get("className").getAsString());
    var names = new ArrayList<String>();
    pushDown.getAsJsonArray("targets").forEach(sub -> names.add(sub.getAsJsonObject().get("name").getAsString()));
    // Push down from A targets its subclasses B and C, in that order.
    assertEquals(List.of("B", "C"), names);
    assertEquals("true", pushDown.getAsJsonArray("members").get(0).getAsJsonObject().get("abstractable").toString());
  }

  @Test
  void nothingToMoveOrNoProjectIsRefusedAndAnUnknownModeFails() throws Exception {
    // A class with nothing to move and a file outside every project are both refused, while an
    // unknown mode answers an error that names the mode.
    assertTrue(members("core/src/h/C.java", "class C", "pullUp").has("refused"));
    assertTrue(host.call("evravia.java.hierarchy.members", "file:///nowhere/X.java", 0, 0, "pullUp").getAsJsonObject().has("refused"));
    assertEquals("unknown hierarchy refactoring sideways",
        members("core/src/h/C.java", "class C", "sideways").get("error").getAsString());
  }

  @Test
  void pullUpMovesTheChosenMembersIntoTheTarget() throws Exception {
    var pullUp = members(B, "size++", "pullUp");
    var ids = ids(pullUp);
    // The id of the only target, A, is passed as the destination of each pull up below.
    var destination = pullUp.getAsJsonArray("targets").get(0).getAsJsonObject().get("id").getAsString();
    var moved = applied(host.callAt("evravia.java.hierarchy.refactor", host.at(B, "size++", 1), "pullUp", destination,
        choose(ids, false, "size : int", "grow() : void")));
    // Both chosen members appear in A and are gone from B.
    assertTrue(moved.get(A).contains("int size;") && moved.get(A).contains("public void grow() {"), moved::toString);
    assertFalse(moved.get(B).contains("grow") || moved.get(B).contains("int size"), moved::toString);

    // Stubs are on: C, the other subclass of the now abstract method's class, gets one.
    var madeAbstract = applied(host.callAt("evravia.java.hierarchy.refactor", host.at(B, "size++", 1), "pullUp", destination,
        choose(ids, true, "grow() : void")));
    // With the abstract flag, A gets an abstract declaration and B keeps its body.
    assertTrue(madeAbstract.get(A).contains("public abstract void grow();"), madeAbstract::toString);
    assertTrue(madeAbstract.get(B).contains("size++") && madeAbstract.get("core/src/h/C.java").contains("public void grow() {"), madeAbstract::toString);

    var sized = members("core/src/h/D.java", "volume", "pullUp");
    var toInterface = applied(host.callAt("evravia.java.hierarchy.refactor", host.at("core/src/h/D.java", "volume", 1), "pullUp",
        sized.getAsJsonArray("targets").get(0).getAsJsonObject().get("id").getAsString(), choose(ids(sized), false, "volume() : int")));
    // A pull up from D into the interface Sized leaves only the signature in it.
    assertTrue(toInterface.get("core/src/h/Sized.java").contains("int volume();"), toInterface::toString);

    // An id made stale by renaming and an empty choice list are both refused, not answered with an
    // empty edit.
    var stale = List.of(Map.of("id", ids.get("grow() : void").replace("grow", "gone")));
    for (var choice : List.of(stale, List.of())) {
      assertTrue(host.callAt("evravia.java.hierarchy.refactor", host.at(B, "size++", 1), "pullUp", destination, choice).getAsJsonObject().has("refused"));
    }
  }

  @Test
  void pushDownMovesTheChosenMembersIntoTheSubclasses() throws Exception {
    var ids = ids(members(A, "describe", "pushDown"));
    // Push down takes no destination id.
    var pushed = applied(host.callAt("evravia.java.hierarchy.refactor", host.at(A, "describe", 1), "pushDown", null, choose(ids, false, "describe() : void")));
    assertFalse(pushed.get(A).contains("describe"), pushed::toString);
    assertTrue(pushed.get(B).contains("public void describe() {") && pushed.get("core/src/h/C.java").contains("public void describe() {"), pushed::toString);
    var kept = applied(host.callAt("evravia.java.hierarchy.refactor", host.at(A, "describe", 1), "pushDown", null, choose(ids, true, "describe() : void")));
    // With the abstract flag, A keeps an abstract declaration while B still receives the body.
    assertTrue(kept.get(A).contains("public abstract void describe();") && kept.get(B).contains("public void describe() {"), kept::toString);
  }

  @Test
  void membersOfANestedClassMoveWithinItsHierarchy() throws Exception {
    var nest = "core/src/h/Nest.java";
    var pushed = applied(host.callAt("evravia.java.hierarchy.refactor", host.at(nest, "shared", 1), "pushDown", null,
        choose(ids(members(nest, "shared", "pushDown")), false, "shared() : void")));
    // Within Nest.java the pushed method must appear after the declaration of the nested class
    // Leaf.
    assertTrue(pushed.get(nest).indexOf("void shared()") > pushed.get(nest).indexOf("class Leaf"), pushed::toString);

    var pullUp = members(nest, "own", "pullUp");
    var madeAbstract = applied(host.callAt("evravia.java.hierarchy.refactor", host.at(nest, "own", 1), "pullUp",
        pullUp.getAsJsonArray("targets").get(0).getAsJsonObject().get("id").getAsString(), choose(ids(pullUp), true, "own() : void")));
    // Pull up within the same file leaves an abstract declaration of own in Nest.java.
    assertTrue(madeAbstract.get(nest).contains("abstract void own();"), madeAbstract::toString);
  }
}
