package com.google.firebase.crash.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskCreationTest {
  @Rule public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void appGetsArchivedTaskAndOneTaskPerMinifiedVariant() throws Exception {
    GradleBuild build = new GradleBuild(mFolder.getRoot())
        .write("settings.gradle", "")
        .write("build.gradle", GradleBuild.app(
            "variant name: 'debug', buildType: 'debug', applicationId: 'com.example.app'\n"
            + "variant name: 'release', buildType: 'release', minifyEnabled: true,"
            + " applicationId: 'com.example.app', mappingFile: 'mapping.txt'"));

    String output = build.run(true, "tasks", "--all");
    assertTrue(output, output.contains("firebaseUploadArchivedProguardMapping - "
        + "Uploads the Proguard mapping file for archived applications"));
    assertTrue(output, output.contains("firebaseUploadReleaseProguardMapping - "
        + "Uploads the Proguard mapping file for the Release build"));
    assertFalse(output, output.contains("firebaseUploadDebugProguardMapping"));

    output = build.run(true, "--dry-run", "firebaseUploadReleaseProguardMapping");
    assertTrue(output, output.contains(
        ":assembleRelease SKIPPED\n:firebaseUploadReleaseProguardMapping SKIPPED"));
  }

  @Test
  public void libraryNonAndroidAndVariantlessProjectsBuildWithoutTasks() throws Exception {
    String plugin = "apply plugin: 'com.google.firebase.crash'\n";
    GradleBuild build = new GradleBuild(mFolder.getRoot())
        .write("settings.gradle", "include 'library', 'plain', 'empty'")
        .write("build.gradle", GradleBuild.BUILDSCRIPT)
        .write("library/build.gradle", "apply plugin: 'com.android.library'\n" + plugin)
        .write("plain/build.gradle", plugin)
        .write("empty/build.gradle", "apply plugin: 'com.android.application'\n" + plugin);

    String output = build.run(true, "tasks", "--all");
    assertFalse(output, output.contains("firebaseUpload"));
    assertTrue(output, output.contains("Cannot create tasks to upload Proguard "
        + "Mapping File.java.lang.RuntimeException: Firebase Crash Plugin cannot be applied to a "
        + "library project."));
    assertTrue(output, output.contains("Cannot create tasks to upload Proguard "
        + "Mapping File.java.lang.RuntimeException: Firebase Crash Plugin may only be applied to "
        + "Android projects"));
  }
}
