// Stand-in for the Unity engine's UnityPlayer (not rebuilt): only the member this plug-in reads.
// In the game, Unity supplies the real class and sets currentActivity; here the tests and the
// example set it. It is compiled with the main code and left out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
