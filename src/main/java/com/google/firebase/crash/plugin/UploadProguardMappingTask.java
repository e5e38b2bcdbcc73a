/*
 * Gradle task that checks a build's setup and then uploads its ProGuard mapping file for Firebase
 * Crash Reporting. One of the init overloads must run first to set the fields that action reads.
 * action validates in a fixed order: the crash dependency, the mapping file and required
 * properties, the service account file, and then the optional API key and app id pair. It then
 * takes credentials either from the explicit pair or from the google-services.json client whose
 * package name matches. Both paths fill a map with APP_NAME as "apps/<id>" and API_KEY, and hand
 * it to uploadMappingFile, which builds the uploader chain.
 */
package com.google.firebase.crash.plugin;

import com.android.build.gradle.api.ApplicationVariant;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.firebase.crash.plugin.exceptions.InvalidInputException;
import com.google.firebase.crash.plugin.googleserviceobjects.ClientObj;
import com.google.firebase.crash.plugin.googleserviceobjects.GoogleServicesRootObj;
import com.google.firebase.crash.plugin.logging.Logging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.artifacts.ArtifactView;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ResolveException;
import org.gradle.api.artifacts.component.ComponentIdentifier;
import org.gradle.api.artifacts.component.ModuleComponentIdentifier;
import org.gradle.api.artifacts.result.ResolvedArtifactResult;
import org.gradle.api.attributes.Attribute;
import org.gradle.api.attributes.AttributeContainer;
import org.gradle.api.tasks.TaskAction;

public class UploadProguardMappingTask extends DefaultTask{
  /**
   * Keys of the map handed to the uploader; this class fills only API_KEY and APP_NAME.
   */
  public static final String API_KEY = "api_key";
  public static final String APP_NAME = "app_name";
  public static final String UPLOAD_URL = "upload_url";
  public static final String UPLOAD_KEY = "upload_key";
  /**
   * Compared case-insensitively with each resolved module's group and name in isCrashPresent.
   */
  public static final String MODULE_GROUP_FIREBASE = "com.google.firebase";
  public static final String MODULE_CRASH_FIREBASE = "firebase-crash";
  /**
   * Set by init and read when the task action runs; nothing here copies them.
   */
  File mGoogleServicesJsonFile;
  String mPackageName;
  String mMappingFilePath;
  /**
   * Handed unchanged to MultiVersionMappingFileUploader; verifyInput rejects null.
   */
  Map<String, Integer> mAppVersions;
  Project mProject;
  String mServiceAccountFilePath;
  String mApiKey;
  String mAppId;
  ApplicationVariant mVariant;

  private static final String FIREBASE_CRASH_DOCS_LINK =
      "https://firebase.google.com/docs/crash/android";

  /**
   * Created at the start of action, so the checks and the upload can log.
   */
  private Logging mLogger;
  /**
   * Assigned only by verifyServiceAccountFile, so it stays null until that check passes;
   * uploadMappingFile depends on it.
   */
  private File mServiceAccountFile;

  /**
   * Leaves mApiKey and mAppId null, so action takes the google-services.json path.
   */
  @SuppressWarnings("unused")
  public void init(File googleServicesJsonFile, String mappingFilePath, String packageName,
                    Map<String,Integer> appVersions, Project project, String serviceAccountFilePath,
                    ApplicationVariant variant) {
    this.mGoogleServicesJsonFile = googleServicesJsonFile;
    this.mMappingFilePath = mappingFilePath;
    this.mPackageName = packageName;
    this.mAppVersions = appVersions;
    this.mProject = project;
    this.mServiceAccountFilePath = serviceAccountFilePath;
    this.mVariant = variant;
  }

  // Overload that also takes the optional parameters: Api Key and App Id
  @SuppressWarnings("unused")
  public void init(File googleServicesJsonFile, String mappingFilePath, String packageName,
                   Map<String,Integer> appVersions, Project project, String serviceAccountFilePath,
                   ApplicationVariant variant, String apiKey, String appId) {
    // The API key and app id are validated only when action runs, so passing one without the other
    // fails there, not here.
    this.mGoogleServicesJsonFile = googleServicesJsonFile;
    this.mMappingFilePath = mappingFilePath;
    this.mPackageName = packageName;
    this.mAppVersions = appVersions;
    this.mProject = project;
    this.mServiceAccountFilePath = serviceAccountFilePath;
    this.mVariant = variant;
    this.mApiKey = apiKey;
    this.mAppId = appId;
  }

  /**
   * Order matters: the logger must exist before verifyServiceAccountFile logs, and that check must
   * set mServiceAccountFile before any upload. Every check throws before any network work starts.
   */
  @SuppressWarnings("unused")
  // Task method called via annotated @TaskAction
  @TaskAction
  public void action() throws IOException {
    mLogger = new Logging(mProject);

    this.isCrashPresent();

    this.verifyInput();

    verifyServiceAccountFile();

    verifyGoogleServicesOptionalInput();

    mLogger.logQuiet("Attempting to upload Proguard mapping file...");

    Map<String,String> resValues = new HashMap<>();

    // After verifyGoogleServicesOptionalInput, the pair is either both null or both non-empty, so
    // this branch means both were given; for example, app id "abc" becomes APP_NAME "apps/abc".
    if (mApiKey != null || mAppId != null){
      resValues.put(UploadProguardMappingTask.APP_NAME,
                    "apps/"+mAppId);
      resValues.put(UploadProguardMappingTask.API_KEY,
                    mApiKey);
      this.uploadMappingFile(resValues);
    } else {
      // This call also performs the upload once it finds the matching client.
      this.parseGoogleServicesFile(resValues);
    }


  }

  /**
   * Resolves the variant's compile configuration, viewing only artifacts whose artifactType is
   * aar. It returns at the first one from group com.google.firebase and module firebase-crash,
   * ignoring case, and otherwise throws GradleException.
   */
  void isCrashPresent() throws ResolveException {
    Configuration configuration = mVariant.getCompileConfiguration();
    ArtifactView artifactView = configuration.getIncoming().artifactView(viewConfig -> {
      viewConfig.attributes(attributes -> {
        // Specify only AAR dependencies
        attributes.attribute(Attribute.of("artifactType", String.class), "aar");
      });
    });

    Set<ResolvedArtifactResult> files = artifactView.getArtifacts().getArtifacts();
    for(ResolvedArtifactResult file : files) {
      ComponentIdentifier id = file.getId().getComponentIdentifier();
      // Project or file dependencies carry other identifier types and are skipped.
      if (id instanceof ModuleComponentIdentifier) {
        ModuleComponentIdentifier moduleComponentId = (ModuleComponentIdentifier) id;
        String module = moduleComponentId.getModule();
        String group = moduleComponentId.getGroup();
        if (MODULE_GROUP_FIREBASE.equalsIgnoreCase(group)
            && MODULE_CRASH_FIREBASE.equalsIgnoreCase(module)) {
          return; // dependency present
        }
      }
    }

    throw new GradleException("Must have a dependency on Firebase Crash Reporting to run task.  "
        + "Please check the build.gradle to make sure the dependency is included");
  }

  /**
   * Rejects a pair with exactly one value set, then an empty key, then an empty id. Leaving both
   * null passes and means google-services.json is used.
   */
  void verifyGoogleServicesOptionalInput(){
    if ((mApiKey == null && mAppId != null) ||
        (mApiKey != null && mAppId == null)){
      throw new InvalidInputException("Both FirebaseCrashApiKey and FirebaseCrashAppId need to be"
                                      + " specified.  If neither are specified, the "
                                      + "default google-services.json file will be used");
    } else if (mApiKey != null && mApiKey.isEmpty()){
      throw new InvalidInputException("The specified value for FirebaseCrashApiKey is empty.  "
                                      + "Please specify a value for FirebaseCrashApiKey");
    } else if (mAppId != null && mAppId.isEmpty()){
      throw new InvalidInputException("The specified value for FirebaseCrashAppId is empty.  "
                                      + "Please specify a value for FirebaseCrashAppId");
    }
  }

  /**
   * Reads the file as UTF-8 and binds it with Gson. Malformed JSON is rethrown as GradleException.
   * An empty document makes Gson return null, which the root check catches.
   */
  void parseGoogleServicesFile(Map<String,String> resValues) throws IOException{
    GoogleServicesRootObj root = null;
    try (Reader reader = Files.newReader(mGoogleServicesJsonFile, Charsets.UTF_8)){
      Gson gson = new Gson();
      root = gson.fromJson(reader, GoogleServicesRootObj.class);
    } catch (JsonSyntaxException ex){
      throw new GradleException("google-services.json file cannot be parsed", ex);
    }
    if (root == null){
      throw new GradleException("Unable to use google-services.json file to upload Proguard "
                                + "mapping file");
    }

    // Selects the client entry for mPackageName; null means no entry matched.
    ClientObj clientObj = ParseJSON.getClientForPackageName(root,mPackageName);

    if (clientObj != null){
      String appId = ParseJSON.parseGoogleAppId(clientObj);
      // Uses the same "apps/" prefix as the explicit-credentials path, so the uploader sees one
      // format.
      resValues.put(UploadProguardMappingTask.APP_NAME,"apps/"+appId);
      String apiKey = ParseJSON.parseGoogleApiKey(clientObj);
      resValues.put(UploadProguardMappingTask.API_KEY, apiKey);
      this.uploadMappingFile(resValues);
    } else{
      throw new GradleException("No matching client found for package name '"+mPackageName+"'");
    }
  }

  /**
   * Resolves the mapping path against the project through Project.file. It wraps the
   * single-version uploader, with the logger and service account file, in the multi-version
   * uploader for mAppVersions. Calling upload on that wrapper does the work.
   */
  void uploadMappingFile(Map<String,String> resValues){
    NetworkConnectionProvider networkConnectionProvider = new NetworkConnectionProvider();
    SingleVersionMappingFileUploader singleVersionMappingFileUploader = new
        SingleVersionMappingFileUploader(resValues,mProject.file(mMappingFilePath).getPath(),
                                         mLogger,mServiceAccountFile,
                                         networkConnectionProvider);
    MultiVersionMappingFileUploader multiVersionMappingFileUploader = new
        MultiVersionMappingFileUploader(mAppVersions,singleVersionMappingFileUploader);
    multiVersionMappingFileUploader.upload();
  }

  /**
   * A null or empty path fails at once. Otherwise the path is resolved against the project and
   * must be an existing, readable regular file. On success only the chosen path is logged, at info
   * level.
   */
  void verifyServiceAccountFile(){
    if (mServiceAccountFilePath == null || mServiceAccountFilePath.isEmpty()){
      throw new InvalidInputException("Service account file path has not been defined!"
                                      + " Service accounts are used to authorize your mapping file "
                                      + "uploads.  Learn more at\n" + FIREBASE_CRASH_DOCS_LINK + ".");
    } else {
      mServiceAccountFile = mProject.file(mServiceAccountFilePath);
      if (!mServiceAccountFile.isFile() || !mServiceAccountFile.exists()) {
        throw new InvalidInputException(
            "Service account file at path specified: " + mServiceAccountFilePath + " cannot be found."
            + " Service accounts are used to authorize your mapping file uploads.  Learn more at\n"
            + FIREBASE_CRASH_DOCS_LINK + ".");
      } else if (!mServiceAccountFile.canRead()) {
        throw new InvalidInputException(
            "Service account file at path specified: " + mServiceAccountFilePath + " cannot be read."
            + " Service accounts are used to authorize your mapping file uploads.  Learn more at\n"
            + FIREBASE_CRASH_DOCS_LINK + ".");
      } else {
        mLogger.logInfo("Using the following service account to upload "
                                                + "ProGuard mappings files for Firebase Crash Reporting: "
                                                + mServiceAccountFilePath);
      }
    }
  }

  /**
   * Checks run in order and the first failure throws: mapping path set, file exists and is a
   * regular file, file readable, package name set, versions set.
   */
  void verifyInput() {
    if (mMappingFilePath == null) {
      throw new InvalidInputException(
          "Mapping file is not specified. Please check that the property " +
          "FirebaseCrashMappingFilePath is specified. Learn more at\n" + FIREBASE_CRASH_DOCS_LINK + ".");
    } else {
      // Relative paths resolve against the project directory, the same way uploadMappingFile
      // resolves them later.
      File inputFile = mProject.file(mMappingFilePath);

      if (!inputFile.exists() || !inputFile.isFile()){
        throw new InvalidInputException("Specified Mapping file path might not exist. Please check "+
                                        "that the property FirebaseCrashMappingFilePath is specified."+
                                        " Learn more at\n" + FIREBASE_CRASH_DOCS_LINK + ".");
      }

      if (!inputFile.canRead()) {
        throw new InvalidInputException(
            "Specified Mapping file cannot be read. Learn more at\n" + FIREBASE_CRASH_DOCS_LINK + ".");
      } else if (mPackageName == null){
        throw new InvalidInputException(
            "Package Name is not specified. Please check that the property "
            + "FirebaseCrashPackageName is specified. Learn more at\n" + FIREBASE_CRASH_DOCS_LINK
            + ".");
      } else if (mAppVersions == null){
        throw new InvalidInputException(
            "App Version is not specified. Please check that the property "
            + "FirebaseCrashVersionCode is specified. Learn more at\n" + FIREBASE_CRASH_DOCS_LINK
            + ".");
      }
    }
  }

}
