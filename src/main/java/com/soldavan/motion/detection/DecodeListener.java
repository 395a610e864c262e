package com.soldavan.motion.detection;

/**
 * Told the text of a barcode found in a camera frame.
 */
public interface DecodeListener {
    void onDecode(String barcode);
}
