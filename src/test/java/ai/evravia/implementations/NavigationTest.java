/*
 * Checks implementation search, implementation targets for a list of types, method reference
 * definitions and exception types on the shared "workspace" sample. Positions come from
 * HostProcess.at as a marker plus a shift, and places turns each answer into strings such as
 * "core/src/p/Circle.java:4:15". For class files it keeps the file name and line only, and a JSON
 * null becomes "null", so the lists show which types had no answer.
 */
package ai.evravia.implementations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.evravia.HostProcess;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Implementations, implementation targets, method reference definitions and exception types. */
class NavigationTest {
  static final HostProcess host = HostProcess.shared("workspace");

  /** Each location as "file:line:character" relative to the sample, "jdt:Name.class:line" for a class file, or "null". */
  static List<String> places(JsonElement locations) {
    var places = new ArrayList<String>();
    for (var element : locations.getAsJsonArray()) {
      if (element.isJsonNull()) {
        places.add("null");
        continue;
      }
      var location = element.getAsJsonObject();
      var uri = location.get("uri").getAsString();
      var start = location.getAsJsonObject("range").getAsJsonObject("start");
      // For a jdt: URI the regex keeps the last path segment before "?", so a URI ending in
      // "/String.class?x" becomes "jdt:String.class" followed by the line alone.
      places.add((uri.startsWith("jdt:") ? "jdt:" + uri.replaceAll(".*/([^/?]+)\\?.*", "$1") : host.relative(uri))
          + ":" + start.get("line").getAsInt() + (uri.startsWith("jdt:") ? "" : ":" + start.get("character").getAsInt()));
    }
    return places;
  }

  static String implementations(String file, String marker, int shift) throws Exception {
    var answer = host.callAt("evravia.java.implementations", host.at(file, marker, shift)).getAsJsonObject();
    // The hierarchy gives subtypes in no set order.
    return places(answer.get("locations")).stream().sorted().toList() + " " + answer.get("complete");
  }

  @Test
  void implementationsSpanProjectsAndSkipAbstractOverrides() throws Exception {
    // area on Shape gives Square and Circle from two projects; Base is not listed.
    assertEquals("[client/src/q/Square.java:4:15, core/src/p/Circle.java:4:15] true",
        implementations("core/src/p/Shape.java", "area", 0));
    // On the type name itself the answer lists four locations from both projects.
    assertEquals("[client/src/q/Square.java:2:13, core/src/p/Base.java:2:22, core/src/p/Circle.java:2:13, core/src/p/Refs.java:6:6] true",
        implementations("core/src/p/Shape.java", "Shape", 0));
  }

  @Test
  void methodsThatCannotBeOverriddenHaveNoImplementations() throws Exception {
    for (var marker : List.of("util", "hidden()", "fixed", "Base()")) {
      // Each marker shifted by one gives an empty list with complete false; the marker doubles as
      // the failure message.
      assertEquals("[] false", implementations("core/src/p/Base.java", marker, 1), marker);
    }
  }

  @Test
  void implementationTargetsAnswerOnePlaceOrNullPerType() throws Exception {
    var types = List.of(host.uri("core/src/p/Circle.java"), host.uri("core/src/p/Base.java"),
        host.uri("client/src/q/Square.java"), host.uri("core/src/p/Shape.java"));
    var answer = host.callAt("evravia.java.implementations.targets", host.at("core/src/p/Shape.java", "area", 0), types);
    // One entry per type, in the order the types were passed: Circle and Square give their area,
    // Base and Shape give null.
    assertEquals(List.of("core/src/p/Circle.java:4:15", "null", "client/src/q/Square.java:4:15", "null"),
        places(answer.getAsJsonObject().get("locations")));
  }

  static List<String> definition(String marker, int shift) throws Exception {
    return places(host.callAt("evravia.java.navigation.methodReferenceDefinition", host.at("core/src/p/Refs.java", marker, shift)));
  }

  @Test
  void methodReferencesLeadToTheReferencedDeclaration() throws Exception {
    // "Refs::" is six characters, so a shift of 7 lands inside bar, while a shift of 1 lands
    // inside Refs and gives nothing.
    assertEquals(List.of("core/src/p/Refs.java:7:12"), definition("Refs::bar", 7));
    assertEquals(List.of("core/src/p/Refs.java:11:5"), definition("this::own", 6));
    assertEquals(List.of("core/src/p/Circle.java:4:15"), definition("super::area", 11));
    var valueOf = definition("String::valueOf", 8);
    assertTrue(valueOf.size() == 1 && valueOf.get(0).startsWith("jdt:String.class:"), valueOf::toString);
    // A constructor reference gives an empty list.
    assertEquals(List.of(), definition("Refs::new", 6));
    assertEquals(List.of(), definition("Refs::bar", 1));
  }

  static String exception(String file, String marker, int shift) throws Exception {
    var answer = host.callAt("evravia.java.breakpoints.exceptionType", host.at(file, marker, shift));
    // A JSON null answer means no exception type at that position.
    return answer.isJsonNull() ? "null"
        : answer.getAsJsonObject().get("qualifiedName").getAsString() + " " + answer.getAsJsonObject().get("displayName").getAsString();
  }

  @Test
  void exceptionTypeIsTheBinaryNameOfTheThrowableAtThePosition() throws Exception {
    var outer = "core/src/p/Outer.java";
    assertEquals("java.io.IOException IOException", exception(outer, "IOException()", 2));
    assertEquals("p.MyException MyException", exception(outer, "MyException e", 0));
    assertEquals("p.MyException MyException", exception(outer, "MyException e", 11));
    assertEquals("p.MyException MyException", exception("core/src/p/MyException.java", "MyException", 0));
    // "Outer." is six characters, so a shift of 8 is inside InnerException, whose binary name uses
    // "$"; a shift of 1 is inside Outer and gives null.
    assertEquals("p.Outer$InnerException InnerException", exception(outer, "Outer.InnerException()", 8));
    assertEquals("null", exception(outer, "Outer.InnerException()", 1));
    // A call to a method is not a throwable type and gives null.
    assertEquals("null", exception(outer, "risky()", 1));
  }
}
