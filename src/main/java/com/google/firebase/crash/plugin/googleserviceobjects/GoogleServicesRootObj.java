/*
 * Gson root of google-services.json; getClients returns the client array, or null when the key is
 * missing.
 */
package com.google.firebase.crash.plugin.googleserviceobjects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class GoogleServicesRootObj{
  @SerializedName("client")
  private ClientObj[] mClient;

  public ClientObj[] getClients(){
    return mClient;
  }
}
