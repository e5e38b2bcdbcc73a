/*
 * Gson binding for one api_key entry; only current_key is read from it.
 */
package com.google.firebase.crash.plugin.googleserviceobjects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ApiKeyObj{
  @SerializedName("current_key")
  private String mCurrentKey;

  public String getCurrentKey(){
    return mCurrentKey;
  }
}
