package com.google.firebase.crash.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.CrashServiceStandIn;

/** Runs the upload tasks through real Gradle against the crash service stand-in. */
public class UploadTaskTest {
  private static final String MAPPING = "com.example.Foo -> a:\n    void bar() -> b\n";
  @Rule public TemporaryFolder mFolder = new TemporaryFolder();
  private CrashServiceStandIn mService;
  private GradleBuild mBuild;

  @Before
  public void startService() throws Exception {
    mService = new CrashServiceStandIn(0, mFolder.newFolder("service"));
    mBuild = new GradleBuild(mFolder.newFolder("project"));
  }

  @After
  public void stopService() {
    mService.stop();
  }

  private String upload(boolean succeeds, String task, String... properties) throws Exception {
    String[] args = new String[properties.length + 3];
    args[0] = task;
    args[1] = "-DFirebaseCrashBaseUrl=" + mService.baseUrl;
    args[2] = "-PFirebaseServiceAccountFilePath=" + mService.serviceAccountFile;
    System.arraycopy(properties, 0, args, 3, properties.length);
    return mBuild.run(succeeds, args);
  }

  private void assertUploaded(String output, String variant, String appId, String apiKey, int versionCode) {
    assertTrue(output, output.contains("Successfully uploaded proguard mapping "
        + "file for app " + variant + " with versionCode: " + versionCode + "!"));
    assertEquals(1, mService.mappings.size());
    CrashServiceStandIn.Mapping mapping = mService.mappings.get(0);
    assertEquals(appId, mapping.appId);
    assertEquals(apiKey, mapping.apiKey);
    assertEquals(String.valueOf(versionCode), mapping.versionCode);
    assertArrayEquals(MAPPING.getBytes(Charsets.UTF_8), mapping.file);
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

    String output = upload(true, "firebaseUploadFreeReleaseProguardMapping");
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

    String output = upload(true, ":app:firebaseUploadArchivedProguardMapping",
        "-PFirebaseCrashMappingFilePath=mapping.txt", "-PFirebaseCrashVersionCode=12",
        "-PFirebaseCrashPackageName=com.example.archived");
    assertUploaded(output, "archivedApp", "1:3:android:archived", "KEY", 12);
  }

  @Test
  public void archivedTaskUploadsWithGivenApiKeyAndAppId() throws Exception {
    mBuild.write("settings.gradle", "")
        .write("build.gradle", GradleBuild.app(
            "variant name: 'release', buildType: 'release', applicationId: 'com.example.app'"))
        .write("mapping.txt", MAPPING);

    String output = upload(true, "firebaseUploadArchivedProguardMapping",
        "-PFirebaseCrashMappingFilePath=" + new File(mBuild.mDir, "mapping.txt"),
        "-PFirebaseCrashVersionCode=7", "-PFirebaseCrashPackageName=com.example.app",
        "-PFirebaseCrashApiKey=GIVEN-KEY", "-PFirebaseCrashAppId=1:4:android:given");
    assertUploaded(output, "archivedApp", "1:4:android:given", "GIVEN-KEY", 7);
  }
}
