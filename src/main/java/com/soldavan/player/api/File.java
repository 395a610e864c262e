/*
 * Media file metadata, pairing a description and MIME type with its local java.io.File and its
 * Gadget.
 */
package com.soldavan.player.api;

public interface File {

    String getName();

    String getDescription();

    String getMimeType();

    java.io.File getMediaFile();

    int getFileSize();

    Gadget getGadget();
}
