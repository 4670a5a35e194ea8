package ai.evravia.usages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.evravia.HostProcess;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UsagesTest {
  static HostProcess host;

  @BeforeAll
  static void start() throws Exception {
    host = new HostProcess("workspace");
  }

  @AfterAll
  static void stop() throws Exception {
    host.close();
  }

  /** Each usage as "line kind access", in the answer's order. */
  static List<String> rows(JsonElement answer) {
    var rows = new ArrayList<String>();
    for (var usage : answer.getAsJsonArray()) {
      var item = usage.getAsJsonObject();
      rows.add(item.getAsJsonObject("location").getAsJsonObject("range").getAsJsonObject("start").get("line").getAsInt()
          + " " + item.get("kind").getAsString() + " " + item.get("access").getAsString());
    }
    return rows;
  }

  @Test
  void fieldUsagesAreLabelledByKindAndAccess() throws Exception {
    var answer = host.callAt("evravia.java.usages", host.at("core/src/p/Point.java", "int x", 4), true);
    assertEquals(
        List.of("3 field unknown", "6 field read", "10 field write", "14 field read", "15 field readWrite",
            "16 field readWrite", "17 getter read", "4 getter read", "17 setter write"),
        rows(answer));
  }
}
