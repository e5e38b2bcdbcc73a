package com.android.build.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Stand-in for the Android Gradle plugin `com.android.application`: a `compile` configuration
 * and the `android` extension (AppExtension), nothing more.
 */
public class AppPlugin implements Plugin<Project> {
  @Override
  public void apply(Project project) {
    project.getConfigurations().create("compile");
    project.getExtensions().create("android", AppExtension.class, project);
  }
}
