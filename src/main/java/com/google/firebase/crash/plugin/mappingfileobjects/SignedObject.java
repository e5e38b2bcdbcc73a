/*
 * Holds an upload URL and upload key read by Gson from the JSON keys named on each field; a field
 * stays null if its key is absent.
 */
package com.google.firebase.crash.plugin.mappingfileobjects;

import com.google.gson.annotations.SerializedName;

public class SignedObject {
    @SerializedName("uploadUrl")
    private String mUploadUrl;
    @SerializedName("uploadKey")
    private String mUploadKey;

    public String getUploadUrl() {
        return mUploadUrl;
    }

    public String getUploadKey() {
        return mUploadKey;
    }
}
