/*
 * Locates the google-services.json for a variant by probing its source directories from most to
 * least specific. The first existing file wins, and if none exists the project-root path is
 * returned.
 */
package com.google.firebase.crash.plugin;

import com.android.build.gradle.api.ApplicationVariant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;

public final class FirebaseCrashPluginUtil {
  public static File getGoogleServicesJsonFile(ApplicationVariant variant, Project project) {
    // Check each possible location for resources in order of descending importance
    File googleServicesFile = null;
    String flavorName = variant.getFlavorName();
    String buildType = variant.getBuildType().getName();

    List<String> checkLocations = new ArrayList<>();
    // For flavor "free" and build type "release", the order is src/free/release, src/release/free,
    // src/free, src/release, src/freeRelease.
    if (flavorName != null && buildType != null) {
      checkLocations.add("src/" + flavorName + "/" + buildType);
      checkLocations.add("src/" + buildType + "/" + flavorName);
      checkLocations.add("src/" + flavorName);
      checkLocations.add("src/" + buildType);
      checkLocations.add("src/" + flavorName + buildType.substring(0, 1).toUpperCase() +
          buildType.substring(1));
    } else if (buildType != null) {
      checkLocations.add("src/" + buildType);
    }
    for (String location : checkLocations) {
      File jsonFile = project.file(location + "/" +
          FirebaseCrashPlugin.JSON_FILE_NAME);
      if (jsonFile.isFile()) {
        googleServicesFile = jsonFile;
        break;
      }
    }

    // The root-level file is returned even if it does not exist, so callers must check for it
    // themselves.
    if (googleServicesFile == null) {
      googleServicesFile = project.file(FirebaseCrashPlugin.JSON_FILE_NAME);
    }
    return googleServicesFile;

  }

}
