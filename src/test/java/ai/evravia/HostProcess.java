package ai.evravia;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host started as the README starts it (stubs/host) on a copy of a sample under
 * src/test/resources/samples, with the library paths Maven resolved written into its .classpath
 * files in place of @name@.
 */
public final class HostProcess implements AutoCloseable {
  private static final Gson GSON = new Gson();
  private static final Map<String, HostProcess> SHARED = new java.util.HashMap<>();

  public final Path folder;
  private final Process process;
  private final PrintWriter requests;
  private final BufferedReader answers;

  public HostProcess(String sample) throws IOException {
    folder = Files.createTempDirectory(sample).toRealPath();
    var source = Path.of("src/test/resources/samples", sample);
    try (var files = Files.walk(source)) {
      for (var file : files.toList()) {
        var target = folder.resolve(source.relativize(file).toString());
        if (Files.isDirectory(file)) {
          Files.createDirectories(target);
        } else if (file.getFileName().toString().equals(".classpath")) {
          Files.writeString(target, libraries(Files.readString(file)));
        } else {
          Files.copy(file, target);
        }
      }
    }
    Files.createDirectories(Path.of("target"));
    process = new ProcessBuilder("stubs/host", folder.toString())
        .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/host.log")))
        .start();
    requests = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
    answers = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
  }

  /** One host a sample for all the test classes that only read it; it stops with the test JVM. */
  public static synchronized HostProcess shared(String sample) {
    return SHARED.computeIfAbsent(sample, name -> {
      try {
        var host = new HostProcess(name);
        // Closing its input lets the host shut Eclipse down and remove its temporary workspace.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
          try {
            host.close();
          } catch (InterruptedException e) {
            host.process.destroy();
          }
        }));
        return host;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  static String libraries(String text) {
    Matcher matcher = Pattern.compile("@([\\w-]+)@").matcher(text);
    return matcher.replaceAll(match -> Matcher.quoteReplacement(System.getProperty(match.group(1))));
  }

  public JsonElement call(String command, Object... arguments) {
    var request = new LinkedHashMap<String, Object>();
    request.put("command", command);
    request.put("arguments", Arrays.asList(arguments));
    return send(request);
  }

  /** The command with the arguments uri, line and character of `at`, then `rest`. */
  public JsonElement callAt(String command, List<Object> position, Object... rest) {
    var arguments = new java.util.ArrayList<Object>(position);
    arguments.addAll(Arrays.asList(rest));
    return call(command, arguments.toArray());
  }

  public JsonElement settings(String key, Object value) {
    return send(Map.of("settings", Map.of(key, value)));
  }

  private JsonElement send(Object request) {
    requests.println(GSON.toJson(request));
    try {
      var line = answers.readLine();
      if (line == null) throw new IllegalStateException("The host stopped; see target/host.log");
      return JsonParser.parseString(line);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The file: URI of a file of the sample, as an editor sends it. */
  public String uri(String relative) {
    return "file://" + folder.resolve(relative);
  }

  /** The path, relative to the sample, of a file: URI of one of its files. */
  public String relative(String uri) {
    return uri.substring(uri("").length() + 1);
  }

  /** Arguments uri, line and character of the first place `marker` stands in the file, plus `shift` characters. */
  public List<Object> at(String relative, String marker, int shift) throws IOException {
    var lines = Files.readAllLines(folder.resolve(relative));
    for (int line = 0; line < lines.size(); line++) {
      int character = lines.get(line).indexOf(marker);
      if (character >= 0) return List.of(uri(relative), line, character + shift);
    }
    throw new IllegalArgumentException(marker + " is not in " + relative);
  }

  @Override
  public void close() throws InterruptedException {
    requests.close();
    if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) process.destroy();
  }
}
