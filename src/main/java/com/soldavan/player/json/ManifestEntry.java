/*
 * Pairs a file path with its SHA-512 digest string, using the capitalised Path and Sha512 keys.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

public class ManifestEntry {
    @SerializedName("Path")
    public String path;

    @SerializedName("Sha512")
    public String sha512;

    /**
     * Lets code build entries directly, not only through JSON parsing.
     */
    public ManifestEntry(String path, String sha512) {
        this.path = path;
        this.sha512 = sha512;
    }
}
