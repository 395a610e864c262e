package com.soldavan.player.view.internal;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * Accepts possible result points and discards them; the constructor argument is not kept.
 */
final class ViewfinderResultPointCallback implements ResultPointCallback {

    ViewfinderResultPointCallback(BarcodeScannerViewZX viewfinderView) {
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
    }
}
