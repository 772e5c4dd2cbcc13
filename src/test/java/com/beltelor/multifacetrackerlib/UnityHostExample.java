/*
 * Plays the game's whole session and prints the log rather than asserting. It registers a back and
 * a front camera and rotates the display to 270. It reads the orientation into
 * CamRendering._rotation before InitializePipeline, then runs three frames. Next it switches to
 * the back camera by setting the flag and calling ResetPipeline, and finally shuts down. AddCamera
 * and Print are also used by CamRenderingTest.
 */
package com.beltelor.multifacetrackerlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part: the calls the game's scripts make, from start to shutdown, on a device with a
 * back and a front camera. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        //> The device
        AddCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        AddCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Sending ShadowLog to System.out makes the plug-in's log lines visible when the example
        // runs.
        ShadowLog.stream = System.out;

        //> What the game does
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // By the mapping CamExtensionsTest checks, ROTATION_270 yields 180 degrees.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        UnityPlayer.currentActivity = activity;

        CamExtensions.Verbose(true);
        UlsCamera camera = new UlsCamera(true, 1280, 720);
        // GetOrientation writes through a one-element array, which is seeded with the current
        // _rotation and copied back before initialisation.
        int[] rotation = {CamRendering._rotation};
        CamExtensions.GetOrientation(rotation);
        CamRendering._rotation = rotation[0];
        CamRendering.InitializePipeline();

        for (int frame = 0; frame < 3; frame++) {
            shadowOf(camera.camera).invokePreviewCallback(new byte[0]);
            CamRendering.UpdatePipeline();
            // The second update finds the flag set again and draws nothing, which shows one draw
            // per camera frame.
            CamRendering.UpdatePipeline();
            Print(camera);
        }

        //> Switch to the back camera
        camera.frontalCamera = false;
        // The flag change only takes effect on reset, after which camera.camera is the back
        // camera.
        CamRendering.ResetPipeline();
        shadowOf(camera.camera).invokePreviewCallback(new byte[0]);
        CamRendering.UpdatePipeline();
        Print(camera);

        CamRendering.TerminatePipeline();
    }

    static void AddCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Registering the info makes Camera.getNumberOfCameras and getCameraInfo report this id
        // and facing.
        ShadowCamera.addCameraInfo(id, info);
    }

    static void Print(UlsCamera camera) {
        // This goes through LogVerbose, so it prints only because Verbose(true) was set, and each
        // line gets the "Logging: " prefix.
        CamExtensions.LogVerbose("Unity got texture " + camera.textureId + " at " + camera.textureWidth
                + "x" + camera.textureHeight + ", rotation " + camera.textureRotation);
    }
}
