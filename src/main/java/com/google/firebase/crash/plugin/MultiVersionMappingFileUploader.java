package com.google.firebase.crash.plugin;

import java.util.Map;

/**
 * Calls {@link SingleVersionMappingFileUploader} once per app version/variant name.
 */
public class MultiVersionMappingFileUploader {
  private Map<String, Integer> mAppVersions;
  private SingleVersionMappingFileUploader mSingleVersionMappingFileUploader;

  public MultiVersionMappingFileUploader(Map<String, Integer> appVersions,
      SingleVersionMappingFileUploader singleVersionMappingFileUploader) {
    mAppVersions = appVersions;
    mSingleVersionMappingFileUploader = singleVersionMappingFileUploader;
  }

  /**
   * uploads each proguard mapping file to the Crash Service
   */
  public void upload() {
    // One uploader handles every entry in turn. A GradleException from one entry stops the rest.
    // HashMap keys come in no fixed order.
    for (String variantName : mAppVersions.keySet()) {
      mSingleVersionMappingFileUploader.uploadMappingFile(mAppVersions.get(variantName),
          variantName);
    }
  }
}
