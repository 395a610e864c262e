/*
 * Lists the hashed file entries of one module's web app; the list defaults to empty when Entries
 * is absent.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WebappManifest {
    @SerializedName("ModuleId")
    public String moduleId;

    @SerializedName("Entries")
    public List<ManifestEntry> entries = new ArrayList<>();
}
