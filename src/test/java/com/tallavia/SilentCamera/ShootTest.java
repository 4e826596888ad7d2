/*
 * Follows shots from the press to the saved file, using a shadow camera and native graphics so
 * that JPEGs are really encoded and decoded. Each test stores settings in the "info" preferences
 * before launch, launches the camera, and presses the shutter or a key. The shadow camera then
 * reports focus and delivers preview frames until CameraPreview's shutterState is back to 0 and no
 * burst is running. Files in the "In Camera" folder are decoded and their size and pixels checked
 * against the marked frame, whose single white quarter shows how the image was turned, cropped and
 * mirrored.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.in.app.camcap.R;

/** Shots from the start: shutter, keys, burst, self-timer, front camera, touch shutter, geotag, capture for another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShootTest {
    /** A setting as the settings screen stores it. */
    static void setting(String key, Object value) {
        // Writes straight to the "info" file, so it must run before launch for the camera to read
        // the value at start.
        android.content.SharedPreferences.Editor e =
                RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE).edit();
        // Only Boolean, String and Integer are handled; any other type fails on the Integer cast.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof String) e.putString(key, (String) value);
        else e.putInt(key, (Integer) value);
        // commit writes synchronously, so the value is stored before the next line runs.
        e.commit();
    }

    /** The camera focuses and delivers frames until the shot is saved. */
    static void develop(CameraActivity a, byte[] frame) {
        Host.focus(a);
        // Three frames cover the two skipped after focusing plus the one the shot uses.
        develop(a, frame, 3);
    }

    static void develop(CameraActivity a, byte[] frame, int frames) {
        for (int i = 0; i < frames; i++) shadowOf(a.camera).invokePreviewCallback(frame);
        // Waits up to 10 seconds; a timeout makes await return false and fails the assertion.
        assertTrue(Host.await(() -> Host.preview(a).shutterState == 0 && !Host.preview(a).burstActive, 10000));
    }

    static File[] jpegs() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "In Camera").listFiles();
        // Names start with a yyyyMMdd_HHmmssSSS timestamp, so sorting by name puts the shots in
        // the order they were taken.
        Arrays.sort(files);
        return files;
    }

    /** A 640x480 NV21 frame, white in the sensor's top-left quarter, black elsewhere. */
    static byte[] marked() {
        // NV21 holds 640x480 luma bytes and then half as many interleaved chroma bytes: 307200 +
        // 153600 = 460800. Chroma 128 means no colour, so luma alone sets each pixel's grey.
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, 640 * 480, f.length, (byte) 128);
        // Rows 0-239 in columns 0-319 get luma 235; every other luma byte stays 0.
        for (int y = 0; y < 240; y++) Arrays.fill(f, y * 640, y * 640 + 320, (byte) 235);
        return f;
    }

    static boolean white(Bitmap b, int x, int y) {
        // The image is grey, so the blue byte alone tells white from black, and 200 leaves margin
        // for JPEG noise.
        return (b.getPixel(x, y) & 0xff) > 200;
    }

    @Test
    public void shutterSavesRotatedCroppedJpegWithExifMediaRowAndThumbnail() throws Exception {
        setting("aspect", 0);
        CameraActivity a = (CameraActivity) Host.launch();
        Drawable before = a.viewerButton.getDrawable();
        a.shutterButton.performClick();
        assertTrue(shadowOf(a.camera).hasRequestedAutoFocus());
        develop(a, marked());
        File[] files = jpegs();
        assertEquals(1, files.length);
        Bitmap b = BitmapFactory.decodeFile(files[0].getPath());
        // 640x480 turned 90 degrees for the back camera (480x640), then cut to 16:9 (360x640).
        assertEquals(360, b.getWidth());
        assertEquals(640, b.getHeight());
        // Turning 90 degrees clockwise maps sensor (x, y) to (479 - y, x), so white covers x
        // 240-479 and y 0-319. Cutting 60 columns from each side leaves it at x 180-419. So
        // (300,100) is white, (60,100) came from x 120 and is black, and (300,500) lies below row
        // 319.
        assertTrue(white(b, 300, 100));
        assertFalse(white(b, 60, 100));
        assertFalse(white(b, 300, 500));
        ExifInterface exif = new ExifInterface(files[0].getPath());
        for (String tag : new String[]{"DateTime", "DateTimeOriginal", "DateTimeDigitized"}) {
            assertTrue(tag, exif.getAttribute(tag).matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, null, null, null)) {
            // The saved file is registered in MediaStore with its path in _data.
            assertTrue(c.moveToFirst());
            assertEquals(files[0].getPath(), c.getString(0));
        }
        // The viewer button gets a new thumbnail, and the shot is counted once.
        assertNotSame(before, a.viewerButton.getDrawable());
        assertEquals(1, a.preferences.get("shutterCount", 0));
    }

    @Test
    public void cameraKeyAndVolumeKeysShoot() {
        CameraActivity a = (CameraActivity) Host.launch();
        int[] keys = {KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN};
        for (int i = 0; i < keys.length; i++) {
            // Each key must be consumed and take exactly one shot.
            assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
            develop(a, marked());
            assertEquals(i + 1, jpegs().length);
        }
    }

    @Test
    public void manualFocusShootsOnTheFirstFrame() {
        setting("autoFocus", false); // with autofocus, the two frames after focusing are skipped
        CameraActivity a = (CameraActivity) Host.launch();
        a.shutterButton.performClick();
        develop(a, marked(), 1);
        assertEquals(1, jpegs().length);
    }

    @Test
    public void burstSavesBurstCountJpegsSpacedByBurstTime() throws Exception {
        setting("burstCount", 3);
        setting("burstTime", 300);
        CameraActivity a = (CameraActivity) Host.launch();
        // Mode index 1 is burst, and its icon shows the burst count.
        Host.pick(a, R.id.imageButtonMode, 1);
        assertEquals(1, a.app.mode);
        assertEquals(R.drawable.burst_mode_3, shadowOf(a.modeButton.getDrawable()).getCreatedFromResId());
        a.shutterButton.performClick();
        Host.focus(a);
        CameraPreview p = Host.preview(a);
        // Five frames: two skipped after focusing plus one for each of the three shots.
        for (int i = 0; i < 5; i++) shadowOf(a.camera).invokePreviewCallback(marked());
        assertEquals("3", a.counterView.getText().toString());
        assertTrue(p.burstDialog.isShowing());
        // The worker reopens the shutter first and closes the dialog last.
        assertTrue(Host.await(() -> p.shutterState == 0 && !p.burstDialog.isShowing(), 10000));
        // The counter shows current over total in two digits, and the progress bar ends at the
        // count.
        assertEquals("03/03", p.counterText.getText().toString());
        assertEquals(3, p.progressBar.getProgress());
        File[] files = jpegs();
        assertEquals(3, files.length);
        for (int i = 1; i < 3; i++) {
            // File names carry the shot time to the millisecond, so the gaps between them measure
            // burstTime.
            assertTrue(millis(files[i]) - millis(files[i - 1]) >= 290); // 300 ms, give or take the clock
        }
        assertEquals(a.getString(R.string.burst_end), ShadowToast.getTextOfLatestToast());
        // Once the burst has ended, a new press starts a shot again.
        a.shutterButton.performClick();
        assertEquals(1, p.shutterState);
    }

    static long millis(File f) throws Exception {
        // The first 18 characters are the timestamp: 8 + 1 + 6 + 3.
        return new java.text.SimpleDateFormat("yyyyMMdd_HHmmssSSS").parse(f.getName().substring(0, 18)).getTime();
    }

    @Test
    public void selfTimerCountsDownThenShoots() {
        setting("timerCount", 3);
        CameraActivity a = (CameraActivity) Host.launch();
        // Mode index 2 is the self-timer, and its icon shows the timer length.
        Host.pick(a, R.id.imageButtonMode, 2);
        assertEquals(R.drawable.timer_mode_3, shadowOf(a.modeButton.getDrawable()).getCreatedFromResId());
        a.shutterButton.performClick();
        Host.idle(10);
        assertEquals(View.VISIBLE, a.counterView.getVisibility());
        assertEquals("3", a.counterView.getText().toString());
        // One number per second: 3 at the press, then 1 two seconds later, with no focus asked
        // yet.
        Host.idle(2000);
        assertEquals("1", a.counterView.getText().toString());
        assertFalse(shadowOf(a.camera).hasRequestedAutoFocus());
        Host.idle(1000);
        // At three seconds the counter hides and the shot starts with autofocus.
        assertTrue(shadowOf(a.camera).hasRequestedAutoFocus());
        assertEquals(View.INVISIBLE, a.counterView.getVisibility());
        develop(a, marked());
        assertEquals(1, jpegs().length);
    }

    @Test
    public void frontCameraWithMirrorSavesFlippedImage() {
        setting("mirror", true);
        CameraActivity a = (CameraActivity) Host.launch();
        a.switchButton.performClick();
        Host.idle(100);
        assertEquals(1, a.app.cameraId);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraPreview.cameraInfo.facing);
        Host.pick(a, R.id.imageButtonFlash, 1);
        // Flash item 1 on the front camera turns on the screen flash.
        assertTrue(a.screenFlash);
        a.shutterButton.performClick();
        Host.focus(a);
        shadowOf(a.camera).invokePreviewCallback(marked());
        // No torch on the front camera: the screen flashes, then gives its brightness back.
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0);
        // Two more frames complete the three the shot needs after focusing.
        develop(a, marked(), 2);
        Host.idle(1000);
        // -1 is BRIGHTNESS_OVERRIDE_NONE, which hands brightness back to the system.
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0);
        Bitmap b = BitmapFactory.decodeFile(jpegs()[0].getPath());
        // Turned 270 degrees for the front camera (white bottom-left), then mirrored.
        assertEquals(480, b.getWidth());
        // Turning 270 degrees maps sensor (x, y) to (y, 639 - x), putting white at x 0-239 and y
        // 320-639. Mirroring sends x to 479 - x, so white ends at x 240-479. So (360,480) is
        // white, while (120,480) and (360,160) are black.
        assertTrue(white(b, 360, 480));
        assertFalse(white(b, 120, 480));
        assertFalse(white(b, 360, 160));
    }

    @Test
    public void heldSidewaysSavesLandscapeJpegCroppedToAspect() {
        setting("aspect", 0);
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(gravity);
        shadowOf(sm).addSensor(field);
        CameraActivity a = (CameraActivity) Host.launch();
        // Right side up, facing north: the back camera's frame needs no turn.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{9.81f, 0, 0}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(field, new float[]{-40, 0, -20}).build());
        assertEquals(-90, a.uiRotation);
        a.shutterButton.performClick();
        develop(a, marked());
        Bitmap b = BitmapFactory.decodeFile(jpegs()[0].getPath());
        // Unturned, 640x480 is cut to 16:9 by dropping 60 rows at top and bottom, giving 640x360.
        // White sensor rows 60-239 land at 0-179, and columns stay 0-319, so only (100,100) is
        // white.
        assertEquals(640, b.getWidth());
        assertEquals(360, b.getHeight());
        assertTrue(white(b, 100, 100));
        assertFalse(white(b, 500, 100));
        assertFalse(white(b, 100, 300));
    }

    @Test
    public void tapSetsFocusAreaAndTouchShutterShoots() {
        setting("touchShutter", true);
        CameraActivity a = (CameraActivity) Host.launch();
        Camera.Parameters params = a.camera.getParameters();
        // Allowing one focus area lets the camera take a tap's focus area.
        params.set("max-num-focus-areas", 1);
        a.camera.setParameters(params);
        View sv = Host.preview(a).surfaceView;
        // Near the top, a quarter in from the left: the sensor's x runs down the screen, its y leftwards.
        float x = sv.getWidth() / 4f, y = 1;
        long t = SystemClock.uptimeMillis();
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at one point make a tap.
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(100);
        // Focus areas span -1000..1000 on each axis. The top edge is the sensor's x minimum, and a
        // quarter from the left is y 500. A 100-unit box around the tap, kept inside that range,
        // spans x -1000 to -900 and y 450 to 550.
        assertEquals(new android.graphics.Rect(-1000, 450, -900, 550), a.camera.getParameters().getFocusAreas().get(0).rect);
        // With touch shutter on, the tap also starts the shot.
        assertTrue(shadowOf(a.camera).hasRequestedAutoFocus());
        develop(a, marked());
        assertEquals(1, jpegs().length);
    }

    @Test
    public void geotagWritesGpsPositionAndRefs() throws Exception {
        setting("geoTag", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CameraActivity a = (CameraActivity) Host.launch();
        double[][] places = {{-33.8675, 151.2070}, {51.5074, -0.1278}};
        String[] refs = {"SE", "NW"};
        for (int i = 0; i < 2; i++) {
            Host.idle(5000);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            here.setLatitude(places[i][0]);
            here.setLongitude(places[i][1]);
            // The simulated fix goes to the location listeners the camera registered.
            shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            a.shutterButton.performClick();
            develop(a, marked());
            ExifInterface exif = new ExifInterface(jpegs()[i].getPath());
            // Sydney is south and east, and London north and west. The first letter of each refs
            // entry is the latitude ref, and the second is the longitude ref.
            assertEquals(refs[i].substring(0, 1), exif.getAttribute("GPSLatitudeRef"));
            assertEquals(refs[i].substring(1), exif.getAttribute("GPSLongitudeRef"));
            // getLatLong gives signed degrees; 1e-5 allows for EXIF's rational storage.
            assertEquals(places[i][0], exif.getLatLong()[0], 1e-5);
            assertEquals(places[i][1], exif.getLatLong()[1], 1e-5);
        }
    }

    @Test
    public void captureForAnotherAppWritesJpegToItsUriAndReturnsOk() {
        Host.device();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        // EXTRA_OUTPUT names where the caller wants the JPEG, and resolveActivity picks this app's
        // handler for the capture action.
        intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        CameraActivity a = (CameraActivity) Host.follow(intent);
        Host.controller(a).pause().resume(); // the screen goes off and on before the shot
        a.shutterButton.performClick();
        develop(a, marked());
        assertTrue(Host.await(a::isFinishing, 5000)); // the worker finishes just after the shutter reopens
        Bitmap b = BitmapFactory.decodeFile(out.getPath());
        // 480 wide, turned like any other back-camera shot.
        assertEquals(480, b.getWidth());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The image goes only to the caller's URI, never to the shots folder.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "In Camera").list().length);
    }

    @Test
    public void shotsThatCannotBeSavedSaySoAndAreNotCounted() {
        setting("burstCount", 3);
        CameraActivity a = (CameraActivity) Host.launch();
        Host.unmount();
        a.shutterButton.performClick();
        develop(a, marked());
        assertEquals(a.getString(R.string.path_error), ShadowToast.getTextOfLatestToast());
        // Clears the first toast, so the next check sees only the burst's message.
        ShadowToast.reset();
        Host.pick(a, R.id.imageButtonMode, 1);
        a.shutterButton.performClick();
        Host.focus(a);
        // Five frames: two skipped after focusing plus three burst shots.
        develop(a, marked(), 5);
        CameraPreview p = Host.preview(a);
        assertTrue(Host.await(() -> !p.burstDialog.isShowing(), 10000));
        assertEquals(a.getString(R.string.path_error), ShadowToast.getTextOfLatestToast());
        // Failed saves leave shutterCount at 0.
        assertEquals(0, a.preferences.get("shutterCount", 0));
    }

    @Test
    public void goneSaveFolderFallsBackToDefaultWithTwoMessages() {
        File gone = new File(Environment.getExternalStorageDirectory(), "Gone");
        setting("path", gone.getPath());
        CameraActivity a = (CameraActivity) Host.launch();
        a.shutterButton.performClick();
        develop(a, marked());
        // The shot still lands in the default folder, which becomes the stored path, and both the
        // not-found and the changed messages are shown.
        assertEquals(1, jpegs().length);
        String home = new File(Environment.getExternalStorageDirectory(), "In Camera").getPath();
        assertEquals(home, a.preferences.get("path", ""));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.path_not_found)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.path_change)));
    }
}
