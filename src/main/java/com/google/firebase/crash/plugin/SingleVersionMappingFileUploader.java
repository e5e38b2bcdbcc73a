package com.google.firebase.crash.plugin;

import com.google.firebase.crash.plugin.logging.Logging;
import com.google.firebase.crash.plugin.mappingfileobjects.SignedObject;
import com.google.firebase.crash.plugin.mappingfileobjects.UploadMappingResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.gradle.api.GradleException;

/**
 * The class which uploads the Proguard mapping file to the Firebase Crash Service
 * involves three steps.
 *
 * 1. A POST request is sent to get the upload location, which provides
 * the upload_url and upload_key. These are used in the next steps to upload the files.
 *
 * 2. A PUT request is sent to a link provided by upload_url, which uploads the proguard
 * mapping file.
 *
 * 3. A POST request is sent to a link on google apis to update the proguard mapping with
 * some additional information.
 *
 */
public class SingleVersionMappingFileUploader {
  /**
   * Shared with the caller and mutated. It must hold "api_key" and "app_name" on entry. Step 1
   * writes "upload_url" and "upload_key", overwriting them on every call.
   */
  private Map<String, String> mResValues;
  private String mMappingFilePath;
  private File mServiceAccountFile;
  private NetworkConnectionProvider mNetworkConnectionProvider;
  private Logging mLogger;
  /**
   * Per-call state, set at the start of uploadMappingFile and read by the upsert body and the
   * success log.
   */
  private String mVariantName;
  private int mAppVersion;

  /**
   * The service's address; the system property FirebaseCrashBaseUrl points it elsewhere, e.g.
   * gradle -DFirebaseCrashBaseUrl=http://127.0.0.1:8089 ...
   */
  private static final String BASE_URL = System.getProperty("FirebaseCrashBaseUrl",
      "https://mobilecrashreporting.googleapis.com");
  private static final String VERSION_NUM = "/v1/";
  /**
   * Sent as symbol_type in the upsert body.
   */
  private static final int PG_SYMBOL_TYPE = 1;

  public SingleVersionMappingFileUploader(Map<String, String> resValues,
      String mappingFilePath, Logging logging, File serviceAccountFile,
      NetworkConnectionProvider networkConnectionProvider) {
    mResValues = resValues;
    mMappingFilePath = mappingFilePath;
    mLogger = logging;
    mServiceAccountFile = serviceAccountFile;
    mNetworkConnectionProvider = networkConnectionProvider;
  }

  /**
   * Runs the 3 steps to upload the mapping file to the firebase crash service
   * @param appVersion the version code of the app associated with the proguard mapping file.
   * @param variantName the name of a group of build options, like release or debug, that
   * guide the build and deployment process.
   */
  public void uploadMappingFile(int appVersion, String variantName) {
    mAppVersion = appVersion;
    mVariantName = variantName;

    // POST request to get the uploadUrl and uploadKey.
    URL url = constructSignedUrlConnectionUrl();
    String signedUrlRes =
        mNetworkConnectionProvider.getSignedUrlKey(url, mServiceAccountFile);
    // Must run before the next two steps, which read upload_url and upload_key from mResValues.
    parseSignedUrlResponse(signedUrlRes);

    // PUT request to upload the proguard mapping file using the uploadUrl.
    url = constructUploadMappingConnectionUrl();
    // The path is not checked here. A missing file fails inside the PUT and is reported as an
    // upload error.
    File file = new File(mMappingFilePath);
    mNetworkConnectionProvider.uploadFile(url, file, mServiceAccountFile);

    // POST request to google api to update the proguard mapping file.
    url = constructUpdateMappingConnectionUrl();
    String proguardMapping = constructUpsertJSON();
    String response = mNetworkConnectionProvider.updateMapping(url, proguardMapping,
        mServiceAccountFile);
    parseUpdateMapping(response);
  }

  /**
   * Formats and constructs the JSON to send with the update mapping POST request
   */
  private String constructUpsertJSON() {
    // With upload key K and version 42 this gives
    // {"upload_key":"K","symbol_file_mapping":{"symbol_type":1,"app_version":"42"}}.
    JsonObject upsertObject = new JsonObject();
    JsonObject symbolFileMappingObject = new JsonObject();

    symbolFileMappingObject.addProperty("symbol_type", PG_SYMBOL_TYPE);
    // The version is sent as a JSON string, not a number.
    symbolFileMappingObject.addProperty("app_version", String.valueOf(mAppVersion));
    upsertObject.addProperty("upload_key", mResValues.get(UploadProguardMappingTask.UPLOAD_KEY));
    upsertObject.add("symbol_file_mapping", symbolFileMappingObject);

    return upsertObject.toString();
  }

  /**
   * Constructs the URL for the first POST request to get the signed url and upload key.
   */
  private URL constructSignedUrlConnectionUrl() throws GradleException {
    try {
      String encodedApiKey =
          URLEncoder.encode(mResValues.get(UploadProguardMappingTask.API_KEY), "UTF-8");
      return new URL(BASE_URL + VERSION_NUM +
          mResValues.get(UploadProguardMappingTask.APP_NAME) + "/symbolFileUploadLocation?key="
          + encodedApiKey);
    } catch (IOException e) {
      throw new GradleException("Unable to construct signed url to upload mapping file", e);
    }
  }

  /**
   * parses the response of sending the first POST request to get the upload url and key.
   */
  private void parseSignedUrlResponse(String response) throws GradleException {
    SignedObject obj = null;
    try {
      Gson gson = new Gson();
      // Gson returns null for empty input, hence the separate null check below.
      obj = gson.fromJson(response, SignedObject.class);
    } catch (JsonSyntaxException jsonSyntaxException) {
      throw new GradleException("Did not receive json signed url response from server",
          jsonSyntaxException);
    }
    if (obj == null) {
      throw new GradleException("Did not receive json signed url response from server");
    }
    // Missing fields in the response are stored as null.
    mResValues.put(UploadProguardMappingTask.UPLOAD_URL, obj.getUploadUrl());
    mResValues.put(UploadProguardMappingTask.UPLOAD_KEY, obj.getUploadKey());
  }

  /**
   * constructs the url to send the PUT request to upload the proguard mapping file.
   */
  private URL constructUploadMappingConnectionUrl() {
    try {
      // A malformed upload_url fails the build here, before any request is sent.
      return new URL(mResValues.get(UploadProguardMappingTask.UPLOAD_URL));
    } catch (IOException e) {
      throw new GradleException("Unable to construct url to upload mapping file", e);
    }
  }

  /**
   * parses the JSON response of the third step. If it is incorrect or the createTime
   * is null then an exception will be thrown. Otherwise, it is uploaded without error.
   */
  private void parseUpdateMapping(String response) throws GradleException {
    UploadMappingResponse responseObj = null;
    try {
      Gson gson = new Gson();
      responseObj = gson.fromJson(response, UploadMappingResponse.class);
    } catch (JsonSyntaxException syntaxException) {
      throw new GradleException("Did not receive json"
          + " response from server after uploading Proguard mapping file",
          syntaxException);
    }
    if (responseObj == null) {
      throw new GradleException("Did not receive json"
          + " response from server after uploading Proguard mapping file");
    }
    // A non-null createTime is the only success signal the response is checked for.
    String createTime = responseObj.getSymbolFileMapping() == null ? null
        : responseObj.getSymbolFileMapping().getCreateTime();
    if (createTime == null) {
      throw new GradleException("Unable to update mapping file");
    } else {
      mLogger.logQuiet("Successfully uploaded proguard mapping file for app " +
          mVariantName + " with versionCode: " + mAppVersion + "!");
    }
  }

  /**
   * constructs the url to send the POST request to google apis' update proguard mapping
   * endpoint.
   */
  private URL constructUpdateMappingConnectionUrl() {
    try {
      // Same base path and key as step 1; only the resource suffix differs.
      String encodedApiKey =
          URLEncoder.encode(mResValues.get(UploadProguardMappingTask.API_KEY), "UTF-8");
      return new URL(BASE_URL + VERSION_NUM +
          mResValues.get(UploadProguardMappingTask.APP_NAME) + "/symbolFileMappings:upsert?key="
          + encodedApiKey);
    } catch (IOException e) {
      throw new GradleException("Unable to construct url to upsert mapping file", e);
    }
  }
}
