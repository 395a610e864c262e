/*
 * Receives ZXing's possible result points during decoding and discards them: the constructor
 * ignores its view argument, and the callback does nothing.
 */
package com.soldavan.player.view.internal;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.soldavan.player.BarcodeScannerViewZX;

public final class ViewfinderResultPointCallback implements ResultPointCallback {

    public ViewfinderResultPointCallback(BarcodeScannerViewZX viewfinderView) {
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
    }
}
