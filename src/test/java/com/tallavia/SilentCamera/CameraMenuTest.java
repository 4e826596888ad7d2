/*
 * Robolectric tests of CameraActivity driven through the Host helpers. Each test launches the
 * activity, uses widen() where a menu needs value lists on the shadow camera, taps or picks, then
 * checks both the camera parameter and the icon resource. Tests that skip widen() see the menus
 * answer with the not-applicable toast instead. Several tests also check that key and gesture
 * input never sets off the shutter.
 */
package com.tallavia.SilentCamera;

import static com.tallavia.SilentCamera.ShootTest.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.in.app.camcap.R;

/** The camera screen's menus, bars, gestures and keys, and the screen turning off and on. */
@RunWith(RobolectricTestRunner.class)
public class CameraMenuTest {
    /**
     * Reads back the drawable resource last given to the image view, so icon checks compare ids
     * rather than pixels.
     */
    static int icon(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * keyValues alternates key and value, so it needs an even count; for example ("max-zoom",
     * "30") sets one parameter. Writing back through setParameters lets later getParameters()
     * calls see the change.
     */
    static Camera.Parameters widen(CameraActivity a, String... keyValues) {
        Camera.Parameters params = a.camera.getParameters();
        for (int i = 0; i < keyValues.length; i += 2) params.set(keyValues[i], keyValues[i + 1]);
        a.camera.setParameters(params);
        return params;
    }

    @Test
    public void menusSetCameraParameterAndIcon() {
        CameraActivity a = (CameraActivity) Host.launch();
        widen(a, "flash-mode-values", "off,on,torch", "focus-mode-values", "auto,macro",
                "scene-mode-values", "auto,night", "whitebalance-values", "auto,daylight",
                "effect-values", "none,sepia");
        // Each pick is checked twice: once for the parameter the camera now holds and once for the
        // icon the button shows.
        Host.pick(a, R.id.imageButtonFlash, 2);
        assertEquals("torch", a.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_torch, icon(a.flashButton));
        Host.pick(a, R.id.imageButtonFlash, 1);
        assertEquals("off", a.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on, icon(a.flashButton));
        Host.pick(a, R.id.imageButtonFocus, 2);
        assertEquals("macro", a.camera.getParameters().getFocusMode());
        assertEquals(R.drawable.focus_macro, icon(a.focusButton));
        Host.pick(a, R.id.imageButtonFocus, 1);
        assertEquals("auto", a.camera.getParameters().getFocusMode());
        assertFalse(a.app.autoFocus);
        assertEquals(R.drawable.focus_manual, icon(a.focusButton));
        Host.pick(a, R.id.imageButtonScene, 3);
        assertEquals("night", a.camera.getParameters().getSceneMode());
        assertEquals(R.drawable.scene_mode_night, icon(a.sceneButton));
        Host.pick(a, R.id.imageButtonWhiteBalance, 1);
        assertEquals("daylight", a.camera.getParameters().getWhiteBalance());
        assertEquals(R.drawable.wb_daylight, icon(a.whiteBalanceButton));
        Host.pick(a, R.id.imageButtonEffect, 1);
        assertEquals("sepia", a.camera.getParameters().getColorEffect());
        assertEquals(R.drawable.effect_sepia, icon(a.effectButton));
        // No toast at all means every pick found its value in the widened lists.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void menusSayNotApplicableWhereCameraLacksMode() {
        CameraActivity a = (CameraActivity) Host.launch();
        String na = a.getString(R.string.not_applicable);
        int[] buttons = {R.id.imageButtonFlash, R.id.imageButtonScene, R.id.imageButtonWhiteBalance, R.id.imageButtonEffect};
        // Each button shows exactly one more toast and no menu, since nothing was widened for it.
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(na, ShadowToast.getTextOfLatestToast());
        }
        // None of the four taps opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(R.drawable.flash_off, icon(a.flashButton));
        // The focus menu still opens, but picking its second entry on this camera shows the toast
        // and leaves the mode "auto" with app.macroFocus false.
        Host.pick(a, R.id.imageButtonFocus, 2);
        assertEquals(na, ShadowToast.getTextOfLatestToast());
        assertEquals("auto", a.camera.getParameters().getFocusMode());
        assertFalse(a.app.macroFocus);
    }

    @Test
    public void guideAndLevelFromGuideDialog() {
        CameraActivity a = (CameraActivity) Host.launch();
        // Choosing a guide closes the dialog and sets both the overlay drawable and the button
        // icon; the level entry stores "level" and shows the roll view at once.
        a.guideButton.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.textViewTrifurcation).performClick();
        assertFalse(d.isShowing());
        assertEquals(View.VISIBLE, a.guideView.getVisibility());
        assertEquals(R.drawable.guide_trifurcation, icon(a.guideView));
        assertEquals(R.drawable.guide_mode_trifurcation, icon(a.guideButton));
        a.guideButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutLevel).performClick();
        assertTrue(a.preferences.get("level", false));
        assertTrue(a.levelEnabled);
        assertEquals(View.VISIBLE, a.levelRollView.getVisibility());
    }

    /**
     * Simulated swipe: a down, five evenly spaced moves 10 ms apart, and an up at 60 ms. For
     * example, 10 to 600 moves 118 pixels per step. Host.idle then lets posted work run.
     */
    static void fling(View v, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
        Host.idle(100);
    }

    @Test
    public void sidewaysFlingAsksConsentThenChangesDisplayMode() {
        CameraActivity a = (CameraActivity) Host.launch();
        View sv = Host.preview(a).surfaceView;
        // A left-to-right fling first asks for consent, and the dialog's OK stays disabled until
        // the box is checked.
        fling(sv, 10, 600, 200);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = d.findViewById(R.id.buttonPositive);
        assertFalse(ok.isEnabled());
        d.findViewById(R.id.checkBoxAgree).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(a.preferences.get("enableDisplayMode", false));
        // Display mode 1 hides the header and shows the seek bar row; the opposite fling returns
        // to mode 0 and restores the header.
        assertEquals(1, a.displayMode);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.linearLayoutHeader).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutSeekBar).getVisibility());
        fling(sv, 600, 10, 200);
        assertEquals(0, a.displayMode);
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutHeader).getVisibility());
    }

    static void key(CameraActivity a, int code) {
        // Fails unless the activity reports the key as consumed.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    @Test
    public void zoomBarPinchAndVolumeKeysAsZoom() {
        // With "volumeKey" set to 1, the volume keys zoom.
        setting("volumeKey", 1);
        CameraActivity a = (CameraActivity) Host.launch();
        widen(a, "zoom-supported", "true", "max-zoom", "30");
        // Bar progress runs from 0 to 100 over max zoom 30, so 50 gives 15.
        a.zoomSeekBar.setProgress(50);
        assertEquals(15, a.camera.getParameters().getZoom());
        // Each key press moves 3 levels, a tenth of 30, and the bar follows: 18 shows as 60. Two
        // presses down then take 18 to 12.
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(18, a.camera.getParameters().getZoom());
        assertEquals(60, a.zoomSeekBar.getProgress());
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(12, a.camera.getParameters().getZoom());
        // shutterState 0 means the keys did not start a shot.
        assertEquals(0, Host.preview(a).shutterState);
        View sv = Host.preview(a).surfaceView;
        long t = SystemClock.uptimeMillis();
        // Pointer 1 goes down at a span of 100, then the span grows to 200 and 300 around x 200.
        // That spreading pinch must zoom in past 12.
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        float[] spans = {100, 100, 200, 300};
        for (int i = 0; i < spans.length; i++) {
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            pc[0].x = 200 - spans[i] / 2;
            pc[1].x = 200 + spans[i] / 2;
            pc[0].y = pc[1].y = 200;
            // ACTION_POINTER_DOWN with pointer index 1 shifted into the action marks the second
            // finger's arrival; every later event is a plain move.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            sv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(a.camera.getParameters().getZoom() > 12);
        // The bar follows the pinch with integer division; for example, level 20 shows as 66.
        assertEquals(a.zoomLevel * 100 / 30, a.zoomSeekBar.getProgress());
    }

    @Test
    public void exposureBarAndVolumeKeysAsExposure() {
        // With "volumeKey" set to 2, the volume keys change exposure.
        setting("volumeKey", 2);
        CameraActivity a = (CameraActivity) Host.launch();
        // The ends of the bar map to this camera's compensation range, -6 to 6.
        a.exposureSeekBar.setProgress(100);
        assertEquals(6, a.camera.getParameters().getExposureCompensation());
        a.exposureSeekBar.setProgress(0);
        assertEquals(-6, a.camera.getParameters().getExposureCompensation());
        // Already at -6, so a press down stays there; two presses up then give -4, one step each.
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(-6, a.camera.getParameters().getExposureCompensation());
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(-4, a.camera.getParameters().getExposureCompensation());
        // Matches (-4 + 6) * 100 / 12 = 16 with the remainder dropped.
        assertEquals(16, a.exposureSeekBar.getProgress());
        assertEquals(0, Host.preview(a).shutterState);
    }

    /**
     * Screen off releases the camera and nulls the field. Screen on opens a new camera and
     * restarts its preview, and the activity does not finish.
     */
    @Test
    public void screenOffReleasesCameraAndScreenOnReopensIt() {
        CameraActivity a = (CameraActivity) Host.launch();
        Camera first = a.camera;
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle(100);
        assertNull(a.camera);
        assertTrue(shadowOf(first).isReleased());
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle(100);
        assertNotNull(a.camera);
        assertNotSame(first, a.camera);
        assertTrue(shadowOf(a.camera).isPreviewing());
        assertFalse(a.isFinishing());
    }
}
