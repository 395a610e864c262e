/*
 * Wraps a single EGLSurface made through a shared EglCore. Creation refuses a second surface until
 * the current one is released. Drawing and size calls forward to the core with the held surface.
 */
package com.soldavan.player.grafika;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * One EGL surface drawn with an {@link EglCore}; at most one at a time.
 */
public class EglSurfaceBase {

    /**
     * The core is supplied by the caller and is not released here; releaseEglSurface frees only
     * the surface.
     */
    protected EglCore mEglCore;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(EglCore eglCore) {
        mEglCore = eglCore;
    }

    /** @param surface a Surface or a SurfaceTexture */
    public void createWindowSurface(Object surface) {
        // To replace the surface, call releaseEglSurface first; otherwise this throws.
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        mEGLSurface = mEglCore.createWindowSurface(surface);
    }

    public void releaseEglSurface() {
        // Safe to call repeatedly: after the first call the field is EGL_NO_SURFACE and nothing
        // more is released.
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            mEglCore.releaseSurface(mEGLSurface);
            mEGLSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    public int getWidth() {
        // Width and height are asked of EGL on every call rather than stored.
        return mEglCore.querySurface(mEGLSurface, EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return mEglCore.querySurface(mEGLSurface, EGL14.EGL_HEIGHT);
    }
}
