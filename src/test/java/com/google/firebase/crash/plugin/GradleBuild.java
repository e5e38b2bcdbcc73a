package com.google.firebase.crash.plugin;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: writes a build into a folder and runs it with the real `gradle` command, the
 * plugin, its dependencies and the stand-ins on the buildscript classpath.
 */
final class GradleBuild {
  static final String BUILDSCRIPT = buildscript();
  final File mDir;

  GradleBuild(File dir) {
    mDir = dir;
  }

  private static String buildscript() {
    StringBuilder files = new StringBuilder();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      if (!entry.matches(".*(gradle-api|groovy|junit|hamcrest|surefire|test-classes).*")) {
        files.append(files.length() == 0 ? "'" : ", '").append(entry).append("'");
      }
    }
    return "buildscript { dependencies { classpath files(" + files + ") } }\n";
  }

  /** An application build with the firebase-crash dependency and the given variants. */
  static String app(String variants) {
    return BUILDSCRIPT
        + "apply plugin: 'com.android.application'\n"
        + "apply plugin: 'com.google.firebase.crash'\n"
        + "repositories { maven { url '" + new File("stubs/repo").getAbsolutePath() + "' } }\n"
        + "dependencies { compile 'com.google.firebase:firebase-crash:11.8.0' }\n"
        + "android {\n" + variants + "\n}\n";
  }

  /** A google-services.json holding one client per (package name, app id, API key) triple. */
  static String googleServices(String... packageAppIdKey) {
    StringBuilder clients = new StringBuilder();
    for (int i = 0; i < packageAppIdKey.length; i += 3) {
      clients.append(i == 0 ? "" : ",").append("{\"client_info\":{\"mobilesdk_app_id\":\"")
          .append(packageAppIdKey[i + 1]).append("\",\"android_client_info\":{\"package_name\":\"")
          .append(packageAppIdKey[i]).append("\"}},\"api_key\":[{\"current_key\":\"")
          .append(packageAppIdKey[i + 2]).append("\"}]}");
    }
    return "{\"client\":[" + clients + "]}";
  }

  GradleBuild write(String path, String text) throws IOException {
    File file = new File(mDir, path);
    file.getParentFile().mkdirs();
    Files.asCharSink(file, Charsets.UTF_8).write(text);
    return this;
  }

  /** Runs `gradle --no-daemon <args>`, checks that the build succeeds or fails, gives its output. */
  String run(boolean succeeds, String... args) throws IOException, InterruptedException {
    List<String> command = new ArrayList<>(Arrays.asList("gradle", "--no-daemon"));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).directory(mDir).redirectErrorStream(true).start();
    String output = new String(ByteStreams.toByteArray(process.getInputStream()), Charsets.UTF_8);
    assertEquals(output, succeeds, process.waitFor() == 0);
    return output;
  }
}
