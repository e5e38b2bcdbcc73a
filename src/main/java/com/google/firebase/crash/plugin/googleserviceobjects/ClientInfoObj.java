/*
 * Gson binding for client_info; it exposes mobilesdk_app_id as the app id, along with the nested
 * android_client_info block.
 */
package com.google.firebase.crash.plugin.googleserviceobjects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ClientInfoObj {
  @SerializedName("mobilesdk_app_id")
  private String mMobilesdkAppId;
  @SerializedName("android_client_info")
  private AndroidClientInfo mAndroidClientInfo;

  public String getAppId(){
    return mMobilesdkAppId;
  }

  public AndroidClientInfo getAndroidClientInfo(){
    return mAndroidClientInfo;
  }
}
