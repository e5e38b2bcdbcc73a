/*
 * Holds a JSON response whose nested symbolFileMapping object Gson reads into SymbolFileMapping,
 * left null when that key is missing.
 */
package com.google.firebase.crash.plugin.mappingfileobjects;

import com.google.gson.annotations.SerializedName;

public class UploadMappingResponse {
    @SerializedName("symbolFileMapping")
    private SymbolFileMapping mSymbolFileMapping;

    public SymbolFileMapping getSymbolFileMapping() {
        return mSymbolFileMapping;
    }
}
