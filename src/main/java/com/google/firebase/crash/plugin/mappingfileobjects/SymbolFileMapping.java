/*
 * Holds the createTime string read by Gson from a JSON object, kept as text and null if absent.
 */
package com.google.firebase.crash.plugin.mappingfileobjects;

import com.google.gson.annotations.SerializedName;

public class SymbolFileMapping {
    @SerializedName("createTime")
    private String mCreateTime;

    public String getCreateTime() {
        return mCreateTime;
    }
}
