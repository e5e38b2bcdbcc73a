/*
 * Gson binding for one client entry, holding its client_info block and api_key array; fields stay
 * null when the JSON lacks those keys.
 */
package com.google.firebase.crash.plugin.googleserviceobjects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ClientObj {
  @SerializedName("client_info")
  private ClientInfoObj mClientInfo;
  @SerializedName("api_key")
  private ApiKeyObj[] mApiKey;

  public ApiKeyObj[] getApiKeyObj() {
    return mApiKey;
  }

  public ClientInfoObj getClientInfoObj() {
    return mClientInfo;
  }
}
