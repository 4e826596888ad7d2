/*
 * Runs the whole start once in one Robolectric process, because the state under test is static or
 * process-wide: the default crash handler, the remote config fields and the shot count in
 * preferences. The single test checks that config defaults were applied, that a crash was counted
 * and passed on, and that the rate prompt appears after one more shot and is gone after rating.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.in.app.camcap.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Remote config, the crash counter and the rate prompt: one test, as the process starts once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppWideTest {
    /** Crashes that reached the OS's own handler. */
    static final List<Throwable> crashes = new ArrayList<>();

    /** Before the app's process starts: the OS's crash handler, and no remote config fetched yet. */
    @BeforeClass
    public static void process() {
        // Acts as the OS's handler; the crash assertions below pass only if the app forwards
        // crashes to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // null and -1 are values no config fetch sets, so the equalities after launch show the
        // defaults were applied.
        PurchaseActivity.variant = null;
        PermissionActivity.RETRY_DELAY_MS = -1;
        PermissionActivity.MAX_CHECK_COUNT = -1;
        PermissionActivity.privacyPolicyMode = -1;
        PermissionActivity.privacyThreshold = -1;
    }

    @Test
    public void remoteConfigCrashCounterAndRatePromptWork() throws Exception {
        // A user who has taken all shots but one before.
        new Preferences(RuntimeEnvironment.getApplication()).putInt("count", FeedbackHelper.PROMPT_COUNT - 1);
        // Starts with a count one below PROMPT_COUNT, so the prompt should be absent before
        // Host.shoot and present after it.
        CameraActivity camera = (CameraActivity) Host.launch();
        assertEquals("default", PurchaseActivity.variant);
        assertEquals(1000, PermissionActivity.RETRY_DELAY_MS);
        assertEquals(1000, PermissionActivity.MAX_CHECK_COUNT);
        assertEquals(0, PermissionActivity.privacyPolicyMode);
        assertEquals(0, PermissionActivity.privacyThreshold);

        IllegalStateException crash = new IllegalStateException();
        // Thrown on a new thread so it reaches the default handler instead of failing the test
        // thread.
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        worker.join();
        // The app counted the crash under "uncaughtException" and forwarded it exactly once.
        assertEquals(1, camera.app.prefs.getInt("uncaughtException", 0));
        assertEquals(Collections.singletonList(crash), crashes);

        // The count is still below the threshold, so tapping settings shows no rate prompt.
        assertNull(settingsPrompt(camera));
        Host.shoot(camera);
        AlertDialog prompt = settingsPrompt(camera);
        assertEquals(camera.getString(R.string.feedback_rate_title), shadowOf(prompt).getTitle().toString());
        // Rating sets "isEvaluate", so the later settings tap finds no prompt even though the
        // count has reached the threshold.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // The id is the build's application id, not the Java package name.
        assertEquals("market://details?id=com.in.app.camcap", shadowOf(camera).getNextStartedActivity().getDataString());
        assertNull(settingsPrompt(camera));
    }

    static AlertDialog settingsPrompt(CameraActivity camera) {
        // Reset first, so a null result means this tap showed no dialog rather than finding an
        // older one.
        ShadowAlertDialog.reset();
        Host.tap(camera, R.id.imageButtonSettings);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
