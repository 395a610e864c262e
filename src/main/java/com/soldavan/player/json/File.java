/*
 * Describes one downloadable media file from the schedule data. It also locates the local copy of
 * that file under the player's Media folder, named from the file's id and file name.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;
import com.soldavan.player.MainActivity;

public class File implements com.soldavan.player.api.File {
    public int id;

    @SerializedName("opaqueid")
    public String opaqueId;

    @SerializedName("filename")
    public String fileName;

    @SerializedName("startdate")
    public String startDate;

    @SerializedName("enddate")
    public String endDate;

    public String name;
    public String description;

    @SerializedName("mimetype")
    public String mimeType;

    @SerializedName("filesize")
    public int fileSize;

    public Gadget gadget;

    /**
     * Starts true for each new instance and stays true unless the parsed data or other code sets
     * it.
     */
    public boolean isDownloaded = true;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int getFileSize() {
        return fileSize;
    }

    @Override
    public java.io.File getMediaFile() {
        // Without a file name there is no local path to build, so callers must handle a null
        // result.
        if (fileName == null) return null;
        // Builds RevelRoot/Media/<id>!<fileName>. For example, id 42 and clip.mp4 give
        // Media/42!clip.mp4 under RevelRoot, so the same file name stored under two ids cannot
        // collide.
        return new java.io.File(MainActivity.RevelRoot, java.io.File.separator + "Media" + java.io.File.separator + String.valueOf(id) + "!" + fileName);
    }

    @Override
    public Gadget getGadget() {
        return gadget;
    }
}
