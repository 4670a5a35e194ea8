/*
 * Drives the host's configuration lookup and warmup commands against the shared "spring" sample.
 * Each lookup answer is flattened into sorted strings by places and keys, so assertions do not
 * depend on the order in which the index returns files. Lookups pass a file URI, a key or null, a
 * line and a character, and optionally one or two booleans. Warmup is checked as a sequence on one
 * host: start, poll the status until a project completes, cancel, then start again.
 */
package ai.evravia.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.evravia.HostProcess;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Lookup and warmup on a project with the Spring jars on its classpath. */
class ConfigurationTest {
  /**
   * The file URI that every lookup passes as its context; the roots assertion shows the answer's
   * roots come from this file's source folder and project.
   */
  static final String SERVICE = "boot/src/main/java/demo/Service.java";
  /**
   * Shared with other test classes on the same sample, so these tests only read the sample and
   * never change its files.
   */
  static final HostProcess host = HostProcess.shared("spring");

  /**
   * Arguments go through unchanged; the answer must be a JSON object, or getAsJsonObject throws.
   */
  static JsonObject lookup(Object... arguments) {
    return host.call("evravia.java.configuration.lookup", arguments).getAsJsonObject();
  }

  /** "file line:character" of each location, the file's name alone, sorted: the index holds files in no set order. */
  static List<String> places(JsonObject answer) {
    var places = new ArrayList<String>();
    for (var location : answer.getAsJsonArray("locations")) {
      var start = location.getAsJsonObject().getAsJsonObject("range").getAsJsonObject("start");
      places.add(location.getAsJsonObject().get("uri").getAsString().replaceAll("\\?.*", "").replaceAll(".*/", "")
          + " " + start.get("line").getAsInt() + ":" + start.get("character").getAsInt());
    }
    return places.stream().sorted().toList();
  }

  static List<String> keys(JsonObject answer) {
    var keys = new ArrayList<String>();
    // Each key becomes its name plus the JSON boolean relaxed as text, e.g. "app.hostName true";
    // the list is sorted like places.
    answer.getAsJsonArray("keys").forEach(key -> keys.add(key.getAsJsonObject().get("name").getAsString() + " " + key.getAsJsonObject().get("relaxed")));
    return keys.stream().sorted().toList();
  }

  @Test
  void keysLeadToTheirDeclarationsAndUsages() {
    // A kebab-case key matches both the hostName field and a usage in Service, and keys reports
    // the kebab spelling as not relaxed and the camel-case spelling as relaxed.
    var relaxed = lookup(host.uri(SERVICE), "app.host-name", 0, 0);
    assertEquals(List.of("AppProperties.java 9:16", "Service.java 12:8"), places(relaxed));
    assertEquals(List.of("app.host-name false", "app.hostName true"), keys(relaxed));
    // An indexed key reaches the host field of the nested Server class at 18:17.
    assertEquals(List.of("AppProperties.java 18:17"), places(lookup(host.uri(SERVICE), "app.servers[0].host", 0, 0)));
    assertEquals(List.of("Service.java 6:8", "Service.java 9:8"), places(lookup(host.uri(SERVICE), "app.name", 0, 0)));
    assertEquals(List.of("Service.java 16:50"), places(lookup(host.uri(SERVICE), "app.port", 0, 0)));
    assertEquals(List.of("ServerProperties.class 0:0"), places(lookup(host.uri(SERVICE), "server.port", 0, 0)));
    // Keys from library jars resolve to a class file at 0:0 whose URI uses the jdt: scheme rather
    // than file:.
    assertTrue(lookup(host.uri(SERVICE), "server.port", 0, 0).getAsJsonArray("locations").get(0).getAsJsonObject().get("uri").getAsString().startsWith("jdt:"));
    assertEquals(List.of("RabbitProperties$AmqpContainer.class 0:0"), places(lookup(host.uri(SERVICE), "spring.rabbitmq.listener.simple.prefetch", 0, 0)));
    // app.extra names no member of AppProperties and lands on the class name at 8:13; bound.region
    // lands on Bound's constructor name, and app.timeout on the setTimeout setter.
    assertEquals(List.of("AppProperties.java 8:13"), places(lookup(host.uri(SERVICE), "app.extra", 0, 0)));
    assertEquals(List.of("Bound.java 6:8"), places(lookup(host.uri(SERVICE), "bound.region", 0, 0)));
    assertEquals(List.of("AppProperties.java 14:13"), places(lookup(host.uri(SERVICE), "app.timeout", 0, 0)));
    // A key that nothing declares gives an empty location list rather than an error.
    assertEquals(List.of(), places(lookup(host.uri(SERVICE), "app.unknown", 0, 0)));
  }

  @Test
  void theKeyAtTheCursorLeadsToItsReferences() {
    var atCursor = lookup(host.uri(SERVICE), null, 6, 12);
    assertEquals(List.of("app.name false"), keys(atCursor));
    assertEquals(List.of(), places(atCursor));
    assertEquals("[\"" + host.uri("boot/src/main/java").replace("file:///", "file:/") + "\",\"" + host.uri("boot").replace("file:///", "file:/") + "\"]",
        atCursor.get("roots").toString());
    // A fifth argument of true asks for references; at 12:12 that gives only Service.java, and a
    // sixth true adds the AppProperties field as well.
    assertEquals(List.of("Service.java 6:8", "Service.java 9:8"), places(lookup(host.uri(SERVICE), null, 6, 12, true)));
    assertEquals(List.of("Service.java 12:8"), places(lookup(host.uri(SERVICE), null, 12, 12, true)));
    assertEquals(List.of("AppProperties.java 9:16", "Service.java 12:8"), places(lookup(host.uri(SERVICE), null, 12, 12, true, true)));
    var outside = lookup("file:///nowhere/X.java", null, 0, 0);
    // A file outside every project answers incomplete with no parsedUnits, rather than failing.
    assertTrue(outside.get("incomplete").getAsBoolean() && !outside.has("parsedUnits"), outside::toString);
  }

  @Test
  void warmupIndexesEachProjectInTheBackgroundUntilCancelled() throws Exception {
    var started = host.call("evravia.java.configuration.warmup").getAsJsonObject();
    assertTrue(started.get("scheduled").getAsBoolean());
    // The first warmup call schedules work and reports one pending item.
    assertEquals(1, started.get("pending").getAsInt());
    var status = started;
    // Polls at most 120 times at 500 ms, about 60 seconds, stopping as soon as the completed
    // object has any entry.
    for (int tries = 0; tries < 120 && status.getAsJsonObject("completed").size() == 0; tries++) {
      Thread.sleep(500);
      status = host.call("evravia.java.configuration.warmup", "status").getAsJsonObject();
    }
    assertTrue(status.getAsJsonObject("completed").has("=boot"), status::toString);
    var cancelled = host.call("evravia.java.configuration.warmup", "cancel").getAsJsonObject();
    assertEquals(0, cancelled.get("pending").getAsInt());
    var restarted = host.call("evravia.java.configuration.warmup", "start").getAsJsonObject();
    // The two JSON primitives are joined as text, so a restart after cancel must answer scheduled
    // false and pending 0.
    assertEquals("false 0", restarted.get("scheduled") + " " + restarted.get("pending"));
  }
}
