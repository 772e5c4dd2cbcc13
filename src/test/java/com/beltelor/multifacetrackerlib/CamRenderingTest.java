/*
 * Drives CamRendering and UlsCamera in the game's call order: construct a UlsCamera, which sets
 * the static instance, then call InitializePipeline, fire a camera frame, and call UpdatePipeline.
 * A frame is simulated with invokePreviewCallback, whose UlsCamera callback clears
 * CamRendering.waitForTrackerUpdate so that the next update may draw. setUp registers a back
 * camera as id 0 and a front camera as id 1. tearDown resets the static pipeline state that the
 * tests share. Error checks search the messages under the "Unity-UlsCamera" log tag.
 */
package com.beltelor.multifacetrackerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/** The pipeline as Unity's scripts drive it, on Robolectric's cameras (640x480 and 320x240). */
@RunWith(RobolectricTestRunner.class)
public class CamRenderingTest {

    @Before
    public void setUp() {
        UnityHostExample.AddCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        UnityHostExample.AddCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @After
    public void tearDown() {
        CamRendering.TerminatePipeline();
        // The preview callback sets this flag to false, so it is restored here to keep one test's
        // frame from letting the next test's first update draw.
        CamRendering.waitForTrackerUpdate = true;
    }

    @Test
    public void calculatesOrientationMatrix() {
        CamRendering.CalculateOrientationMatrix(90);

        // These are the expected entries for a quarter turn, compared within 1e-5 to allow for
        // float rounding.
        assertArrayEquals(new float[] {0f, 1f, -1f, 0f}, CamRendering.mOrientationM, 1e-5f);
    }

    @Test
    public void startsWithResourcesAndThePreviewingCamera() {
        // 1280x720 is not offered, so SizeDistance compares the sizes: 640x480 scores 640+240=880
        // and 320x240 scores 960+480=1440, so 640x480 is chosen and overwrites the wanted size.
        UlsCamera camera = new UlsCamera(true, 1280, 720);
        CamRendering.InitializePipeline();

        assertTrue(CamRendering.vertexBuffer[0] > 0 && CamRendering.textureBuffer[0] > 0);
        assertTrue(CamRendering.program > 0 && CamRendering.surfaceTexture[0] > 0);
        // With frontalCamera true, the facing scan picks id 1, the front camera added in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera.camera).isPreviewing());
        assertEquals(640, camera.previewWidth);
        assertEquals(480, camera.previewHeight);
    }

    @Test
    public void drawsOncePerCameraFrameAndHandsTheTextureOn() {
        UlsCamera camera = new UlsCamera(true, 640, 480);
        CamRendering._rotation = 270;
        CamRendering.InitializePipeline();
        CamRendering.UpdatePipeline();
        // Without a preview callback the flag stays true, so nothing is handed on and textureId
        // keeps its default of 0.
        assertEquals("no camera frame yet", 0, camera.textureId);

        shadowOf(camera.camera).invokePreviewCallback(new byte[0]);
        CamRendering.UpdatePipeline();

        assertTrue(CamRendering.previewTexture[0] > 0);
        assertEquals(CamRendering.previewTexture[0], camera.textureId);
        assertEquals(640, camera.textureWidth);
        assertEquals(480, camera.textureHeight);
        // The rotation handed on is the _rotation set before initialisation.
        assertEquals(270, camera.textureRotation);

        // Clearing textureId shows whether a second update without a new frame hands the texture
        // on again; it must not.
        camera.textureId = 0;
        CamRendering.UpdatePipeline();
        assertEquals("same camera frame", 0, camera.textureId);
        assertNoErrorLogged();
    }

    @Test
    public void switchesToTheOtherCameraOnReset() {
        UlsCamera camera = new UlsCamera(true, 640, 480);
        CamRendering.InitializePipeline();
        Camera front = camera.camera;

        camera.frontalCamera = false;
        // Reset reaches UlsCamera.OnCreatedSurfaceTexture, which releases the front camera before
        // scanning for a back one.
        CamRendering.ResetPipeline();

        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera.camera).isPreviewing());
        // The preview texture stays at 0 after the reset until a new frame has been drawn.
        assertEquals(0, CamRendering.previewTexture[0]);
        shadowOf(camera.camera).invokePreviewCallback(new byte[0]);
        CamRendering.UpdatePipeline();
        assertEquals(CamRendering.previewTexture[0], camera.textureId);
        assertNoErrorLogged();
    }

    @Test
    public void shutdownDeletesNamesAndReleasesTheCamera() {
        UlsCamera camera = new UlsCamera(true, 640, 480);
        CamRendering.InitializePipeline();
        // One frame is drawn first, so the frame-related names are nonzero before shutdown.
        shadowOf(camera.camera).invokePreviewCallback(new byte[0]);
        CamRendering.UpdatePipeline();
        Camera device = camera.camera;

        CamRendering.TerminatePipeline();

        assertTrue(shadowOf(device).isReleased());
        // Shutdown also clears the static instance.
        assertNull(UlsCamera.instance);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0}, new int[] {CamRendering.vertexBuffer[0],
                CamRendering.textureBuffer[0], CamRendering.surfaceTexture[0], CamRendering.frameBuffer[0],
                CamRendering.previewTexture[0], CamRendering.program});
    }

    @Test
    public void choosesTheClosestSupportedPreviewSize() {
        // The back camera is id 0. For a wanted size of 300x200, 320x240 scores 20+40=60 and
        // 640x480 scores 340+280=620, so 320x240 wins.
        UlsCamera camera = new UlsCamera(false, 300, 200);
        CamRendering.InitializePipeline();

        Camera.Size size = camera.camera.getParameters().getPreviewSize();
        assertEquals(320, size.width);
        assertEquals(240, size.height);
        assertEquals(320, camera.previewWidth);
    }

    @Test
    public void opensNothingWithoutACameraOfTheWantedFacing() {
        // setUp's cameras are cleared so that only a back camera exists; the scan then opens
        // nothing and logs an error.
        ShadowCamera.clearCameraInfo();
        UnityHostExample.AddCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        UlsCamera camera = new UlsCamera(true, 640, 480);
        CamRendering.InitializePipeline();

        assertNull(camera.camera);
        assertTrue(logged().contains("Error: No frontal camera found"));
    }

    @Test
    public void updateWithoutInstanceDrawsNothing() {
        // No UlsCamera is created here, so even with the flag cleared the update is expected to
        // reset it to true without making a preview texture.
        CamRendering.waitForTrackerUpdate = false;

        CamRendering.UpdatePipeline();

        assertTrue(CamRendering.waitForTrackerUpdate);
        assertEquals(0, CamRendering.previewTexture[0]);
    }

    static String logged() {
        StringBuilder text = new StringBuilder();
        // All messages under the tag are joined one per line, so contains() can search them.
        ShadowLog.getLogsForTag("Unity-UlsCamera").forEach(log -> text.append(log.msg).append('\n'));
        return text.toString();
    }

    static void assertNoErrorLogged() {
        // Passing the log as the failure message shows every line when an error is found.
        assertTrue(logged(), !logged().contains("Error"));
    }
}
