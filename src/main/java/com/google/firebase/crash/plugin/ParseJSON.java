/*
 * Static helpers over the parsed google-services.json objects. getClientForPackageName selects the
 * client entry for a package, and the other two read that client's app id and first API key. The
 * lookup tolerates nulls at each nesting level and returns null when nothing matches. The
 * extractors instead throw GradleException when their value is absent.
 */
package com.google.firebase.crash.plugin;

import com.google.common.base.Strings;
import com.google.firebase.crash.plugin.googleserviceobjects.AndroidClientInfo;
import com.google.firebase.crash.plugin.googleserviceobjects.ApiKeyObj;
import com.google.firebase.crash.plugin.googleserviceobjects.ClientInfoObj;
import com.google.firebase.crash.plugin.googleserviceobjects.ClientObj;
import com.google.firebase.crash.plugin.googleserviceobjects.GoogleServicesRootObj;

import org.gradle.api.GradleException;

public class ParseJSON {

  /**
   * Given a {@link GoogleServicesRootObj} and a package name, returns the
   * {@link ClientObj} whose {@link AndroidClientInfo} package name matches
   * the given packageNameToFind.
   * @param rootObj
   * @param packageNameToFind
   * @return the matching {@link ClientObj} in the {@link GoogleServicesRootObj}.
   * Returns null if no ClientObj was found.
   */
  public static ClientObj getClientForPackageName(GoogleServicesRootObj rootObj,
      String packageNameToFind) {
    if (rootObj != null) {
      ClientObj[] clientArray = rootObj.getClients();
      for (int i = 0; i < clientArray.length; i++) {
        ClientObj clientObj = clientArray[i];
        if (clientObj != null) {
          ClientInfoObj clientInfoObject = clientObj.getClientInfoObj();
          if (clientInfoObject != null) {
            AndroidClientInfo androidClientInfo = clientInfoObject.getAndroidClientInfo();
            if (androidClientInfo != null) {
              String packageName = androidClientInfo.getPackageName();
              // The match is exact and case-sensitive, and packageNameToFind must be non-null
              // because equals is called on it; with duplicate package names the earliest client
              // wins.
              if (packageName != null && packageNameToFind.equals(packageName)) {
                return clientObj;
              }
            }
          }
        }
      }
    }
    return null;
  }

  public static String parseGoogleAppId(ClientObj clientObj) throws GradleException {
    // clientObj and its client info must be non-null here, so callers should pass a result of
    // getClientForPackageName only after checking it for null.
    ClientInfoObj clientInfoObj = clientObj.getClientInfoObj();
    String googleAppId = clientInfoObj.getAppId();
    // An empty app id counts as missing, the same as null.
    if (!Strings.isNullOrEmpty(googleAppId)) {
      return googleAppId;
    }
    throw new GradleException("There is no valid app id in the "
        + FirebaseCrashPlugin.JSON_FILE_NAME + " file!");
  }

  public static String parseGoogleApiKey(ClientObj clientObj) throws GradleException {
    ApiKeyObj[] apiKeys = clientObj.getApiKeyObj();
    if (apiKeys != null) {
      // Returns the first non-null current key, skipping null entries; unlike the app id, an empty
      // key string is accepted.
      for (int k = 0; k < apiKeys.length; k++) {
        if (apiKeys[k] != null) {
          String currentKey = apiKeys[k].getCurrentKey();
          if (currentKey != null) {
            return currentKey;
          }
        }
      }
    }
    throw new GradleException("Missing api_key/current_key object in "
        + FirebaseCrashPlugin.JSON_FILE_NAME);
  }
}
