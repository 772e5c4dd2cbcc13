/*
 * Checks two CamExtensions helpers under Robolectric. The logging test reads back the messages
 * under the "Unity-UlsCamera" tag. The rotation test turns the current activity's display through
 * each Surface rotation and reads the degrees GetOrientation writes into a one-element array.
 */
package com.beltelor.multifacetrackerlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CamExtensionsTest {

    @After
    public void tearDown() {
        // Verbose is static, so it is switched off after each test to keep other tests' logs free
        // of verbose lines.
        CamExtensions.Verbose(false);
    }

    @Test
    public void logsVerboseLinesOnlyAfterVerboseTrue() {
        CamExtensions.LogVerbose("hidden");
        CamExtensions.Log("plain");
        CamExtensions.Verbose(true);
        CamExtensions.LogVerbose("shown");

        List<String> logged = ShadowLog.getLogsForTag("Unity-UlsCamera").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        // "hidden" is dropped because verbose was still off, plain Log lines keep their text, and
        // verbose lines gain the "Logging: " prefix.
        assertEquals(List.of("plain", "Logging: shown"), logged);
    }

    @Test
    public void turnsEachDisplayRotationIntoDegrees() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The expected degrees follow (90 − 90·rotation) mod 360; for example, ROTATION_180 gives
        // 90 − 180 = −90, which is 270.
        int[][] rotationToDegrees = {
                {Surface.ROTATION_0, 90}, {Surface.ROTATION_90, 0},
                {Surface.ROTATION_180, 270}, {Surface.ROTATION_270, 180}};

        for (int[] pair : rotationToDegrees) {
            shadowOf(UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay()).setRotation(pair[0]);
            // Seeding the slot with -1 makes the assert fail if GetOrientation writes nothing.
            int[] degrees = {-1};
            CamExtensions.GetOrientation(degrees);
            assertEquals("rotation " + pair[0], pair[1], degrees[0]);
        }
    }
}
