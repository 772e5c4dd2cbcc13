package com.beltelor.multifacetrackerlib;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

/**
 * Opens the camera that previews into CamRendering's SurfaceTexture and keeps the finished frame
 * that CamRendering hands on, where Unity's scripts read it. Unity's scripts create it before
 * CamRendering.InitializePipeline(); a camera switch is instance.frontalCamera = ... followed by
 * CamRendering.ResetPipeline().
 */
public class UlsCamera {
    public static UlsCamera instance;

    //> Wanted camera and preview size; the size is set to the one the camera gives
    public boolean frontalCamera;
    public int previewWidth, previewHeight;

    //> The last frame handed on by CamRendering
    public int textureId, textureWidth, textureHeight, textureRotation;

    Camera camera;
    SurfaceTexture surfaceTexture;

    public UlsCamera (boolean frontalCamera, int previewWidth, int previewHeight) {
        this.frontalCamera = frontalCamera;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        instance = this;
    }

    /* Opens the camera and previews into the given external texture */
    static void OnCreatedSurfaceTexture (int texture) {
        // ResetPipeline calls this again, so the camera of the last call goes first.
        instance.ReleaseCamera();

        int facing = instance.frontalCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                instance.OpenCamera(id, texture);
                return;
            }
        }
        CamExtensions.Log("Error: No " + (instance.frontalCamera ? "frontal" : "back") + " camera found");
    }

    static void UpdateSurfaceTexture () {
        if (instance != null && instance.surfaceTexture != null) {
            instance.surfaceTexture.updateTexImage();
        }
    }

    /* Keeps the finished frame for Unity's scripts */
    static void UpdateTexture (int width, int height, int texture, int rotation) {
        if (instance == null) { return; }

        instance.textureWidth = width;
        instance.textureHeight = height;
        instance.textureId = texture;
        instance.textureRotation = rotation;
    }

    static void Tracker_Dispose () {
        if (instance == null) { return; }

        instance.ReleaseCamera();
        instance = null;
    }

    void OpenCamera (int id, int texture) {
        camera = Camera.open(id);

        //> Preview size: the supported one closest to the wanted size
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || SizeDistance(size) < SizeDistance(best)) { best = size; }
        }
        previewWidth = best.width;
        previewHeight = best.height;
        parameters.setPreviewSize(previewWidth, previewHeight);
        camera.setParameters(parameters);

        //> Preview into the external texture; each frame lets CamRendering draw once
        surfaceTexture = new SurfaceTexture(texture);
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            CamExtensions.Log("Error: Camera preview texture failed: " + e.getMessage());
            ReleaseCamera();
            return;
        }
        camera.setPreviewCallback((data, cam) -> CamRendering.waitForTrackerUpdate = false);
        camera.startPreview();

        CamExtensions.Log("Opened camera " + id + " at " + previewWidth + "x" + previewHeight);
    }

    int SizeDistance (Camera.Size size) {
        return Math.abs(size.width - previewWidth) + Math.abs(size.height - previewHeight);
    }

    void ReleaseCamera () {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
