/*
 * Loads a label list and a memory-mapped model through create, then each recognizeImage call
 * scales the bitmap to the model's square size, packs its pixels into the input buffer, runs the
 * interpreter into a one-row score array and turns every score into a Recognition sorted by
 * confidence. The pixel array and the input buffer are allocated once per instance and refilled on
 * every call, so calls on one instance must not overlap.
 */
package com.soldavan.player.tflite;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An image classifier run by TensorFlow Lite from a model and a label list in the app's assets.
 * The model takes one square RGB image of {@code inputSize} pixels (bytes when quantized, else
 * floats scaled to [-1, 1]) and gives one score per label.
 */
public class TFLiteObjectDetectionAPIModel implements Classifier {

    /**
     * Stripped from label URIs so AssetManager gets a plain asset name.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";
    /**
     * With mean and std both 127.5, a channel value of 0 maps to -1, 127.5 to 0 and 255 to 1.
     */
    private static final float IMAGE_MEAN = 127.5f;
    private static final float IMAGE_STD = 127.5f;

    private final Interpreter interpreter;
    private final List<String> labels;
    private final int inputSize;
    private final boolean isQuantized;
    /**
     * One ARGB int per input pixel, reused by every call.
     */
    private final int[] pixels;
    /**
     * Three channels per pixel at 1 or 4 bytes each; for example, 224 px floats need 224*224*3*4 =
     * 602112 bytes. Native order is used so the interpreter reads the floats as written.
     */
    private final ByteBuffer input;

    private TFLiteObjectDetectionAPIModel(Interpreter interpreter, List<String> labels, int inputSize, boolean isQuantized) {
        this.interpreter = interpreter;
        this.labels = labels;
        this.inputSize = inputSize;
        this.isQuantized = isQuantized;
        this.pixels = new int[inputSize * inputSize];
        int bytesPerChannel = isQuantized ? 1 : 4;
        this.input = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * bytesPerChannel).order(ByteOrder.nativeOrder());
    }

    /**
     * @param modelFilename the model in the assets
     * @param labelsUri     the label list, one a line, as a {@code file:///android_asset/} URI or an
     *                      asset name
     * @throws IOException when the model or the labels cannot be read
     */
    public static Classifier create(AssetManager assetManager, String modelFilename, String labelsUri,
                                    int inputSize, boolean isQuantized) throws IOException {
        // Labels are read before the model, so an empty label file throws before anything is
        // mapped.
        List<String> labels = loadLabels(assetManager, labelsUri);
        ByteBuffer model = loadModel(assetManager, modelFilename);
        return new TFLiteObjectDetectionAPIModel(new Interpreter(model), labels, inputSize, isQuantized);
    }

    private static List<String> loadLabels(AssetManager assetManager, String labelsUri) throws IOException {
        String name = labelsUri.startsWith(ASSET_PREFIX) ? labelsUri.substring(ASSET_PREFIX.length()) : labelsUri;
        List<String> labels = new ArrayList<>();
        try (InputStream in = assetManager.open(name);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank or whitespace-only lines are skipped and the rest trimmed; a label's index
                // in this list becomes its Recognition id.
                if (!line.trim().isEmpty()) {
                    labels.add(line.trim());
                }
            }
        }
        if (labels.isEmpty()) {
            throw new IOException("No labels in " + labelsUri);
        }
        return labels;
    }

    private static ByteBuffer loadModel(AssetManager assetManager, String modelFilename) throws IOException {
        try (AssetFileDescriptor fd = assetManager.openFd(modelFilename);
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            FileChannel channel = in.getChannel();
            // Maps only the asset's byte range inside the package file, read-only; the mapping
            // stays valid after the channel and stream close.
            return channel.map(FileChannel.MapMode.READ_ONLY, fd.getStartOffset(), fd.getDeclaredLength());
        }
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        // Scaling, with bilinear filtering, happens only when the bitmap is not already inputSize
        // square.
        Bitmap scaled = bitmap.getWidth() == inputSize && bitmap.getHeight() == inputSize
                ? bitmap : Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true);
        scaled.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
        // Resets the position to 0 so each call overwrites the buffer from the start; otherwise
        // the second call would overflow it.
        input.rewind();
        for (int pixel : pixels) {
            // Alpha is dropped; only red, green and blue go to the model.
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            if (isQuantized) {
                // The cast keeps the low 8 bits, so 200 becomes -56 as a Java byte but reads as
                // 200 to a uint8 model.
                input.put((byte) r).put((byte) g).put((byte) b);
            } else {
                input.putFloat((r - IMAGE_MEAN) / IMAGE_STD)
                        .putFloat((g - IMAGE_MEAN) / IMAGE_STD)
                        .putFloat((b - IMAGE_MEAN) / IMAGE_STD);
            }
        }
        List<Recognition> recognitions = new ArrayList<>();
        if (isQuantized) {
            // Output shape is [1][labels.size()], so the model's output must have exactly one
            // score per label.
            byte[][] scores = new byte[1][labels.size()];
            interpreter.run(input, scores);
            for (int i = 0; i < labels.size(); i++) {
                // The byte is read unsigned and scaled to [0, 1]: 255 gives 1.0, 128 about 0.502.
                recognitions.add(new Recognition(String.valueOf(i), labels.get(i), (scores[0][i] & 0xff) / 255.0f, null));
            }
        } else {
            float[][] scores = new float[1][labels.size()];
            interpreter.run(input, scores);
            for (int i = 0; i < labels.size(); i++) {
                recognitions.add(new Recognition(String.valueOf(i), labels.get(i), scores[0][i], null));
            }
        }
        // Highest confidence first; List.sort is stable, so equal scores keep label order.
        recognitions.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        return recognitions;
    }
}
