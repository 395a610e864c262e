/*
 * Receives the scanner view and ZXing's possible result points, but keeps and draws neither.
 */
package com.soldavan.player;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

final class ViewfinderResultPointCallback implements ResultPointCallback {

    ViewfinderResultPointCallback(BarcodeScannerViewZX viewfinderView) {
    }

    public void foundPossibleResultPoint(ResultPoint point) {
    }

}
