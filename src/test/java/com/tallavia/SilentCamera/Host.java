/*
 * Static helpers that stand in for the device, the OS and the user; every test class drives the
 * app through them. launch runs device, then follow; follow calls start for each activity in a
 * hand-on chain, and start builds the activity to resumed with window focus, idles, answers its
 * permission request and, for a camera, supplies the surface. tap, pick and widget act as the user
 * and read back what was started. shoot chains shutter, focus and frames, then waits on real
 * worker threads. The main looper only moves when idle or await runs it, and the shadows hold
 * static state, so device must run before any activity starts.
 */
package com.tallavia.SilentCamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part, what the phone and its OS do for the app: a back camera (orientation 90) and a
 * front camera (270) with Robolectric's preview sizes, mounted storage, the media store, the
 * window surface, preview frames and autofocus answers, and the user who answers "allow" when
 * asked for a permission. OpenGL ES 2 is reported by the shadow named in robolectric.properties.
 */
final class Host {
    private Host() {}

    /**
     * Must run at the start of every test, before the first activity; launch does this itself.
     */
    static void device() {
        // A fresh device: AppCompat's static set still holds an earlier test's activities.
        ((java.util.Set<?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.appcompat.app.AppCompatDelegate.class, "sActivityDelegates")).clear();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera ids 0 and 1 are the indices the app sees through Camera's camera list.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaProvider under the "media" authority, so MediaStore queries and inserts
        // reach a real provider.
        Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, "media");
    }

    /** The storage is taken out: its folder and all in it are gone. */
    static void unmount() {
        // Deletes the storage root itself as well, so nothing can be written until a test
        // recreates the directory.
        remove(Environment.getExternalStorageDirectory());
    }

    static void remove(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion there;
        // failed deletes are ignored.
        File[] in = f.listFiles();
        if (in != null) for (File c : in) remove(c);
        f.delete();
    }

    /** Starts the app as the home screen does and follows it to the activity left in front. */
    static Activity launch() {
        device();
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        return follow(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
    }

    /** Starts the activity that the intent names, then each one it hands on to while it finishes. */
    static Activity follow(Intent intent) {
        Activity front = null;
        while (intent != null) {
            front = start(intent);
            // A front activity that is not finishing ends the chain. When a finishing activity
            // started nothing, the loop ends with it, so callers can get back a finishing
            // activity.
            if (!front.isFinishing()) return front;
            intent = shadowOf(front).getNextStartedActivity();
            // The OS destroys what finished; left alive it would still take app-wide changes
            controller(front).pause().stop().destroy();
        }
        return front;
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start and resume; the window then gains focus as it would on a
            // device.
            Activity a = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
            // Two seconds of looper time lets the posted and delayed work of startup run.
            idle(2000);
            allow(a);
            // A camera that finished at startup, for example while handing on to the permission
            // screen, gets no surface.
            if (a instanceof CameraActivity && !a.isFinishing()) surface((CameraActivity) a);
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user answers "allow" to the activity's last permission request. */
    static void allow(Activity a) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request == null) return;
        // Grants the permissions in the app first, so permission checks made after the answer
        // agree with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        answer(a, PackageManager.PERMISSION_GRANTED);
    }

    /** The window hands the preview its surface. */
    static void surface(CameraActivity a) {
        CameraPreview preview = preview(a);
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(preview.surfaceView)).getFakeSurfaceHolder();
        // Iterates over a copy, since a callback may add or remove callbacks while it runs.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
            // Reports a 1080 by 1920 portrait surface.
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        }
        idle(100);
    }

    static CameraPreview preview(Activity a) {
        // Assumes the preview is the first child of the content view; anything else fails the
        // cast.
        return (CameraPreview) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The camera answers autofocus and delivers NV21 preview frames of its preview size. */
    static void frames(CameraActivity a, int count) {
        Camera cam = a.camera;
        Camera.Size size = cam.getParameters().getPreviewSize();
        for (int i = 0; i < count; i++) {
            // NV21 uses width times height times 3/2 bytes; a 640 by 480 preview, for example,
            // gets 460800 bytes, all zero.
            shadowOf(cam).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        }
    }

    static void focus(CameraActivity a) {
        shadowOf(a.camera).invokeAutoFocusCallback(true, a.camera);
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the app's worker threads, moving the main looper meanwhile. */
    static boolean await(java.util.function.BooleanSupplier done, long millis) {
        // Uses the wall clock because the workers are real threads. A timeout returns false
        // instead of throwing, so callers assert on the result.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One more idle runs whatever the workers posted just before they finished.
        idle(50);
        return true;
    }

    /** The texts of the views that are shown. */
    static List<String> texts(View v, List<String> out) {
        // A hidden view is skipped together with everything inside it.
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** The OS's hold on a started activity, to move it through its lifecycle. */
    static org.robolectric.android.controller.ActivityController<?> controller(Activity a) {
        // Reads the shadow's private "controller" field by reflection.
        return org.robolectric.util.ReflectionHelpers.getField(shadowOf(a), "controller");
    }

    /** The OS hands the user's answer to the last permission request back through the activity. */
    static void answer(Activity a, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Every requested permission gets the same result. There must be a pending request, or
        // this line throws a NullPointerException.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        // Delivers the answer as the activity result that the platform uses for permission
        // requests, so the activity's own permission callback runs as it does after the system
        // dialog.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle(2000);
    }

    /** The user taps the view; returns the activity it starts (followed), or null. */
    static Activity tap(Activity a, int viewId) {
        // Clearing first means a start from before the tap is not taken for this tap's result.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(viewId).performClick();
        idle(100);
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : follow(next);
    }

    /** The user taps the view, then the item of the list dialog it opens. */
    static void pick(Activity a, int viewId, int item) {
        a.findViewById(viewId).performClick();
        // The latest dialog must be an AlertDialog that shows a list.
        android.widget.ListView list = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(item);
        idle(100);
    }

    /** The home screen puts the widget and the user taps it; gives the intent it starts. */
    static Intent widget(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Creates the widget from the provider and layout; the tap on frameLayoutMain fires the
        // widget's intent.
        int id = shadowOf(manager).createWidget(provider, layout);
        shadowOf(manager).getViewFor(id).findViewById(com.in.app.camcap.R.id.frameLayoutMain).performClick();
        // A widget has no activity, so the intent it started is read from the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** One shot with the shutter button: autofocus, frames, until the photo is saved. */
    static void shoot(CameraActivity a) {
        a.findViewById(com.in.app.camcap.R.id.imageButtonShutter).performClick();
        focus(a);
        frames(a, 5);
        // Waits up to five seconds for the shutter to return to state 0 with no burst running; a
        // timeout is not reported.
        await(() -> preview(a).shutterState == 0 && !preview(a).burstActive, 5000);
    }
}
