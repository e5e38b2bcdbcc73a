package com.android.build.gradle.api;

import java.io.File;

import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;

/**
 * Stand-in for the Android Gradle plugin's application variant (a host program that is not
 * rebuilt here): only what the crash plugin reads. AppExtension makes one per declared variant.
 */
public interface ApplicationVariant {
  String getName();

  int getVersionCode();

  BuildType getBuildType();

  Task getAssemble();

  File getMappingFile();

  String getApplicationId();

  String getFlavorName();

  Configuration getCompileConfiguration();

  interface BuildType {
    String getName();

    boolean isMinifyEnabled();
  }
}
