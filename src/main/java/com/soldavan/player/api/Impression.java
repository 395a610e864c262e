/*
 * Set of detected faces, handed to OnImpressionListener and read once through its iterator.
 */
package com.soldavan.player.api;

import java.util.Iterator;

public interface Impression {
    Iterator<? extends FaceInfo> getFaces();
}
