/*
 * Describes one image file in a package, with its timestamp and SHA-512 digest.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

public class PackageFile {
    @SerializedName("ImageFile")
    public String imageFile;

    @SerializedName("Timestamp")
    public long timestamp;

    @SerializedName("Sha512")
    public String sha512;
}
