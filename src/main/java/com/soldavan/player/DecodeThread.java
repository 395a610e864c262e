/*
 * Builds the decode hints once in the constructor. Once start() runs, run() prepares this thread's
 * Looper and creates a BarcodeScannerViewZX.DecodeHandler bound to it. Other threads reach that
 * handler through getHandler(), which blocks on a latch until run() has set it. The hints map is
 * filled only in the constructor and is then handed to the handler.
 */
package com.soldavan.player;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The ZXing scanner's decode thread: runs a looper whose handler decodes the frames sent to it.
 * With no formats given it looks for the common 1D and 2D formats.
 */
final class DecodeThread extends Thread {

    private final BarcodeScannerViewZX zxing;
    private final Map<DecodeHintType, Object> hints;
    /**
     * Counted down once the handler exists; getHandler() waits on it, so calling getHandler()
     * before start() blocks until the thread runs.
     */
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(BarcodeScannerViewZX zxing, Collection<BarcodeFormat> decodeFormats,
                 Map<DecodeHintType, ?> baseHints, String characterSet,
                 ResultPointCallback resultPointCallback) {
        super("DecodeThread");
        this.zxing = zxing;
        hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            // Copying into a new EnumMap leaves the caller's map unchanged; the entries put below
            // override any of the same keys from it.
            hints.putAll(baseHints);
        }
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
                    BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE,
                    BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.PDF_417);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        if (resultPointCallback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        }
    }

    /** Waits until the thread's looper runs. */
    Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // On interrupt the flag is restored and the field is returned as it stands, which may
            // still be null.
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new BarcodeScannerViewZX.DecodeHandler(zxing, hints);
        // Counted down before loop(), because loop() does not return while the thread serves
        // messages.
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
