package com.beltelor.multifacetrackerlib;

import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

public class CamExtensions {
    public static boolean verboseMode;
    private static final String TAG = "Unity-UlsCamera";

    public static void Verbose(boolean vMode)  {
        verboseMode = vMode;
    }

    public static void LogVerbose(String message) {
        // Only logs after Verbose(true) has been called.
        if (verboseMode) {
            Log("Logging: " + message);
        }
    }

    public static void Log (String message) {
        Log.d(TAG, message);
    }


    /**
     * Writes the default display's rotation as degrees into orientation[0], which must hold at
     * least one element. ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270 and
     * ROTATION_270 gives 180. Any other value leaves orientation[0] unchanged.
     */
    public static  void GetOrientation (int[] orientation ) {

        //> Getting current orientation of the default display
        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0 :
                orientation[0] = 90;
                break;
            case Surface.ROTATION_90:
                orientation[0] = 0;
                break;
            case Surface.ROTATION_180:
                orientation[0] = 270;
                break;
            case Surface.ROTATION_270:
                orientation[0] = 180;
                break;
        }
    }
}
