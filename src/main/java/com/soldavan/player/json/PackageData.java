/*
 * Lists a package's contents: per-module web app manifests and image files. Both lists default to
 * empty when their keys are absent.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PackageData {
    @SerializedName("WebappManifests")
    public List<WebappManifest> webappManifests = new ArrayList<>();

    @SerializedName("Files")
    public List<PackageFile> files = new ArrayList<>();
}
