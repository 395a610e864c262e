/*
 * detectInImage decodes each frame with ZXing on one background thread and wraps a hit in an ML
 * Kit Barcode through the ZxingBarcode adapter. onSuccess adds a BarcodeGraphic for each barcode
 * to the overlay, then hands the list to the listener; onFailure logs the error and passes it on.
 * A single MultiFormatReader is shared by every frame. It is used only on the decode thread and
 * reset after each frame. stop() shuts that thread down.
 */
package com.soldavan.player.mlkit.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.soldavan.player.mlkit.common.FrameMetadata;
import com.soldavan.player.mlkit.common.GraphicOverlay;
import com.soldavan.player.mlkit.common.VisionProcessorBase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds barcodes in camera frames (decoded with ZXing), outlines them on the overlay and hands
 * them to the listener as ML Kit barcodes.
 */
public class BarcodeScannerProcessor extends VisionProcessorBase<List<Barcode>> {

    private static final String TAG = "BarcodeProcessor";

    /** Called on the main thread for every analysed frame. */
    public interface BarcodeResultListener {
        /**
         * The list is empty for frames where nothing was found or the code could not be read; it
         * holds at most one barcode.
         */
        void onSuccess(List<Barcode> barcodes, GraphicOverlay graphicOverlay);

        void onFailure(Exception e);
    }

    /**
     * A single thread means frames are decoded one after another, and the stateful reader is never
     * used by two threads at once.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Optional; when null, results are still drawn on the overlay but go nowhere else.
     */
    private BarcodeResultListener barcodeResultListener;

    public BarcodeScannerProcessor(Context context) {
        super(context, true);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricts the reader to the keys of FORMATS. Static fields are set up when the class
        // loads, so the map is already full here even though it is declared further down.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(FORMATS.keySet()));
        reader.setHints(hints);
    }

    public void setBarcodeResultListener(BarcodeResultListener barcodeResultListener) {
        this.barcodeResultListener = barcodeResultListener;
    }

    @Override
    public void stop() {
        super.stop();
        // shutdown lets decodes already queued run to the end but takes no new ones.
        decodeExecutor.shutdown();
    }

    @Override
    protected Task<List<Barcode>> detectInImage(InputImage image) {
        // Tasks.call runs decode on the executor and completes the Task with its list or with the
        // exception it throws.
        return Tasks.call(decodeExecutor, () -> decode(image));
    }

    private List<Barcode> decode(InputImage image) {
        ByteBuffer buffer = image.getByteBuffer();
        byte[] nv21;
        // The backing array is used directly only if it starts at offset 0, because the luminance
        // source reads from index 0. Otherwise the bytes from 0 to the limit are copied. The copy
        // is made from a duplicate, so the image buffer's own position is left unchanged.
        if (buffer.hasArray() && buffer.arrayOffset() == 0) {
            nv21 = buffer.array();
        } else {
            ByteBuffer copy = buffer.duplicate();
            copy.rewind();
            nv21 = new byte[copy.limit()];
            copy.get(nv21);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The whole frame is the crop, and it is not mirrored. Only the first width*height bytes
        // (the Y plane of NV21) are read as luminance, in the sensor's orientation.
        LuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        Result result;
        try {
            // decodeWithState keeps the hints set in the constructor; HybridBinarizer turns the
            // luminance into black and white.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // NotFoundException is a subclass of ReaderException, so it must be caught first. It
            // is the normal case of a frame with no barcode.
            return Collections.emptyList();
        } catch (ReaderException e) {
            // Found but unreadable (checksum or format error): nothing to report for this frame.
            Log.d(TAG, "Barcode could not be read: " + e);
            return Collections.emptyList();
        } finally {
            // In finally, so the reader is reset after every frame whether it decoded, missed or
            // failed.
            reader.reset();
        }
        List<Barcode> barcodes = new ArrayList<>();
        // Rotation is passed so that the corner points can be turned into upright coordinates.
        barcodes.add(new Barcode(new ZxingBarcode(result, width, height, image.getRotationDegrees())));
        return barcodes;
    }

    @Override
    protected void onSuccess(List<Barcode> barcodes, GraphicOverlay graphicOverlay, FrameMetadata frameMetadata, Bitmap originalCameraImage) {
        for (Barcode barcode : barcodes) {
            // Every barcode is drawn before the listener is told, so the listener receives an
            // overlay that already holds the graphics.
            graphicOverlay.add(new BarcodeGraphic(graphicOverlay, barcode));
        }
        if (barcodeResultListener != null) {
            barcodeResultListener.onSuccess(barcodes, graphicOverlay);
        }
    }

    @Override
    protected void onFailure(Exception e) {
        Log.w(TAG, "Barcode detection failed", e);
        if (barcodeResultListener != null) {
            barcodeResultListener.onFailure(e);
        }
    }

    /** ZXing formats looked for, and their ML Kit codes. */
    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

    static {
        FORMATS.put(BarcodeFormat.AZTEC, Barcode.FORMAT_AZTEC);
        FORMATS.put(BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR);
        FORMATS.put(BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39);
        FORMATS.put(BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93);
        FORMATS.put(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX);
        FORMATS.put(BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8);
        FORMATS.put(BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13);
        FORMATS.put(BarcodeFormat.ITF, Barcode.FORMAT_ITF);
        FORMATS.put(BarcodeFormat.PDF_417, Barcode.FORMAT_PDF417);
        FORMATS.put(BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE);
        FORMATS.put(BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A);
        FORMATS.put(BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E);
    }

    /**
     * A ZXing result as ML Kit's barcode source. Points are given in the upright image, as ML Kit
     * gives them; the structured values (contact, Wi-Fi, ...) are not parsed out.
     */
    private static final class ZxingBarcode implements BarcodeSource {
        private final Result result;
        private final Point[] cornerPoints;

        /**
         * Null points are skipped, and the order of the rest is kept. An empty result leaves
         * cornerPoints as an empty array, never null.
         */
        ZxingBarcode(Result result, int width, int height, int rotation) {
            this.result = result;
            ResultPoint[] points = result.getResultPoints();
            List<Point> upright = new ArrayList<>();
            if (points != null) {
                for (ResultPoint p : points) {
                    if (p != null) {
                        // ZXing's float coordinates are rounded to whole pixels before rotation.
                        upright.add(rotate(Math.round(p.getX()), Math.round(p.getY()), width, height, rotation));
                    }
                }
            }
            cornerPoints = upright.toArray(new Point[0]);
        }

        /**
         * Maps a point in the sensor image to the upright image, which is height wide after a 90
         * or 270 turn. For width 640, height 480 and point (10, 20): 90 gives (459, 10), 180 gives
         * (629, 459) and 270 gives (20, 629). Any other rotation returns the point unchanged.
         */
        private static Point rotate(int x, int y, int width, int height, int rotation) {
            switch (rotation) {
                case 90:
                    return new Point(height - 1 - y, x);
                case 180:
                    return new Point(width - 1 - x, height - 1 - y);
                case 270:
                    return new Point(y, width - 1 - x);
                default:
                    return new Point(x, y);
            }
        }

        @Override
        public int getFormat() {
            // A format missing from the map gives FORMAT_UNKNOWN rather than throwing.
            Integer format = FORMATS.get(result.getBarcodeFormat());
            return format != null ? format : Barcode.FORMAT_UNKNOWN;
        }

        @Override
        public int getValueType() {
            // The text is parsed again on each call, nothing is cached, and ZXing types not listed
            // below give TYPE_UNKNOWN.
            ParsedResultType type = ResultParser.parseResult(result).getType();
            switch (type) {
                case ADDRESSBOOK:
                    return Barcode.TYPE_CONTACT_INFO;
                case EMAIL_ADDRESS:
                    return Barcode.TYPE_EMAIL;
                case ISBN:
                    return Barcode.TYPE_ISBN;
                case TEL:
                    return Barcode.TYPE_PHONE;
                case PRODUCT:
                    return Barcode.TYPE_PRODUCT;
                case SMS:
                    return Barcode.TYPE_SMS;
                case URI:
                    return Barcode.TYPE_URL;
                case WIFI:
                    return Barcode.TYPE_WIFI;
                case GEO:
                    return Barcode.TYPE_GEO;
                case CALENDAR:
                    return Barcode.TYPE_CALENDAR_EVENT;
                case TEXT:
                    return Barcode.TYPE_TEXT;
                default:
                    return Barcode.TYPE_UNKNOWN;
            }
        }

        @Override
        public Rect getBoundingBox() {
            // With no points there is no box, and BarcodeGraphic then draws nothing for this
            // barcode.
            if (cornerPoints.length == 0) {
                return null;
            }
            // Starts as an empty rect at the first point and grows by union to take in every
            // point. Points (10, 40) and (50, 20) give left 10, top 20, right 50, bottom 40.
            Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
            for (Point p : cornerPoints) {
                box.union(p.x, p.y);
            }
            return box;
        }

        @Override
        public Point[] getCornerPoints() {
            // A copy, so callers cannot change the stored points; null rather than an empty array
            // when there are none.
            return cornerPoints.length > 0 ? cornerPoints.clone() : null;
        }

        @Override
        public String getDisplayValue() {
            // Parsed from the text on each call.
            return ResultParser.parseResult(result).getDisplayResult();
        }

        @Override
        public String getRawValue() {
            // The raw text exactly as ZXing decoded it.
            return result.getText();
        }

        @Override
        public byte[] getRawBytes() {
            return result.getRawBytes();
        }

        @Override
        public Barcode.CalendarEvent getCalendarEvent() {
            // The structured values are not parsed out, so every typed accessor from here down
            // returns null.
            return null;
        }

        @Override
        public Barcode.ContactInfo getContactInfo() {
            return null;
        }

        @Override
        public Barcode.DriverLicense getDriverLicense() {
            return null;
        }

        @Override
        public Barcode.Email getEmail() {
            return null;
        }

        @Override
        public Barcode.GeoPoint getGeoPoint() {
            return null;
        }

        @Override
        public Barcode.Phone getPhone() {
            return null;
        }

        @Override
        public Barcode.Sms getSms() {
            return null;
        }

        @Override
        public Barcode.UrlBookmark getUrl() {
            return null;
        }

        @Override
        public Barcode.WiFi getWifi() {
            return null;
        }
    }

    /** Outlines one barcode and writes its value under it. */
    private static final class BarcodeGraphic extends GraphicOverlay.Graphic {
        /**
         * Draws through the Barcode wrapper, so it reads the box and value given by ZxingBarcode.
         */
        private final Barcode barcode;
        private final Paint boxPaint = new Paint();
        private final Paint textPaint = new Paint();

        BarcodeGraphic(GraphicOverlay overlay, Barcode barcode) {
            super(overlay);
            this.barcode = barcode;
            boxPaint.setColor(Color.GREEN);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(4.0f);
            textPaint.setColor(Color.GREEN);
            textPaint.setTextSize(36.0f);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect box = barcode.getBoundingBox();
            // Barcodes without corner points have no box and are skipped.
            if (box == null) {
                return;
            }
            RectF rect = new RectF(box);
            // The box is in image coordinates; the Graphic's transformation matrix maps it into
            // overlay coordinates before it is drawn.
            getTransformationMatrix().mapRect(rect);
            canvas.drawRect(rect, boxPaint);
            if (barcode.getRawValue() != null) {
                // The text baseline sits one text size below the box's bottom edge, so the value
                // is written beneath the outline.
                canvas.drawText(barcode.getRawValue(), rect.left, rect.bottom + textPaint.getTextSize(), textPaint);
            }
        }
    }
}
