/*
 * Registers Gradle tasks that upload Proguard mapping files, once the project has been evaluated.
 * It reads an optional service-account path from the project properties and requires the Android
 * application extension. It creates one archived-upload task, configured from extra project
 * properties and bound to the first variant. It also creates one upload task per minified variant,
 * configured from that variant's own build data. Each task receives its whole configuration
 * through UploadProguardMappingTask.init, and any failure while creating tasks is logged rather
 * than rethrown.
 */
package com.google.firebase.crash.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.LibraryExtension;
import com.android.build.gradle.api.ApplicationVariant;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * A plugin which creates tasks that upload Proguard mapping files.
 * One task is created for manually uploading mapping files for any archived app;
 * it needs additional project properties to identify the archived app.
 * One more task is created for each application variant that has minification enabled;
 * these tasks need no additional parameters to identify the build.
 */
public class FirebaseCrashPlugin implements Plugin<Project> {
  public static final String JSON_FILE_NAME = "google-services.json";
  private static final String SERVICE_ACCOUNT_PROJECT_PROPERTY
      = "FirebaseServiceAccountFilePath";
  private static final String FIREBASE_CRASH_TAG = "Firebase Crash Plugin";
  public static final String MAPPING_FILE_PATH_PROJECT_PROPERTY =
      "FirebaseCrashMappingFilePath";
  public static final String VERSION_PROJECT_PROPERTY = "FirebaseCrashVersionCode";
  public static final String PACKAGE_NAME_PROPERTY = "FirebaseCrashPackageName";
  public static final String API_KEY = "FirebaseCrashApiKey";
  public static final String APP_ID = "FirebaseCrashAppId";

  @Override
  public void apply(Project project) {
    // The android extension's variants are only populated after the build script has been
    // evaluated, so iterating them any earlier would find none.
    project.afterEvaluate(new Action<Project>() {
      @Override
      public void execute(Project project) {
        try {
          String serviceAccountFilePath = null;
          if (project.hasProperty(SERVICE_ACCOUNT_PROJECT_PROPERTY)) {
            serviceAccountFilePath = project.property(SERVICE_ACCOUNT_PROJECT_PROPERTY)
                .toString();
          }

          // findByName yields null when no android extension exists; null fails both instanceof
          // checks and reaches the generic error below.
          Object ext = project.getExtensions().findByName("android");
          AppExtension androidExt;
          if (ext instanceof AppExtension) {
            androidExt = (AppExtension) ext;
          } else if (ext instanceof LibraryExtension) {
            throw new RuntimeException(
                "Firebase Crash Plugin cannot be applied to a library project."
                    + "  It must only be used with an Android application project.");
          } else {
            throw new RuntimeException(
                "Firebase Crash Plugin may only be applied to Android projects");
          }
          // Ensures the archived task is created exactly once, bound to whichever variant the
          // collection yields first; a project with no variants gets no archived task.
          boolean firstVariant = true;
          for (ApplicationVariant variant : androidExt.getApplicationVariants()) {
            if (firstVariant) {
              createArchivedTask(project, serviceAccountFilePath, variant);
              firstVariant = false;
            }
            // Only variants with minification enabled get a per-variant task, since only they
            // produce a mapping file to upload.
            if (variant.getBuildType().isMinifyEnabled()) {
              // Holds a single entry keyed by variant name, e.g. "release" -> 12, which the
              // uploader iterates to send one upload per entry.
              Map<String, Integer> versionCodes = new HashMap<>();
              versionCodes.put(variant.getName(), variant.getVersionCode());
              File googleServicesJsonFile = FirebaseCrashPluginUtil
                  .getGoogleServicesJsonFile(variant, project);
              createUploadMappingTask(project, variant, serviceAccountFilePath, versionCodes,
                  googleServicesJsonFile);
            }
          }
        } catch (Exception e) {
          // The exception is appended to the log message and the build continues, so the upload
          // tasks created so far remain.
          project.getLogger().error("Cannot create tasks to upload Proguard Mapping File."
            + e);
        }
      }
    });
  }

  private void createUploadMappingTask(Project project, ApplicationVariant variant,
      String serviceAccountFilePath, Map<String, Integer> versionCodes,
      File googleServicesJsonFile) throws InvalidUserDataException, IOException {
    // Capitalises only the first character, e.g. variant "freeRelease" yields task
    // "firebaseUploadFreeReleaseProguardMapping".
    String variantName = variant.getName().substring(0, 1).toUpperCase() +
        variant.getName().substring(1);
    UploadProguardMappingTask uploadTask = project.getTasks()
        .create("firebaseUpload" + variantName + "ProguardMapping",
            UploadProguardMappingTask.class);
    // Running the assemble task first ensures the variant's mapping file has been generated before
    // the upload reads it.
    uploadTask.dependsOn(variant.getAssemble());
    uploadTask.setDescription("Uploads the Proguard mapping file for the " + variantName +
        " build to the Firebase Crash Service");
    uploadTask.init(googleServicesJsonFile, variant.getMappingFile().getPath(),
        variant.getApplicationId(), versionCodes, project,
        serviceAccountFilePath, variant);
  }

  private void createArchivedTask(Project project, String serviceAccountFilePath,
      ApplicationVariant variant) {
    UploadProguardMappingTask uploadTask = project.getTasks()
        .create("firebaseUploadArchivedProguardMapping", UploadProguardMappingTask.class);
    uploadTask.setDescription("Uploads the Proguard mapping file for archived applications by "
          + "specifying properties FirebaseCrashMappingFilePath, FirebaseCrashVersionCode, "
          + "FirebaseCrashPackageName, and optionally both FirebaseCrashAppId and "
          + "FirebaseCrashApiKey");

    // Every property below is optional; any that is absent stays null and is passed to init as
    // null.
    String mappingFilePath = null;
    String packageName = null;
    Map<String, Integer> versionMap = null;
    String apiKey = null;
    String appId = null;
    if (project.hasProperty(MAPPING_FILE_PATH_PROJECT_PROPERTY)) {
      mappingFilePath =
          project.property(MAPPING_FILE_PATH_PROJECT_PROPERTY).toString();
    }
    if (project.hasProperty(PACKAGE_NAME_PROPERTY)) {
      packageName = project.property(PACKAGE_NAME_PROPERTY).toString();
    }
    if (project.hasProperty(VERSION_PROJECT_PROPERTY)) {
      // A value that is not an integer, e.g. "12a", leaves versionMap null instead of failing task
      // creation.
      try {
        int version = Integer.valueOf(project.property(VERSION_PROJECT_PROPERTY).toString());
        versionMap = new HashMap<>();
        // The archived app has no variant name, so the fixed key "archivedApp" labels its single
        // version entry.
        versionMap.put("archivedApp", version);
      } catch (NumberFormatException e) {
        versionMap = null;
      }
    }
    if (project.hasProperty(API_KEY)) {
      apiKey = String.valueOf(project.property(API_KEY));
    }
    if (project.hasProperty(APP_ID)) {
      appId = String.valueOf(project.property(APP_ID));
    }
    // The archived task always uses google-services.json from the project directory rather than
    // the per-variant lookup used for variant tasks.
    uploadTask.init(project.file(JSON_FILE_NAME), mappingFilePath, packageName,
        versionMap, project, serviceAccountFilePath, variant, apiKey, appId);
  }
}
