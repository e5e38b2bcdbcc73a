/*
 * Gson binding for android_client_info; its package_name decides which client the task uses.
 */
package com.google.firebase.crash.plugin.googleserviceobjects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AndroidClientInfo {
  @SerializedName("package_name")
  private String mPackageName;

  public String getPackageName(){
    return mPackageName;
  }
}
