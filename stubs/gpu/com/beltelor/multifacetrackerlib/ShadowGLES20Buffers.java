// Stand-in for the GPU (not rebuilt), for the tests and the example only: Robolectric's ShadowGLES20
// hands out texture, framebuffer, shader and program names, but glGenBuffers leaves 0. This shadow
// adds buffer names, increasing from 1. Registered with shadows= in robolectric.properties.
package com.beltelor.multifacetrackerlib;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGLES20Buffers extends ShadowGLES20 {
    private static int bufferCount = 0;

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = ++bufferCount;
        }
    }
}
