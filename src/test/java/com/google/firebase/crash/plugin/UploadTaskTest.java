package com.google.firebase.crash.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.CrashServiceStandIn;

/** Runs the upload tasks through real Gradle against the crash service stand-in. */
public class UploadTaskTest {
  private static final String MAPPING = "com.example.Foo -> a:\n    void bar() -> b\n";
  private static final String MAPPING_PATH = "-PFirebaseCrashMappingFilePath=mapping.txt";
  private static final String VERSION = "-PFirebaseCrashVersionCode=12";
  private static final String PACKAGE = "-PFirebaseCrashPackageName=com.example.app";
  @Rule public TemporaryFolder mFolder = new TemporaryFolder();
  private CrashServiceStandIn mService;
  private GradleBuild mBuild;
  private String mServiceAccount;

  @Before
  public void startService() throws Exception {
    mService = new CrashServiceStandIn(0, mFolder.newFolder("service"));
    mBuild = new GradleBuild(mFolder.newFolder("project"));
    mServiceAccount = "-PFirebaseServiceAccountFilePath=" + mService.serviceAccountFile;
  }

  @After
  public void stopService() {
    mService.stop();
  }

  /** Runs the task against the stand-in with the key file it wrote; the build must succeed. */
  private String upload(String task, String... properties) throws Exception {
    return run(true, task, mServiceAccount, properties);
  }

  private String run(boolean succeeds, String task, String serviceAccount, String... properties)
      throws Exception {
    List<String> args = new ArrayList<>(Arrays.asList(properties));
    args.addAll(Arrays.asList(task, "-DFirebaseCrashBaseUrl=" + mService.baseUrl));
    if (serviceAccount != null) {
      args.add(serviceAccount);
    }
    return mBuild.run(succeeds, args.toArray(new String[0]));
  }

  private void assertUploaded(String output, String variant, String appId, String apiKey,
      int versionCode) {
    assertTrue(output, output.contains("Successfully uploaded proguard mapping file for app "
        + variant + " with versionCode: " + versionCode + "!"));
    assertEquals(1, mService.mappings.size());
    CrashServiceStandIn.Mapping mapping = mService.mappings.get(0);
    assertEquals(appId, mapping.appId);
    assertEquals(apiKey, mapping.apiKey);
    assertEquals(String.valueOf(versionCode), mapping.versionCode);
    assertArrayEquals(MAPPING.getBytes(Charsets.UTF_8), mapping.file);
  }

  /** An app build whose archived task has everything it needs but what a case leaves out. */
  private void writeArchivedApp(boolean crashDependency) throws Exception {
    String dependency = "dependencies { compile 'com.google.firebase:firebase-crash:11.8.0' }";
    mBuild.write("settings.gradle", "")
        .write("build.gradle", GradleBuild.app(
            "variant name: 'release', buildType: 'release', applicationId: 'com.example.app'")
            .replace(dependency, crashDependency ? dependency : ""))
        .write("mapping.txt", MAPPING)
        .write("google-services.json",
            GradleBuild.googleServices("com.example.app", "1:5:android:app", "KEY"));
  }

  @Test
  public void variantTaskUploadsWithTheVariantsGoogleServicesClient() throws Exception {
    mBuild.write("settings.gradle", "")
        .write("build.gradle", GradleBuild.app("variant name: 'freeRelease', flavor: 'free', "
            + "buildType: 'release', minifyEnabled: true, versionCode: 3, "
            + "applicationId: 'com.example.app', mappingFile: 'mapping.txt'"))
        .write("mapping.txt", MAPPING)
        .write("google-services.json",
            GradleBuild.googleServices("com.example.app", "1:1:android:project", "PROJECT-KEY"))
        .write("src/free/release/google-services.json", GradleBuild.googleServices(
            "com.example.other", "1:2:android:other", "OTHER-KEY",
            "com.example.app", "1:2:android:free", "FREE-KEY"));

    String output = upload("firebaseUploadFreeReleaseProguardMapping");
    assertTrue(output, output.contains(
        ":assembleFreeRelease UP-TO-DATE\n:firebaseUploadFreeReleaseProguardMapping"));
    assertUploaded(output, "freeRelease", "1:2:android:free", "FREE-KEY", 3);
  }

  @Test
  public void archivedTaskUploadsWithTheProjectsGoogleServicesClient() throws Exception {
    // An app module below the root build, as Android projects are laid out; the mapping file
    // path is relative to the module.
    mBuild.write("settings.gradle", "include 'app'")
        .write("app/build.gradle", GradleBuild.app(
            "variant name: 'release', buildType: 'release', applicationId: 'com.example.app'"))
        .write("app/mapping.txt", MAPPING)
        .write("app/google-services.json",
            GradleBuild.googleServices("com.example.archived", "1:3:android:archived", "KEY"));

    String output = upload(":app:firebaseUploadArchivedProguardMapping", MAPPING_PATH, VERSION,
        "-PFirebaseCrashPackageName=com.example.archived");
    assertUploaded(output, "archivedApp", "1:3:android:archived", "KEY", 12);
  }

  @Test
  public void archivedTaskUploadsWithGivenApiKeyAndAppId() throws Exception {
    // The given values win over the project's google-services.json.
    writeArchivedApp(true);

    String output = upload("firebaseUploadArchivedProguardMapping",
        "-PFirebaseCrashMappingFilePath=" + new File(mBuild.mDir, "mapping.txt"), VERSION, PACKAGE,
        "-PFirebaseCrashApiKey=GIVEN-KEY", "-PFirebaseCrashAppId=1:4:android:given");
    assertUploaded(output, "archivedApp", "1:4:android:given", "GIVEN-KEY", 12);
  }

  private void assertFails(String message, String serviceAccount, String... properties)
      throws Exception {
    String output = run(false, "firebaseUploadArchivedProguardMapping", serviceAccount,
        properties);
    assertTrue(output, output.contains("\n> " + message));
  }

  @Test
  public void badInputFailsBeforeAnyRequest() throws Exception {
    writeArchivedApp(false);
    assertFails("Must have a dependency on Firebase Crash Reporting to run task.",
        mServiceAccount, MAPPING_PATH, VERSION, PACKAGE);

    writeArchivedApp(true);
    assertFails("Specified Mapping file path might not exist.", mServiceAccount,
        "-PFirebaseCrashMappingFilePath=missing.txt", VERSION, PACKAGE);
    assertFails("Package Name is not specified.", mServiceAccount, MAPPING_PATH, VERSION);
    assertFails("App Version is not specified.", mServiceAccount,
        MAPPING_PATH, "-PFirebaseCrashVersionCode=twelve", PACKAGE);
    assertFails("Service account file path has not been defined!", null,
        MAPPING_PATH, VERSION, PACKAGE);
    assertFails("Service account file at path specified: " + mFolder.getRoot()
        + " cannot be found.", "-PFirebaseServiceAccountFilePath=" + mFolder.getRoot(),
        MAPPING_PATH, VERSION, PACKAGE);
    assertFails("Both FirebaseCrashApiKey and FirebaseCrashAppId need to be specified.",
        mServiceAccount, MAPPING_PATH, VERSION, PACKAGE, "-PFirebaseCrashApiKey=KEY");
    assertFails("The specified value for FirebaseCrashApiKey is empty.", mServiceAccount,
        MAPPING_PATH, VERSION, PACKAGE, "-PFirebaseCrashApiKey=", "-PFirebaseCrashAppId=1:5");
    assertEquals(0, mService.requests.get());
  }

  @Test
  public void unusableGoogleServicesFileFailsBeforeAnyRequest() throws Exception {
    writeArchivedApp(true);
    String[][] cases = {
        {"", "Unable to use google-services.json file to upload Proguard mapping file"},
        {"client: [", "google-services.json file cannot be parsed"},
        {GradleBuild.googleServices("com.example.other", "1:5:android:app", "KEY"),
            "No matching client found for package name 'com.example.app'"},
        {GradleBuild.googleServices("com.example.app", "", "KEY"),
            "There is no valid app id in the google-services.json file!"},
        {GradleBuild.googleServices("com.example.app", "1:5:android:app", "KEY")
            .replace("\"current_key\"", "\"other_key\""),
            "Missing api_key/current_key object in google-services.json"}};
    for (String[] googleServicesAndMessage : cases) {
      mBuild.write("google-services.json", googleServicesAndMessage[0]);
      assertFails(googleServicesAndMessage[1], mServiceAccount, MAPPING_PATH, VERSION, PACKAGE);
    }
    assertEquals(0, mService.requests.get());
  }

  @Test
  public void serviceFailuresFailTheBuild() throws Exception {
    writeArchivedApp(true);
    mBuild.write("empty.txt", "");
    assertFails("Unable to upload mapping file. The uploaded mapping file is empty",
        mServiceAccount, "-PFirebaseCrashMappingFilePath=empty.txt", VERSION, PACKAGE);

    String key = Files.asCharSource(mService.serviceAccountFile, Charsets.UTF_8).read();
    mBuild.write("bad-key.json", key.replaceFirst("\"private_key\":\"[^\"]*\"",
        "\"private_key\":\"-----BEGIN PRIVATE KEY-----\\\\nAAAA\\\\n-----END PRIVATE KEY-----\""));
    assertFails("Unable to upload mapping file. Check that service account file is valid.",
        "-PFirebaseServiceAccountFilePath=bad-key.json", MAPPING_PATH, VERSION, PACKAGE);
    assertTrue(mService.mappings.isEmpty());
  }
}
