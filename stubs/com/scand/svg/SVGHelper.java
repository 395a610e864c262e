/*
 * Stand-in for the scand SVG helper (com.scand.svg), which no registry serves: written from the
 * project's callers (view.StaticImageView). It hands the parsing and drawing on to AndroidSVG
 * (com.caverock:androidsvg).
 */
package com.scand.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SVGHelper {

    public static Loader noContext() {
        return new Loader();
    }

    /**
     * What to draw and how big. The base bounds stand for the document's size when it states no
     * size of its own (nor a viewBox); the request bounds are the bitmap's. With the aspect ratio
     * kept, the bitmap is the largest that fits in the request bounds with the document's shape.
     */
    public static class Loader {
        private File file;
        private int baseWidth, baseHeight, requestWidth, requestHeight;
        private boolean keepAspectRatio;

        public Loader open(File file) {
            this.file = file;
            return this;
        }

        public Loader setBaseBounds(int width, int height) {
            baseWidth = width;
            baseHeight = height;
            return this;
        }

        public Loader setRequestBounds(int width, int height) {
            requestWidth = width;
            requestHeight = height;
            return this;
        }

        public Loader setKeepAspectRatio(boolean keep) {
            keepAspectRatio = keep;
            return this;
        }

        public Bitmap getBitmap() throws IOException {
            SVG svg;
            try (InputStream in = new FileInputStream(file)) {
                svg = SVG.getFromInputStream(in);
            } catch (com.caverock.androidsvg.SVGParseException e) {
                throw new IOException("not a readable SVG: " + file, e);
            }
            RectF box = svg.getDocumentViewBox();
            float docWidth = svg.getDocumentWidth(), docHeight = svg.getDocumentHeight();
            if (docWidth <= 0 || docHeight <= 0) {
                docWidth = box != null ? box.width() : baseWidth;
                docHeight = box != null ? box.height() : baseHeight;
            }
            if (box == null && docWidth > 0 && docHeight > 0) {
                svg.setDocumentViewBox(0, 0, docWidth, docHeight);
            }
            int width = requestWidth > 0 ? requestWidth : Math.round(docWidth);
            int height = requestHeight > 0 ? requestHeight : Math.round(docHeight);
            if (keepAspectRatio && docWidth > 0 && docHeight > 0) {
                float scale = Math.min(width / docWidth, height / docHeight);
                width = Math.round(docWidth * scale);
                height = Math.round(docHeight * scale);
            }
            if (width <= 0 || height <= 0) {
                throw new IOException("no size to draw " + file + " at");
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            RenderOptions options = RenderOptions.create()
                    .viewPort(0, 0, width, height)
                    .preserveAspectRatio(keepAspectRatio ? PreserveAspectRatio.LETTERBOX : PreserveAspectRatio.STRETCH);
            svg.renderToCanvas(new Canvas(bitmap), options);
            return bitmap;
        }
    }
}
