package com.android.build.gradle;

import com.android.build.gradle.api.ApplicationVariant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;

/**
 * Stand-in for the Android Gradle plugin's `android` extension of an application project. Each
 * `variant name: 'freeRelease', flavor: 'free', buildType: 'release', minifyEnabled: true,
 * versionCode: 3, applicationId: 'com.example.app', mappingFile: 'mapping.txt'` in its block adds
 * a variant and an empty `assemble<Variant>` task. It compiles nothing and runs no ProGuard.
 */
public class AppExtension {
  private final Project mProject;
  private final List<ApplicationVariant> mVariants = new ArrayList<>();

  public AppExtension(Project project) {
    mProject = project;
  }

  public List<ApplicationVariant> getApplicationVariants() {
    return mVariants;
  }

  public void variant(Map<String, Object> args) {
    String name = String.valueOf(args.get("name"));
    String flavor = stringOrNull(args.get("flavor"));
    String buildType = stringOrNull(args.get("buildType"));
    boolean minifyEnabled = Boolean.TRUE.equals(args.get("minifyEnabled"));
    int versionCode = Integer.parseInt(String.valueOf(args.getOrDefault("versionCode", 1)));
    String applicationId = stringOrNull(args.get("applicationId"));
    File mappingFile = args.containsKey("mappingFile") ? mProject.file(args.get("mappingFile")) : null;
    Task assemble = mProject.getTasks()
        .create("assemble" + name.substring(0, 1).toUpperCase() + name.substring(1));
    Configuration compile = mProject.getConfigurations().getByName("compile");
    ApplicationVariant.BuildType type = new ApplicationVariant.BuildType() {
      @Override public String getName() { return buildType; }
      @Override public boolean isMinifyEnabled() { return minifyEnabled; }
    };
    mVariants.add(new ApplicationVariant() {
      @Override public String getName() { return name; }
      @Override public int getVersionCode() { return versionCode; }
      @Override public BuildType getBuildType() { return type; }
      @Override public Task getAssemble() { return assemble; }
      @Override public File getMappingFile() { return mappingFile; }
      @Override public String getApplicationId() { return applicationId; }
      @Override public String getFlavorName() { return flavor; }
      @Override public Configuration getCompileConfiguration() { return compile; }
    });
  }

  private static String stringOrNull(Object value) {
    return value == null ? null : value.toString();
  }
}
