package com.android.build.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Stand-in for the Android Gradle plugin `com.android.library`: only the `android` extension.
 */
public class LibraryPlugin implements Plugin<Project> {
  @Override
  public void apply(Project project) {
    project.getExtensions().create("android", LibraryExtension.class);
  }
}
