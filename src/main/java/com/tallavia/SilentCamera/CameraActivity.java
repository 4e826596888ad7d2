/*
 * Runs a full-screen camera on the legacy android.hardware.Camera API: a CameraPreview is the
 * content view, an overlay layout of buttons, seek bars and indicators sits on top, and every
 * control turns into a Camera.Parameters change. Settings live in fields of App, which
 * loadPreferences fills in onStart and savePreferences writes back in onPause; the apply and
 * update methods push those fields to the camera and to the icons, mostly through updateAllIcons.
 * The order is fixed: onCreate builds views, onResume opens the camera and registers sensors and
 * billing, and the next window-focus change does one-time setup and the per-resume refresh.
 * Accelerometer and magnetometer readings become pitch and roll, which drive the spirit level and
 * the rotation of the controls. A billing listener marks owned product ids in preferences and
 * re-checks expired ones with an HTTP POST.
 */
package com.tallavia.SilentCamera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.in.app.camcap.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The activity is its own SensorEventListener, so the accelerometer and magnetic-field
 * registrations made in onResume both arrive in onSensorChanged. The warning suppression covers
 * the deprecated Camera, Display and Play services calls used throughout the class.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends androidx.appcompat.app.AppCompatActivity implements SensorEventListener {
    /**
     * Receives callbacks from the BillingManager that onResume creates, and mirrors the purchase
     * list into boolean preferences keyed by product id, so other code only has to read
     * preferences.
     */
    private class PurchaseListener implements
            BillingManager.BillingListener {
        @Override
        public void onBillingClientSetupFinished() {
        }

        /**
         * With an empty list, every ad-free SKU flag is set to false. app.isPurchased() is read
         * before that loop, so app.openCameraActivity is called only when the state before
         * clearing counted as purchased. With a non-empty list, each purchase may be acknowledged,
         * its id is marked true, and its stored expiry decides whether verifyPurchase runs.
         */
        @Override
        public void onPurchasesUpdated(List<com.android.billingclient.api.j> purchases) {
            boolean isPurchased;

            if (purchases.size() == 0) {
                isPurchased = app.isPurchased();
                for (String sku : PurchaseActivity.AD_FREE_SKUS) {
                    preferences.put(sku, false);
                }
                if (isPurchased) {
                    app.openCameraActivity();
                }
            } else {
                // The same loop handles every entry, so two purchases of different products each
                // get their own preference flag and their own expiry key.
                for (com.android.billingclient.api.j purchase : purchases) {
                    // 구독 결재를 확인한다.
                    if (purchase.c() == 1) {
                        // Acknowledgement runs only when purchase.c() returns 1 and purchase.g()
                        // returns false. The params object is built from purchase.d() and handed
                        // to billingManager.acknowledgePurchase, and nothing waits for its result
                        // before the preference is written.
                        if (!purchase.g()) {
                            // Acknowledge the purchase if it hasn't already been acknowledged.
                            com.android.billingclient.api.a_2.b_2 builder = com.android.billingclient.api.a_2.c();
                            builder.a(purchase.d());
                            com.android.billingclient.api.a_2 acknowledgePurchaseParams = builder.a();

                            billingManager.acknowledgePurchase(acknowledgePurchaseParams);
                        }
                    }
                    // 제품명.
                    String productId = purchase.f();
                    // 구독 결재를 사용한다.
                    preferences.put(productId, true);

                    // "만료시간-밀리초"를 확인한다.
                    // 만료시간 key는 productId 뒤에 "-ExpiryTimeMillis"을 붙혔다.
                    long expiryTimeMillis = preferences.get(productId + "-ExpiryTimeMillis", 0L);
                    // The expiry key is the product id with "-ExpiryTimeMillis" appended and
                    // defaults to 0, so a product that was never verified always counts as expired
                    // and triggers verifyPurchase. Once a verification stores a future expiry,
                    // later updates skip the network call until the clock passes that time.
                    Date expiryDate = new Date(expiryTimeMillis);

                    // 현재 시간이 만료시간을 경과한 경우.
                    if (System.currentTimeMillis() > expiryTimeMillis) {
                        // 구매 정보를 갱신한다.
                        verifyPurchase(purchase);
                    }
                }
            }
        }
    }

    /**
     * Shot counter that resetCaptureState sets back to 0 whenever the capture state is cleared.
     */
    int counter = 0;

    /**
     * Set once in onCreate from Camera.getNumberOfCameras. The switch button refuses to act below
     * 2 and uses it as the modulus when it steps to the next camera id.
     */
    int cameraCount;
    /**
     * Both permission flags start true and are overwritten only by checkPermissions on API 23 and
     * later, so older devices always behave as if camera and storage access are granted.
     */
    boolean hasCameraPermission = true;
    boolean hasStoragePermission = true;
    /**
     * Refreshed from isTorchSupported by the flash button before the flash menu is built. When
     * false, the menu offers only Off and On, without the flashlight entry.
     */
    boolean flashlightSupported = true;
    /**
     * True when flash is On (app.flash 1) but the current camera is front-facing with no torch, so
     * the screen is used as the light. updatePreviewMode then picks 7 capture frames instead of 2.
     */
    boolean screenFlash = false;
    /**
     * Cleared by the back key and by onUserLeaveHint, set again in onResume. screenReceiver
     * ignores screen on and off broadcasts while it is false, so the camera is not reopened for an
     * activity that is being left.
     */
    boolean active = true;
    /**
     * Guards the one-time setup in onWindowFocusChanged (location client, ad, torch check). It is
     * never set back to true, so that setup runs once per activity instance.
     */
    boolean initPending = true;
    /**
     * Set in onResume and cleared after the refresh in onWindowFocusChanged, so icons, counters,
     * the ad and the thumbnail refresh once per resume rather than on every focus change.
     */
    boolean resumePending = true;
    /**
     * outputMode is true while a caller supplied MediaStore.EXTRA_OUTPUT. resetCaptureState
     * recomputes it from outputUri, so it returns to true after each reset for as long as that URI
     * is held.
     */
    boolean outputMode = false;
    Uri outputUri;
    App app;
    // Preferences
    Preferences preferences;
    // Camera
    Camera camera;
    //Preview
    private CameraPreview preview;
    ImageButton shutterButton;
    ImageButton flashButton;
    ImageButton modeButton;
    ImageButton switchButton;
    ImageButton effectButton;
    ImageButton sceneButton;
    ImageButton whiteBalanceButton;
    ImageButton viewerButton;
    ImageButton focusButton;
    ImageButton guideButton;
    ImageButton settingsButton;
    ImageView guideView;
    ImageView levelRollView;
    ImageView levelBaseView;
    ImageView levelPitchView;
    ImageView focusAreaView;
    LinearLayout adLayout;
    FrameLayout settingsFrame;
    TextView newLabelView;
    TextView counterView;
    SeekBar zoomSeekBar;
    SeekBar exposureSeekBar;
    /**
     * Scratch buffers reused on every sensor event. gravity and geomagnetic are replaced by clones
     * of the event values, while the matrices and orientation are filled in place by
     * SensorManager.
     */
    float[] rotationMatrix = new float[9];
    float[] remappedMatrix = new float[9];
    float[] gravity = new float[3];    // Values of Accelerometer sensor
    float[] geomagnetic = new float[3];  // Values of Magnetic field sensor
    float[] orientation = new float[3];  // Orientation (Azimuth, Pitch, Roll)
    /**
     * Whole degrees, rounded down with Math.floor from the radians returned by
     * SensorManager.getOrientation. roll is corrected for the display rotation before use.
     */
    int pitch = 0;
    int roll = 0;
    /**
     * Shared by pinch zoom, the zoom seek bar and the volume keys. Each of these paths clamps it
     * to 0..getMaxZoom() before calling setZoom.
     */
    int zoomLevel = 0;
    /**
     * Exposure compensation index, set by the exposure seek bar and stepped by the volume keys.
     * The volume key paths clamp it to the camera's min and max compensation.
     */
    int exposureLevel = 0;
    /**
     * Full display size from getRealSize on API 17 and later, otherwise 0. layoutPreview uses it
     * when both values are positive and falls back to screenWidth and screenHeight otherwise.
     */
    int realWidth = 0;
    int realHeight = 0;
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Preview rectangle computed by layoutPreview. updateGuideView sizes and offsets the guide
     * overlay from these values, and showFocusIndicator uses previewFullHeight.
     */
    int previewTop = 0;
    int previewWidth = 0;
    int previewHeight = 0;
    int previewFullHeight = 0;
    /**
     * Surface rotation constant from the display, read once in readDisplaySize and used by
     * onSensorChanged to shift roll.
     */
    int rotation = 0;
    /**
     * Placeholder of 400 until readDisplaySize replaces it with 28 percent of the screen height.
     */
    int headerHeight = 400; // 기본값.
    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity. showFocusIndicator posts the delayed hide of the focus frame on it.
     */
    Handler handler = new Handler();
    /**
     * 0 shows header and seek bars, 1 hides the header only, 2 hides both, as applyDisplayMode
     * does. changeDisplayMode cycles it through 0, 1, 2 and wraps.
     */
    int displayMode = 0;
    /**
     * Defaults stay in place until readDeviceInfo overwrites them. deviceModel receives
     * Build.DEVICE, not Build.MODEL.
     */
    String deviceManufacturer = "null";
    String deviceModel = "null";
    int sdkVersion = 14;
    Locale locale;
    /**
     * adView stays null when the user has purchased, and onPause, onDestroy and the focus refresh
     * all skip it then. adLoaded becomes true when the ad loads or immediately for purchasers, and
     * handleTapFocus draws the focus frame only while it is true.
     */
    PublisherAdView adView;
    boolean adLoaded = false;
    // Dialog
    AlertDialog dialog;
    /**
     * alertBuilder is a single shared field that every menu method replaces. The item handlers
     * dismiss through the field, so they close whichever builder was created most recently.
     */
    CustomToast messageHelper;
    AlertDialogBuilder alertBuilder;
    // Sensor Manager
    SensorManager sensorManager;
    // BroadcastReceiver
    BroadcastReceiver screenReceiver;
    Vibrator vibrator;
    // Location Service Variables.
    Location location;
    /**
     * Built only by initLocationClient and only when Play services report SUCCESS. It is connected
     * during the resume refresh when geotagging is on and disconnected in onStop.
     */
    GoogleApiClient locationClient;
    LocationRequest locationRequest;
    /**
     * On connection, API 23 and later first checks fine-location permission. If it is missing, a
     * request is made with code 0 and no updates start; onRequestPermissionsResult then turns
     * geotagging off if access is still denied. Otherwise a high-accuracy request with a 5000 ms
     * interval is registered, but only while the client still reports being connected.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks =
            new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // PERMISSION_GRANTED : Constant Value: 0 (0x00000000)
                                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                                // Updates do not start on this connection. The next resume refresh
                                // reconnects, and onConnected runs again with the permission
                                // granted.
                                return;
                            }
                        }
                        locationRequest = LocationRequest.create();
                        locationRequest.setInterval(5000);
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        if (locationClient.isConnected()) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, locationListener);
                        }
                    } catch (Throwable t) {
                    }
                }
                @Override
                public void onConnectionSuspended(int i) {
                }
            };
    /**
     * Keeps only the latest fix. Each callback overwrites the field without comparing accuracy or
     * age.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            CameraActivity.this.location = location;
        }
    };
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
            new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                }
            };
    /**
     * levelEnabled comes from the "level" preference and gates updateLevelView in onSensorChanged.
     * previousRoll and lastRoll are the start and end angles of the level animation, and levelSize
     * is 34 dp in pixels (102 at density 3).
     */
    boolean levelEnabled = false;
    int previousRoll = 0;
    int lastRoll = 0;
    int levelSize;
    // Rotation
    int controlsRotation = 0;
    int targetRotation = 0;
    int uiRotation = 0;
    AppStatusChecker badgeHelper;
    BillingManager billingManager;

    /**
     * Sets the window brightness to 1F (full) and runs alpha animations on imageViewDisplayFlash.
     * Any exception falls back to hiding that image. The brightness is not put back by this
     * method.
     */
    public void flashScreen() {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = 1F;
            getWindow().setAttributes(lp);
            ImageView flashImage = findViewById(R.id.imageViewDisplayFlash);
            flashImage.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(2000);
            flashImage.startAnimation(animation);
            animation = new AlphaAnimation(1, 0);
            animation.setDuration(2000);
            flashImage.startAnimation(animation);
            flashImage.setVisibility(View.INVISIBLE);
        } catch (Throwable t) {
            ImageView flashImage = findViewById(R.id.imageViewDisplayFlash);
            flashImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The order matters here. checkPermissions may start PermissionActivity and call finish, but
     * onCreate carries on. handleIntent runs before the views exist because it only reads the
     * intent and preferences. The preview becomes the content view first and the overlay is added
     * over it, so the overlay controls draw above the camera surface.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
// Preferences
        app = (App) getApplication();
        preferences = app.prefs;
// Badge Helper
        badgeHelper = new AppStatusChecker(this);
// Custom Message
        messageHelper = new CustomToast(this);
// Permission
        checkPermissions();
// Handle Intent.
        handleIntent();
// Assign Preview to ContentView
        preview = new CameraPreview(this);
        preview.setBackgroundColor(Color.BLACK);
        setContentView(preview);
        RelativeLayout overlayLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.camera_overlay, null);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(overlayLayout, lp);
// Preview Listener
        preview.setActivity(CameraActivity.this);

// Gesture
        final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
            // A swipe counts as horizontal when it moves more than 400 px sideways, less than 500
            // px vertically, and faster than 100 px/s across. For example, deltaX 450, deltaY 100,
            // velocityX 200 qualifies; deltaX 300 does not and is handled as a focus tap instead.
            boolean isHorizontalFling(float deltaX, float deltaY, float velocityX) {
                return Math.abs(deltaX) > 400 && Math.abs(deltaY) < 500
                        && Math.abs(velocityX) > 100;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // Flings that fail the horizontal test are treated as a tap at their start point e1,
            // which is an ACTION_DOWN event, so handleTapFocus still accepts it.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float deltaX = e2.getX() - e1.getX();
                float deltaY = e2.getY() - e1.getY();
                if (!isHorizontalFling(deltaX, deltaY, velocityX)) {
                    handleTapFocus(e1);
                    return false;
                }
                // The first qualifying swipe shows the consent dialog. Only after the user accepts
                // and enableDisplayMode is stored do later swipes cycle the display mode directly.
                boolean isEnabled = preferences.get("enableDisplayMode", false);
                if (isEnabled) {
                    changeDisplayMode(deltaX);
                } else {
                    showDisplayModeDialog(deltaX);
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handleTapFocus(e);
                return false;
            }
        });
        // Pinch zoom adds (scaleFactor - 1) times maxZoom to zoomLevel. With maxZoom 60 and a
        // factor of 1.05, zoomLevel grows by 3. The compound assignment truncates toward zero, so
        // 10 + 0.6 stays 10. The result is clamped, applied, and mirrored onto the seek bar: zoom
        // 30 of 60 with a bar max of 100 gives progress 50. Changing the progress fires the seek
        // bar listener, which recomputes 60*50/100 = 30 and applies it again.
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(CameraActivity.this,
                new ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        try {
                            float scaleFactor = detector.getScaleFactor() - 1;
                            Camera.Parameters p = camera.getParameters();
                            if (p.isZoomSupported()) {
                                int maxZoom = p.getMaxZoom();
                                zoomLevel += scaleFactor * maxZoom;
                                if (zoomLevel < 0) {
                                    zoomLevel = 0;
                                } else if (zoomLevel > maxZoom) {
                                    zoomLevel = maxZoom;
                                }
                                p.setZoom(zoomLevel);
                                camera.setParameters(p);
                                int max = zoomSeekBar.getMax();
                                int progress = (int) (((float) zoomLevel / maxZoom) * max);
                                zoomSeekBar.setProgress(progress);
                            }
                        } catch (Throwable t) {
                        }
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                    }
                });

        // One listener feeds both detectors. Events with two or more pointers go only to the scale
        // detector, and everything else goes only to the gesture detector, so a pinch never counts
        // as a tap or fling.
        preview.surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getPointerCount() >= 2) {
                    return scaleDetector.onTouchEvent(event);
                } else {
                    return gestureDetector.onTouchEvent(event);
                }
            }
        });
// Get Camera Preferences.
        app.cameraId = preferences.get("cameraID", -1);
        // Zero cameras skips the loop and leaves the id unchanged.
        cameraCount = Camera.getNumberOfCameras();
        try {
            // With no saved id, the loop keeps overwriting with each back-facing index, so the
            // last back camera wins. If none faces back, the id stays -1 and is stored as such.
            // Any exception while querying falls back to camera 0.
            if (app.cameraId == -1) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i = 0; i < cameraCount; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        app.cameraId = i;
                    }
                }
            }
        } catch (Exception e) {
            app.cameraId = 0;
        }
        // The id is stored here so that loadPreferences in onStart, which defaults to 0, reads the
        // same value chosen above.
        preferences.put("cameraID", app.cameraId);
// Save path
        app.selectedPath = preferences.get("path", (String) null);
        // The default folder is created only when storage permission is held and no path was saved
        // before. mkdir creates a single level, and a SecurityException is only printed.
        if (hasStoragePermission) {
            if (app.selectedPath == null) {
                app.selectedPath = Environment.getExternalStorageDirectory().getPath() + "/In Camera";
                preferences.putString("path", app.selectedPath);
                File newFolder = new File(app.selectedPath);
                try {
                    if (!newFolder.exists()) newFolder.mkdir();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
// Find Views
        focusAreaView = findViewById(R.id.imageViewFocusArea);
//Shutter Button
        shutterButton = findViewById(R.id.imageButtonShutter);
        // If triggerShutter throws, shutterState is set to 0. Otherwise a stuck non-zero state
        // would keep the mode and switch buttons locked and make handleTapFocus return early.
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preview.triggerShutter();
                } catch (Exception e) {
                    Log.i("DEBUG", "shutter == false");
                    preview.shutterState = 0;
                }
            }
        });
// Flash Button
        flashButton = findViewById(R.id.imageButtonFlash);
        // flashlightSupported is refreshed first because showFlashModeMenu reads it to build its
        // item list. A back camera without torch is forced to Off with a message. A front camera
        // without torch still gets the menu, where On becomes screen flash. The menu is
        // asynchronous, so updatePreviewMode here uses the state from before the user picks
        // anything; the item handler sets screenFlash itself.
        flashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
// 현재 카메라가 플래시를 지원하지 않는 경우.
                    flashlightSupported = isTorchSupported();
                    if (!flashlightSupported) {
                        if (CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            app.flash = 0;
                            flashButton.setImageResource(R.drawable.flash_off);
                            // "지원되지 않는 기능입니다!"
                            messageHelper.showMessage(R.string.not_applicable);
                        } else {
                            showFlashModeMenu();
                        }
                    } else {
                        showFlashModeMenu();
                        screenFlash = false;
                    }
                    updatePreviewMode();
                } catch (Exception e) {
                }
            }
        });
// Mode Button
        modeButton = findViewById(R.id.imageButtonMode);
        // While shutterState is 1, 2 or 3 the click is ignored, so the shooting mode cannot change
        // during a capture.
        modeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 셔터의 상태를 확인한다.
                if (preview.shutterState == 1
                        || preview.shutterState == 2
                        || preview.shutterState == 3) {
                } else {
                    showShootingModeMenu();
                }
            }
        });
// Switch Button
        switchButton = findViewById(R.id.imageButtonSwitch);
        // The old camera is detached from the preview and released before Camera.open is called
        // for the next id; the id wraps, so with 2 cameras id 1 becomes (1+1)%2 = 0. Scene mode
        // returns to auto. Flash is then reconciled: On without torch becomes Off on a back camera
        // and screen flash on a front one, and auto (2) or torch (3) are reset to Off. Finally the
        // preview mode and sliders are reset. Any failure, such as Camera.open throwing, is
        // swallowed and can leave camera null.
        switchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
// 셔터의 상태를 확인한다.
                if (preview.shutterState == 1
                        || preview.shutterState == 2
                        || preview.shutterState == 3) {
                } else {
                    try {
// Fewer than two cameras.
                        if (cameraCount < 2) {
                            messageHelper.showMessage(R.string.not_applicable);
                            return;
                        }
// 상태를 초기화한다.
                        resetCaptureState();
// Stop Preview and Release Camera
                        if (camera != null) {
                            camera.setPreviewCallback(null);
                            camera.stopPreview();
                            preview.setCamera(null);
                            camera.release();
                            camera = null;
                        }
// SceneMode 초기화
                        app.sceneMode = 0;
// Next camera.
                        app.cameraId = (app.cameraId + 1) % cameraCount;
// Reopen Camera
                        camera = Camera.open(app.cameraId);
// Start the preview
                        preview.startPreview(camera);

// Prevent Error...
                        if (app.flash == 1) {
                            if (!isTorchSupported()) {
                                if (CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                    app.flash = 0;
                                    flashButton.setImageResource(R.drawable.flash_off);
                                    screenFlash = false;
                                } else {
                                    screenFlash = true;
                                }
                            } else {
                                screenFlash = false;
                            }
                        } else if (app.flash == 2
                                || app.flash == 3) {
                            app.flash = 0;
                            flashButton.setImageResource(R.drawable.flash_off);
                            screenFlash = false;
                        }
                        updatePreviewMode();
                        resetSliders();
                    } catch (Throwable t) {
                    }
                }
            }
        });
// Effect Button
        effectButton = findViewById(R.id.imageButtonEffect);
        // A null list of supported color effects means the device offers none, so a message is
        // shown instead of the menu. A null camera throws inside the try and the click does
        // nothing.
        effectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
// 해당 기기에서 컬러 효과를 지원하지 않는 경우.
                    if (parameters.getSupportedColorEffects() == null) {
// "지원되지 않는 기능입니다!"
                        messageHelper.showMessage(R.string.not_applicable);
                    } else {
// ColorEffect Menu
                        showColorEffectMenu(CameraActivity.this);
                    }
                } catch (Throwable t) {
                }
            }
        });
// Scene Mode Button
        sceneButton = findViewById(R.id.imageButtonScene);
        // Same pattern as the effect button, gated on getSupportedSceneModes.
        sceneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
// 해당 기기에서 장면 모드를 지원하지 않는 경우.
                    if (parameters.getSupportedSceneModes() == null) {
// "지원되지 않는 기능입니다!"
                        messageHelper.showMessage(R.string.not_applicable);
                    } else {
// Scene Mode
                        showSceneModeMenu();
                    }
                } catch (Throwable t) {
                }
            }
        });
// White-Balance Button
        whiteBalanceButton = findViewById(R.id.imageButtonWhiteBalance);
        // Same pattern, gated on getSupportedWhiteBalance.
        whiteBalanceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
// 해당 기기에서 화이트 밸런스를 지원하지 않는 경우.
                    if (parameters.getSupportedWhiteBalance() == null) {
// "지원되지 않는 기능입니다!"
                        messageHelper.showMessage(R.string.not_applicable);
                    } else {
// White Balance
                        showWhiteBalanceMenu();
                    }
                } catch (Throwable t) {
                }
            }
        });
        // Focus Button
        focusButton = findViewById(R.id.imageButtonFocus);
        // Opens the focus menu without checking the shutter state or whether the camera exists;
        // the menu's item handler catches failures itself.
        focusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFocusModeMenu(CameraActivity.this);
            }
        });
        // Guide View Button
        guideButton = findViewById(R.id.imageButtonGuide);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGuideDialog();
            }
        });
// Setting Button
        settingsFrame = findViewById(R.id.frameLayoutSettings);
        newLabelView = findViewById(R.id.textViewNewLabelSettings);
        settingsButton = findViewById(R.id.imageButtonSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent settingsIntent = new Intent(CameraActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });
// Viewer Button
        viewerButton = findViewById(R.id.imageButtonViewer);
        // The button is disabled before the viewer starts, so a second tap cannot launch it twice.
        // enableViewerButton turns it back on during the next resume refresh.
        viewerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewerButton.setEnabled(false);
                Intent galleryIntent = new Intent(CameraActivity.this, ViewerActivity.class);
                startActivity(galleryIntent);
            }
        });
// Zoom SeekBar
        zoomSeekBar = findViewById(R.id.seekBarZoom);
        // Maps progress to a zoom index with integer math, multiplying before dividing. With
        // maxZoom 60, progress 25 and max 100, the zoom is 1500/100 = 15. Since progress never
        // exceeds max, the result stays within 0..maxZoom. This runs for programmatic setProgress
        // calls too, not only for user drags.
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    int max = seekBar.getMax();
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.isZoomSupported()) {
                        int maxZoom = parameters.getMaxZoom();
                        zoomLevel = maxZoom * progress / max;
                        parameters.setZoom(zoomLevel);
                        camera.setParameters(parameters);
                    }
                } catch (Exception e) {
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
// Exposure SeekBar
        exposureSeekBar = findViewById(R.id.seekBarExposure);
        // Maps progress linearly onto evMin..evMax and rounds up. With a range of -12..12 and max
        // 100, progress 50 gives 24*50/100 - 12 = 0, and progress 51 gives 0.24, which rounds up
        // to 1. resetSliders sets progress 50, so the reset value is the midpoint of the range.
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    int max = seekBar.getMax();
                    int evMax = parameters.getMaxExposureCompensation();
                    int evMin = parameters.getMinExposureCompensation();
                    exposureLevel = (int) Math.ceil((float) (evMax - evMin) * progress / max + evMin);
                    parameters.setExposureCompensation(exposureLevel);
                    camera.setParameters(parameters);
                } catch (Throwable t) {
                }
            }

            // Auto-exposure lock is released while the thumb is dragged and locked again on
            // release, so the chosen compensation stays fixed afterwards on devices that support
            // the lock.
            public void onStartTrackingTouch(SeekBar seekBar) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.isAutoExposureLockSupported()) {
                        parameters.setAutoExposureLock(false);
                        camera.setParameters(parameters);
                    }
                } catch (Throwable t) {
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.isAutoExposureLockSupported()) {
                        parameters.setAutoExposureLock(true);
                        camera.setParameters(parameters);
                    }
                } catch (Throwable t) {
                }
            }
        });
        counterView = findViewById(R.id.textViewCounter);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
// Level View
        levelRollView = findViewById(R.id.imageViewLevelRoll);
        levelBaseView = findViewById(R.id.imageViewLevelBase);
        levelPitchView = findViewById(R.id.imageViewLevelPitch);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 34 dp converted to pixels, for example 102 px at density 3. It is the full width of the
        // pitch bar at zero pitch in updateLevelView.
        levelSize = (int) (34.0F * metrics.density);
        // initSensor must run here because onResume registers listeners on sensorManager and
        // onPause unregisters them. readDisplaySize must run before layoutPreview uses the screen
        // sizes.
        initSensor();
        readDisplaySize();
// 기기 정보를 읽는다.
        readDeviceInfo();
// Broadcast Receiver
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (active) {
                    ImageView shutterEffectView = findViewById(R.id.imageViewShutterEffect);
// Check Action
                    String action = intent.getAction();
                    if (action != null) {
                        if (action.equals(Intent.ACTION_SCREEN_ON)) {
                            shutterEffectView.setVisibility(View.INVISIBLE);
                            shutterEffectView.invalidate();
                            preview.openCamera();
                        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                            preview.releaseCamera();
                            shutterEffectView.setVisibility(View.VISIBLE);
                            shutterEffectView.invalidate();
                        }
                    }
                }
            }
        };
        adLayout = findViewById(R.id.linearLayoutAdView);
// Register Broadcast Receiver
        IntentFilter ifilter1 = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // The same receiver is registered twice, once per action. The single unregisterReceiver
        // call in onDestroy removes it for both filters.
        registerReceiver(screenReceiver, ifilter1);
        IntentFilter ifilter2 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, ifilter2);
    }

    /**
     * Purchasers get no ad view and adLoaded is set to true at once. Otherwise
     * preview.layoutHeight is reduced by ad_margin when it exceeds 400, and the banner size is
     * that height and adLayout's width converted to dp: at density 3, 1080 px by 600 px becomes
     * 360 by 200 dp. It runs from the first focus callback, after adLayout has been laid out and
     * reports a real width.
     */
    void loadAd() {
        try {
            boolean purchased = app.isPurchased();
            if (purchased) {
                adView = null;
                adLoaded = true;
            } else {
                adView = new PublisherAdView(this);
                adView.setAdUnitId(getString(R.string.ad_banner_id));
                if (preview.layoutHeight > 400) {
                    preview.layoutHeight -= getResources().getDimensionPixelSize(R.dimen.ad_margin);
                }
                float density = getResources().getDisplayMetrics().density;
                int adViewWidth = (int) (adLayout.getWidth() / density);
                int adViewHeight = (int) (preview.layoutHeight / density);
                AdSize adSize = new AdSize(adViewWidth, adViewHeight);
                adView.setAdSizes(adSize);
                adLayout.addView(adView);
                adLayout.setGravity(Gravity.BOTTOM);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adLoaded = true;
                    }
                });
                adView.loadAd(app.publisherAdRequest);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * The clean-up steps share one try block, so an exception in one of them skips the steps after
     * it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (preview.burstDialog != null) {
                if (preview.burstDialog.isShowing()) {
                    preview.burstDialog.dismiss();
                }
            }
            if (adView != null) {
                adView.destroy();
            }
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
            }
            if (billingManager != null) {
                billingManager.destroy();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Runs once per resume refresh. On first use it stores both the first and last active
     * timestamps. Later it only updates the last timestamp and increments the count, which stops
     * at Integer.MAX_VALUE instead of wrapping.
     */
    void countActivation() {
        try {
            int activeCount = preferences.get("activeCount", 0);
            if (activeCount == 0) { // 처음 실행을 한 경우.
                preferences.put("firstActiveDate", System.currentTimeMillis());
                preferences.put("lastActiveDate", System.currentTimeMillis());
                preferences.put("activeCount", activeCount + 1);
            } else { // 처음 실행이 아닌 경우.
                preferences.put("lastActiveDate", System.currentTimeMillis());
                if (Integer.MAX_VALUE > activeCount) {
                    preferences.put("activeCount", activeCount + 1);
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Increments the total shutter count, capped at Integer.MAX_VALUE. The separate "count" key
     * grows only while "isEvaluate" is false, and once that flag is set, "count" stays at its last
     * value.
     */
    public void countShutter() {
        try {
            int shutterCount = preferences.get("shutterCount", 0);
            if (shutterCount < Integer.MAX_VALUE) {
                preferences.put("shutterCount", shutterCount + 1);
            }
            boolean isEvaluate = preferences.get("isEvaluate", false);
            // 리뷰를 남기기 전인 경우.
            if (!isEvaluate) {
                int count = preferences.get("count", 0);
                if (count < Integer.MAX_VALUE) {
                    preferences.put("count", count + 1);
                }
            }
        } catch (Throwable t) {
        }
    }

    void readDeviceInfo() {
        try {
            deviceManufacturer = Build.MANUFACTURER;
            deviceModel = Build.DEVICE;
            String osVersion = Build.VERSION.RELEASE;
            sdkVersion = Build.VERSION.SDK_INT;
            locale = Locale.getDefault();
        } catch (Throwable t) {
        }
    }

    /**
     * getRealSize includes system bars and getSize does not, so their difference is the height
     * layoutPreview subtracts for the navigation area. headerHeight is 28 percent of the usable
     * height: 1920 gives 537.
     */
    void readDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = new Point(0, 0);
            display.getRealSize(realSize);
            realWidth = realSize.x;
            realHeight = realSize.y;
        } else {
            realWidth = 0;
            realHeight = 0;
        }
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        rotation = display.getRotation();
        headerHeight = (int) (screenHeight * 0.28F);
    }

    /**
     * The title starts as the stop error and is replaced only for code 0, which means the camera
     * could not be opened. Code 102 selects the overheating message, and any other code the
     * generic one. OK dismisses and finishes the activity. A failure to show the dialog, for
     * example while finishing, is swallowed.
     */
    public void showCameraError(int errorCode) {
        alertBuilder = new AlertDialogBuilder(CameraActivity.this, 0);
        alertBuilder.setTitle(R.string.camera_stop_error);
        if (errorCode == 0) {
            alertBuilder.setTitle(getString(R.string.camera_open_error));
            alertBuilder.setMessage(getString(R.string.camera_open_error_message));
        } else if (errorCode == 102) {
            alertBuilder.setMessage(R.string.camera_stop_error_message_overheat); // 기기 과열로 인한 종료.
        } else {
            alertBuilder.setMessage(R.string.camera_stop_error_message);
        }
        alertBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertBuilder.dismiss();
                finish();
            }
        });
        try {
            alertBuilder.show();
        } catch (Throwable t) {
        }
    }

    /**
     * Skipped while finishing so no dialog is attached to a dying window. "Hide message" stores
     * isShowFlashAlert false, which the scene menu checks before calling this again.
     */
    public void showFlashAlert() {
        if (isFinishing()) {
            return;
        }
        final AlertDialogBuilder builder = new AlertDialogBuilder(CameraActivity.this, 0);
        builder.setTitle(R.string.alert);
        builder.setMessage(R.string.flash_alert_message);
        builder.setNegativeButton(R.string.ok, null);
        builder.setPositiveButton(R.string.hide_message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.put("isShowFlashAlert", false);
                builder.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens the app's store page, limited to the package set on the intent. If that package is
     * missing, startActivity throws, the exception is swallowed, and nothing opens.
     */
    void openPlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (Throwable t) {
        }
    }

    /**
     * When display modes have not been enabled, mode 0 is used regardless of the stored value. A
     * stored value outside 0..2 leaves both layouts as they are.
     */
    void applyDisplayMode() {
        boolean isEnabled = preferences.get("enableDisplayMode", false);
        if (!isEnabled) {
            displayMode = 0;
        } else {
            displayMode = preferences.get("displayMode", 0);
        }
        LinearLayout headerLayout = findViewById(R.id.linearLayoutHeader);
        LinearLayout seekBarLayout = findViewById(R.id.linearLayoutSeekBar);
        if (displayMode == 0) {
            headerLayout.setVisibility(View.VISIBLE);
            seekBarLayout.setVisibility(View.VISIBLE);
        } else if (displayMode == 1) {
            headerLayout.setVisibility(View.INVISIBLE);
            seekBarLayout.setVisibility(View.VISIBLE);
        } else if (displayMode == 2) {
            headerLayout.setVisibility(View.INVISIBLE);
            seekBarLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only ACTION_DOWN is handled, so holding a key repeats the action on each auto-repeat event.
     * Back only clears active and still falls through to the default handling. The camera key and
     * both volume keys are consumed, which keeps the system volume unchanged for every volumeKey
     * setting, including values other than 0, 1 and 2.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // If you hold the key, more than one event occurs.
        // 키를 누르고 있으면 1건 이상의 이벤트가 발생한다.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Get key code.
            // 키 코드를 얻는다.
            int keyCode = event.getKeyCode();
            // 뒤로 버튼을 누른 경우.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Status active is set to false.
                // active 상태를 false로 한다.
                active = false;
            } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                try {
                    preview.triggerShutter();
                } catch (Exception e) {
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // volumeKey 1 zooms in by a tenth of maxZoom, 6 steps when maxZoom is 60, and
                // clamps at the maximum. volumeKey 2 raises exposure by ceil(max/10): max 12 gives
                // 2, max 2 gives 1. It then mirrors the value onto the seek bar: exposure 2 on
                // -12..12 with a bar max of 100 gives 14/24*100 = 58.
                int volumeKey = app.volumeKey;
                try {
                    if (volumeKey == 0) { // Shooter
                        preview.triggerShutter();
                        return true;
                    } else if (volumeKey == 1) { // Zoom In
                        Camera.Parameters parameters = camera.getParameters();
                        if (parameters.isZoomSupported()) {
                            int maxZoom = parameters.getMaxZoom();
                            zoomLevel += maxZoom / 10;
                            if (zoomLevel > maxZoom) zoomLevel = maxZoom;
                            parameters.setZoom(zoomLevel);
                            camera.setParameters(parameters);
                            // Set Progress
                            int max = zoomSeekBar.getMax();
                            int progress = (int) (((float) zoomLevel / maxZoom) * max);
                            zoomSeekBar.setProgress(progress);
                        }
                        return true;
                    } else if (volumeKey == 2) { // Exposure Compensation
                        Camera.Parameters parameters = camera.getParameters();
                        if (parameters.isAutoExposureLockSupported()) {
                            parameters.setAutoExposureLock(false);
                        }
                        int maxExposure = parameters.getMaxExposureCompensation();
                        int minExposure = parameters.getMinExposureCompensation();
                        exposureLevel += (int) Math.ceil(maxExposure / 10F);
                        if (exposureLevel > maxExposure) exposureLevel = maxExposure;
                        parameters.setExposureCompensation(exposureLevel);
                        camera.setParameters(parameters);
                        // Set Progress
                        int max = exposureSeekBar.getMax();
                        int progress = (int) (((float) (exposureLevel - minExposure) / (maxExposure - minExposure)) * max);
                        exposureSeekBar.setProgress(progress);
                        return true;
                    }
                } catch (Exception e) {
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Mirror of the volume-up branch: zoom steps down and clamps at 0, and exposure
                // steps down by the same amount and clamps at the minimum compensation.
                int volumeKey = app.volumeKey;
                try {
                    if (volumeKey == 0) { // Shooter
                        preview.triggerShutter();
                        return true;
                    } else if (volumeKey == 1) { // Zoom Out
                        Camera.Parameters parameters = camera.getParameters();
                        if (parameters.isZoomSupported()) {
                            int maxZoom = parameters.getMaxZoom();
                            zoomLevel -= maxZoom / 10;
                            if (zoomLevel < 0) zoomLevel = 0;
                            parameters.setZoom(zoomLevel);
                            camera.setParameters(parameters);
                            // Set Progress
                            int max = zoomSeekBar.getMax();
                            int progress = (int) (((float) zoomLevel / maxZoom) * max);
                            zoomSeekBar.setProgress(progress);
                        }
                        return true;
                    } else if (volumeKey == 2) { // Exposure Compensation
                        Camera.Parameters parameters = camera.getParameters();
                        if (parameters.isAutoExposureLockSupported()) {
                            parameters.setAutoExposureLock(false);
                        }
                        int maxExposure = parameters.getMaxExposureCompensation();
                        int minExposure = parameters.getMinExposureCompensation();
                        exposureLevel -= (int) Math.ceil(maxExposure / 10F);
                        if (exposureLevel < minExposure) exposureLevel = minExposure;
                        parameters.setExposureCompensation(exposureLevel);
                        camera.setParameters(parameters);
                        // Set Progress
                        int max = exposureSeekBar.getMax();
                        int progress = (int) (((float) (exposureLevel - minExposure) / (maxExposure - minExposure)) * max);
                        exposureSeekBar.setProgress(progress);
                        return true;
                    }
                } catch (Exception e) {
                }
                return true;
            }
        }
        // Handling of events for devices.
        // 기기용 이벤트의 처리를 한다.
        try {
            // Exceptions from the default dispatch are turned into false, meaning the key is
            // reported as not handled.
            return super.dispatchKeyEvent(event);
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * The torch (flash 3) is turned off and flash set to 0 before savePreferences, so torch mode
     * is never restored after a pause. Capture timers are cancelled and sensors unregistered
     * before the settings are written.
     */
    @Override
    protected void onPause() {
        super.onPause();
// 액티비티의 상태를 초기화한다.
        resetCaptureState();
// Torch Off
        if (app.flash == 3) {
            app.flash = 0;
            preview.turnOffFlash();
        }
// Cancel SensorManager
        sensorManager.unregisterListener(this);
// AdView
        if (adView != null) {
            adView.pause();
        }
// Save Settings
        savePreferences();
    }

    /**
     * Ignores requestCode and the result arrays and re-checks fine location directly, so any
     * permission result can switch geotagging off. Below API 23 location is treated as granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasLocationPermission = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasLocationPermission = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
        if (!hasLocationPermission) {
            app.geoTag = false;
            preferences.put("geoTag", false);
            findViewById(R.id.imageViewGeoTag).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The camera is opened only if the field is null. The error dialog appears only when camera
     * permission is held, because without it checkPermissions has already redirected to
     * PermissionActivity. A new BillingManager is created on every resume, and resumePending makes
     * the next focus change refresh the UI.
     */
    @Override
    protected void onResume() {
        super.onResume();
// 카메라를 오픈한다.
        if (camera == null) {
            try {
                camera = Camera.open(app.cameraId);
                preview.setCamera(camera);
            } catch (Exception e) {
                if (hasCameraPermission) {
                    showCameraError(0); // 카메라를 가져오지 못했을 경우.
                }
            }
        }
//Sensor Manager
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
// Purchase
        billingManager = new BillingManager(this, new PurchaseListener());
// Set Active
        active = true;
// Set resumePending
        resumePending = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Event arrays are cloned because the framework may reuse them. The matrix is remapped with
     * AXIS_X and AXIS_Z before getOrientation, which yields pitch from orientation[1] and roll
     * from orientation[2]. Roll is then shifted by the display rotation and wrapped into
     * -180..180: at ROTATION_90, a roll of 100 becomes 190 and then -170.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                gravity = event.values.clone(); // Accelerometer
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = event.values.clone(); // Magnetic field
                break;
        }
        if (geomagnetic != null && gravity != null) {
            SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
            SensorManager.getOrientation(remappedMatrix, orientation); // For the camera.
            pitch = (int) Math.floor(Math.toDegrees(orientation[1]));
            roll = (int) Math.floor(Math.toDegrees(orientation[2]));
            if (rotation == Surface.ROTATION_270) {
                roll -= 90;
                if (roll < -180) roll += 360;
            } else if (rotation == Surface.ROTATION_90) {
                roll += 90;
                if (roll > 180) roll -= 360;
            }
            else if (rotation == Surface.ROTATION_180) {
                roll += 180;
                if (roll > 180) roll -= 360;
            }
            if (levelEnabled) {
                updateLevelView();
            }
            rotateControls();
        }
    }

    @Override
    protected void onStart() {
        // Settings are loaded here, before onResume opens the camera and before the focus refresh
        // applies them.
        super.onStart();
        loadPreferences(); // Load settings.
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (locationClient != null) locationClient.disconnect();
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves through Home or a similar action. Clearing active keeps
        // screenReceiver from reopening the camera while the activity is in the background.
        super.onUserLeaveHint();
//Set Inactive
        active = false;
    }

    /**
     * Runs on focus gain and on focus loss alike, so both blocks run on whichever change comes
     * first after start or resume. The flags make the first block run once per instance and the
     * second once per resume.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
// Check and get location information.
        if (initPending) {
            initLocationClient();
            loadAd();
            resetTorchIfUnsupported();
            initPending = false;
        }
// Auto Resume
        if (resumePending) {
// Connect Location Service.
            if (locationClient != null && app.geoTag) locationClient.connect();
// Update Icons.
            updateAllIcons();
// Circulation Count
            countActivation();
// View Ad.
            if (adView != null) adView.resume();
// Auto Load Last Picture.
            loadLastThumbnail();
            resumePending = false;
        }
    }

    /**
     * Chooses how many preview frames the preview uses per capture. With flash off: 2 for auto or
     * macro focus, 0 for manual. With flash on: 7 for screen flash, 2 for the torch. Auto flash
     * (2) and torch (3) leave the previous value in place.
     */
    void updatePreviewMode() {
        if (app.flash == 0) {
            if (app.autoFocus || app.macroFocus) {
// 자동 초점 모드.
                preview.captureFrames = 2;
            } else {
// 수동 초점 모드.
                preview.captureFrames = 0;
            }
        } else if (app.flash == 1) {
            if (screenFlash) {
// Screen flash.
                preview.captureFrames = 7;
            } else {
// Camera torch.
                preview.captureFrames = 2;
            }
        }
    }

    /**
     * Assumes a 16:9 preview as tall as width*16/9. For a 1080x2340 display with a 2210 px usable
     * height, full height is 1920, blank is 420 and heightDifference 130. At aspect 2 (4:3),
     * height is 1440, the top mask 240 and the bottom mask 420+240-130 = 530, which sums to 2210.
     * Aspect values outside 0..3, such as the -1 default from loadPreferences, take the mask
     * branch with previewHeight left at its previous value.
     */
    void layoutPreview() {
        ImageView topMask = findViewById(R.id.aspect_mask_top);
        ImageView bottomMask = findViewById(R.id.aspect_mask_bottom);
        int displayWidth = screenWidth;
        int displayHeight = screenHeight;
        if (realWidth > 0 && realHeight > 0) {
            displayWidth = realWidth;
            displayHeight = realHeight;
        }
        int heightDifference = displayHeight - screenHeight;
        previewFullHeight = (int) (displayWidth * 16F / 9F);
        int blankHeight = displayHeight - previewFullHeight;
        previewWidth = displayWidth;
        if (app.aspect == 0) {
            topMask.setVisibility(View.INVISIBLE);
            bottomMask.setVisibility(View.INVISIBLE);
            previewHeight = previewFullHeight;
            if (blankHeight >= 0) {
                previewTop = 0;
            } else {
                previewTop = blankHeight / 2;
            }
        } else {
            if (app.aspect == 1) previewHeight = (int) (previewWidth * 3F / 2F);
            else if (app.aspect == 2) previewHeight = (int) (previewWidth * 4F / 3F);
            else if (app.aspect == 3) previewHeight = previewWidth;
            int additionalTop = (previewFullHeight - previewHeight) / 2;
            int additionalBottom = blankHeight + additionalTop - heightDifference;
            // When the 16:9 preview is taller than the display, the overflow is split between both
            // ends. With 1080x1800 and 4:3, blank is -120, the top becomes 240-60 = 180, the
            // bottom 180, and 180+1440+180 = 1800.
            if (blankHeight < 0) {
                additionalTop += blankHeight / 2;
                additionalBottom = additionalTop - heightDifference;
            }
            previewTop = additionalTop;
            RelativeLayout.LayoutParams topViewParams = new RelativeLayout.LayoutParams(previewWidth, additionalTop);
            topViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            topMask.setLayoutParams(topViewParams);
            RelativeLayout.LayoutParams bottomViewParams = new RelativeLayout.LayoutParams(previewWidth, additionalBottom);
            bottomViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomMask.setLayoutParams(bottomViewParams);
            topMask.setVisibility(View.VISIBLE);
            bottomMask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the client only once. If Play services are unavailable, or building throws,
     * geotagging is switched off in App only; that reaches preferences when savePreferences runs
     * in onPause.
     */
    void initLocationClient() {
        try {
            if (locationClient == null) {
                int googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(CameraActivity.this);
                if (googlePlayStatus == ConnectionResult.SUCCESS) {
                    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(CameraActivity.this);
                    builder.addApi(LocationServices.API);
                    builder.addConnectionCallbacks(connectionCallbacks);
                    builder.addOnConnectionFailedListener(connectionFailedListener);
                    locationClient = builder.build();
                } else {
                    app.geoTag = false;
                }
            }
        } catch (Throwable t) {
            app.geoTag = false;
        }
    }

    /**
     * The icon and overlay image follow guideMode 0..4; other values change neither. The overlay
     * is sized to previewWidth by previewHeight and offset down by previewTop, so layoutPreview
     * must run before this, as it does in updateAllIcons.
     */
    void updateGuideView() {
        if (app.guideMode == 0) {
            guideButton.setImageResource(R.drawable.guide_mode_none);
        } else if (app.guideMode == 1) {
            guideButton.setImageResource(R.drawable.guide_mode_trifurcation);
        } else if (app.guideMode == 2) {
            guideButton.setImageResource(R.drawable.guide_mode_symmetry);
        } else if (app.guideMode == 3) {
            guideButton.setImageResource(R.drawable.guide_mode_railman);
        } else if (app.guideMode == 4) {
            guideButton.setImageResource(R.drawable.guide_mode_fibonacci);
        }
        guideView = findViewById(R.id.imageViewGuide);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
        guideView.setLayoutParams(lp);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) guideView.getLayoutParams();
        mlp.setMargins(0, previewTop, 0, 0);
        guideView.setLayoutParams(mlp);
        if (app.guideMode == 0) {
            guideView.setVisibility(View.INVISIBLE);
        } else if (app.guideMode == 1) {
            guideView.setVisibility(View.VISIBLE);
            guideView.setImageResource(R.drawable.guide_trifurcation);
        } else if (app.guideMode == 2) {
            guideView.setVisibility(View.VISIBLE);
            guideView.setImageResource(R.drawable.guide_symmetry);
        } else if (app.guideMode == 3) {
            guideView.setVisibility(View.VISIBLE);
            guideView.setImageResource(R.drawable.guide_railman);
        } else if (app.guideMode == 4) {
            guideView.setVisibility(View.VISIBLE);
            guideView.setImageResource(R.drawable.guide_fibonacci);
        }
    }

    /**
     * Hiding clears the roll view's animation first, because a running fill-after rotation would
     * otherwise keep it drawn.
     */
    void updateLevelVisibility() {
        if (levelEnabled) {
            levelRollView.setVisibility(View.VISIBLE);
            levelPitchView.setVisibility(View.VISIBLE);
            levelBaseView.setVisibility(View.VISIBLE);
        } else {
            levelRollView.clearAnimation();
            levelRollView.setVisibility(View.INVISIBLE);
            levelPitchView.setVisibility(View.INVISIBLE);
            levelBaseView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Burst counts other than 3, 5, 10 and 20, and timer counts other than 3, 5 and 10, leave the
     * previous icon showing.
     */
    void updateModeIcon() {
        ImageButton modeButton = findViewById(R.id.imageButtonMode);
        if (app.mode == 0) {
            modeButton.setImageResource(R.drawable.normal_mode);
        } else if (app.mode == 1) {
            if (app.burstCount == 3) {
                modeButton.setImageResource(R.drawable.burst_mode_3);
            } else if (app.burstCount == 5) {
                modeButton.setImageResource(R.drawable.burst_mode_5);
            } else if (app.burstCount == 10) {
                modeButton.setImageResource(R.drawable.burst_mode_10);
            } else if (app.burstCount == 20) {
                modeButton.setImageResource(R.drawable.burst_mode_20);
            }
        } else if (app.mode == 2) {
            if (app.timerCount == 3) {
                modeButton.setImageResource(R.drawable.timer_mode_3);
            } else if (app.timerCount == 5) {
                modeButton.setImageResource(R.drawable.timer_mode_5);
            } else if (app.timerCount == 10) {
                modeButton.setImageResource(R.drawable.timer_mode_10);
            }
        }
    }

    void updateFlashIcon() {
        if (app.flash == 0) {
            flashButton.setImageResource(R.drawable.flash_off);
        } else if (app.flash == 1) {
            flashButton.setImageResource(R.drawable.flash_on);
        } else if (app.flash == 2) {
            flashButton.setImageResource(R.drawable.flash_auto);
        } else if (app.flash == 3) {
            flashButton.setImageResource(R.drawable.flash_torch);
        }
    }

    /**
     * Each indicator mirrors its App flag. The mirror indicator appears only for a front camera
     * with mirror on. CameraPreview.cameraInfo is a static field; if it is null, the exception is
     * caught and the mirror view keeps its state.
     */
    void updateOverlayIcons() {
        // Touch Shutter
        ImageView touchShutterView = findViewById(R.id.imageViewTouchShutter);
        if (app.touchShutter) {
            touchShutterView.setVisibility(View.VISIBLE);
        } else {
            touchShutterView.clearAnimation();
            touchShutterView.setVisibility(View.INVISIBLE);
        }
        // Vibration
        ImageView vibrationView = findViewById(R.id.imageViewVibration);
        if (app.vibration) {
            vibrationView.setVisibility(View.VISIBLE);
        } else {
            vibrationView.clearAnimation();
            vibrationView.setVisibility(View.INVISIBLE);
        }
        // GeoTag
        ImageView geoTagView = findViewById(R.id.imageViewGeoTag);
        if (app.geoTag) {
            geoTagView.setVisibility(View.VISIBLE);
        } else {
            geoTagView.clearAnimation();
            geoTagView.setVisibility(View.INVISIBLE);
        }
        // Mirror
        try {
            ImageView mirrorView = findViewById(R.id.imageViewMirror);
            if (CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (app.mirror) {
                    mirrorView.setVisibility(View.VISIBLE);
                } else {
                    mirrorView.clearAnimation();
                    mirrorView.setVisibility(View.INVISIBLE);
                }
            } else {
                mirrorView.clearAnimation();
                mirrorView.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * badgeHelper.refresh runs before isNew so the label reflects current state. GONE removes the
     * label from layout instead of only hiding it.
     */
    void updateNewLabel() {
        badgeHelper.refresh();
        if (badgeHelper.isNew()) {
            newLabelView.setVisibility(View.VISIBLE);
        } else {
            newLabelView.setVisibility(View.GONE);
        }
    }

    /**
     * layoutPreview runs first because updateGuideView reads the preview rectangle it computes.
     * The apply methods re-send focus, scene, white balance and effect to whichever camera is open
     * now.
     */
    void updateAllIcons() {
        layoutPreview();
        updateModeIcon();
        updateFlashIcon();
        applyFocusMode();
        applySceneMode();
        applyWhiteBalance();
        applyColorEffect();
        updateGuideView();
        updateOverlayIcons();
        enableViewerButton();
        updateNewLabel();
        applyDisplayMode();
        updateLevelVisibility();
    }

    /**
     * The "from" extra is removed once read, so reading the same intent again no longer counts as
     * a notification open. Framework actions such as MAIN or IMAGE_CAPTURE contain "android" and
     * take the extras path. Other actions are treated as shortcut, tile or widget requests. A
     * MediaStore.EXTRA_OUTPUT URI switches on output mode and forces normal shooting mode, which
     * is written to preferences at once.
     */
    void handleIntent() {
        Intent intent = getIntent();
        String action = getIntent().getAction();
        String from = intent.getStringExtra("from");
        intent.removeExtra("from");
// Check notifications
        if (from != null && from.equals("notification")) {
            app.logEventWithParam("notification", "action", "open");
            if (action != null) {
                if (action.equals("update")) {
                    openPlayStore();
                } else if (action.equals("PurchaseActivity")) {
                    Intent i = new Intent(this, SettingsActivity.class);
                    i.setAction("PurchaseActivity");
                    startActivity(i);
                }
            }
        } else if (action != null && !action.contains("android")) {
            if (action.equals(GalleryActivity.class.getSimpleName())) {
                if (hasStoragePermission) {
                    Intent galleryIntent = new Intent(this, ViewerActivity.class);
                    galleryIntent.setAction(action);
                    startActivity(galleryIntent);
                }
            } else if (action.equals(SettingsActivity.class.getSimpleName())) {
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
            }
// Log Event
            if (from == null) {
                app.logEventWithParam("AppShortcuts", "action", action);
            } else {
                if (from.contains("TileService")) {
                    app.logEventWithParam("tile_service", "action", action);
                } else if (from.contains("Widget")) {
                    app.logEventWithParam("widget", "action", action);
                }
            }
        } else {
// Get Extras
            Bundle extras = intent.getExtras();
            if (extras != null) {
                outputUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
                if (outputUri != null) {
                    outputMode = true;
                    app.mode = 0;
                    preferences.put("mode", app.mode);
                }
            }
        }
    }

    /**
     * Runs only on API 23 and later. If either camera or storage permission is missing,
     * PermissionActivity is started with intentFrom set and this activity finishes, but the caller
     * keeps executing.
     */
    void checkPermissions() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!hasCameraPermission || !hasStoragePermission) {
                    Intent intent = new Intent(this, PermissionActivity.class);
                    intent.putExtra("intentFrom", "CameraActivity");
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Throwable t) {
        }
    }

// Find camera devices supporting the Torch function.
    boolean isTorchSupported() {
        // Both TORCH and OFF must be listed for the camera to count as torch-capable. If reading
        // parameters throws, for example with no open camera, it falls back to true when
        // cameraInfo is null or the camera faces back, and false for a front camera.
        boolean result = false;
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.indexOf(Camera.Parameters.FLASH_MODE_TORCH) != -1
                    && flashModes.indexOf(Camera.Parameters.FLASH_MODE_OFF) != -1) {
                result = true;
            }
        } catch (Throwable t) {
            try {
                if (CameraPreview.cameraInfo == null
                        || CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    result = true;
                }
            } catch (Throwable t1) {
                result = true;
            }
        }
        return result;
    }

// Enable Torch Mode.
    void enableTorch() {
        // When TORCH is not listed, a message is shown and flash set to 0. A null list of flash
        // modes throws inside the try and lands in the catch, which also sets flash to 0.
        try {
// 카메라 설정을 가져온다.
            Camera.Parameters parameters = camera.getParameters();
// TORCH(플래시라이트) 설정이 가능한 경우.
            if (parameters.getSupportedFlashModes().indexOf(
                    Camera.Parameters.FLASH_MODE_TORCH) != -1) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            } else {
                messageHelper.showMessage(R.string.not_applicable);
                app.flash = 0;
            }
        } catch (Throwable t) {
            app.flash = 0;
        }
    }

    protected void initSensor() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    /**
     * Manual focus sets FOCUS_MODE_AUTO on the camera too; auto and manual differ only in
     * app.autoFocus, which updatePreviewMode uses. In macro mode the macro icon is shown even when
     * the camera does not list macro. Nothing is written when auto is not listed either.
     */
    void applyFocusMode() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Macro Focus
            if (app.macroFocus) {
                if (parameters.getSupportedFocusModes().indexOf(
                        Camera.Parameters.FOCUS_MODE_MACRO) != -1) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    camera.setParameters(parameters);
                }
                focusButton.setImageResource(R.drawable.focus_macro);
            } else {
                // Auto Focus
                if (parameters.getSupportedFocusModes().indexOf(
                        Camera.Parameters.FOCUS_MODE_AUTO) != -1) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(parameters);
                }
                if (app.autoFocus) {
                    focusButton.setImageResource(R.drawable.focus_auto);
                } else {
                    focusButton.setImageResource(R.drawable.focus_manual);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Item positions are 0 auto, 1 manual, 2 macro. Macro sets autoFocus and macroFocus together,
     * so updatePreviewMode still picks 2 frames. An unsupported macro leaves the previous mode and
     * icon untouched.
     */
    public void showFocusModeMenu(Context context) {
        alertBuilder = new AlertDialogBuilder(CameraActivity.this, 1);
        alertBuilder.setTitle(R.string.focus_mode);
        String[] focusModes = {
                getString(R.string.auto_focus),
                getString(R.string.manual_focus),
                getString(R.string.macro_focus)
        };
        alertBuilder.setItems(focusModes, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    switch (position) {
                        case 0: // Auto Focus
                            app.autoFocus = true;
                            app.macroFocus = false;
                            focusButton.setImageResource(R.drawable.focus_auto);
                            if (parameters.getSupportedFocusModes().indexOf(
                                    Camera.Parameters.FOCUS_MODE_AUTO) != -1) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                camera.setParameters(parameters);
                            }
                            break;
                        case 1: // Manual Focus
                            app.autoFocus = false;
                            app.macroFocus = false;
                            focusButton.setImageResource(R.drawable.focus_manual);
                            if (parameters.getSupportedFocusModes().indexOf(
                                    Camera.Parameters.FOCUS_MODE_AUTO) != -1) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                camera.setParameters(parameters);
                            }
                            break;
                        case 2: // Macro Focus
                            if (parameters.getSupportedFocusModes().indexOf(
                                    Camera.Parameters.FOCUS_MODE_MACRO) != -1) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                                camera.setParameters(parameters);
                                app.autoFocus = true;
                                app.macroFocus = true;
                                focusButton.setImageResource(R.drawable.focus_macro);
                            } else {
// "지원되지 않는 기능입니다!"
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                    }
                    updatePreviewMode();
                } catch (Throwable t) {
                }
                alertBuilder.dismiss();
            }
        });
        alertBuilder.show();
    }

    /**
     * Positions are 0 Off, 1 On and, only when flashlightSupported, 2 Flashlight, which maps to
     * app.flash 3. app.flash 2 (auto) is never chosen here and comes only from scene mode sync.
     * Leaving auto flash resets the scene to auto first, because the scene is what turned on auto
     * flash.
     */
    public void showFlashModeMenu() {
        alertBuilder = new AlertDialogBuilder(CameraActivity.this, 1);
        alertBuilder.setTitle(getString(R.string.flash_mode));
        ArrayList<String> list = new ArrayList<>(
                Arrays.asList(getString(R.string.off), getString(R.string.on)));
        if (flashlightSupported) {
            list.add(getString(R.string.flashlight));
        }
        final String[] flashModes = list.toArray(new String[list.size()]);
        alertBuilder.setItems(flashModes, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
// Reset scene mode when leaving auto flash.
                if (app.flash == 2) {
                    app.sceneMode = 0;
                    applySceneMode();
                }
                if (position == 0) {
                    app.flash = 0;
                    preview.turnOffFlash();
                    screenFlash = false;
                } else if (position == 1) {
                    app.flash = 1;
                    preview.turnOffFlash();
                    try {
                        // Screen flash is used only for a front camera without torch. If
                        // cameraInfo is null, the exception skips the assignment and the old
                        // screenFlash value stays.
                        if (CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                                && !flashlightSupported) {
                            screenFlash = true;
                        } else {
                            screenFlash = false;
                        }
                    } catch (Throwable t) {
                    }
                } else if (position == 2) {
                    app.flash = 3;
                    enableTorch();
                    screenFlash = false;
                }
// Update Icons
                updateFlashIcon();
                alertBuilder.dismiss();
            }
        });
        alertBuilder.show();
    }

    /**
     * The dialog field is shared with showDisplayModeDialog, so neither opens while the other is
     * showing. Each guide entry sets guideMode, redraws the overlay and closes the dialog. The
     * level switch writes its preference immediately, and tapping its row toggles the switch,
     * which runs the same listener.
     */
    public void showGuideDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_guide,
                findViewById(R.id.linearLayoutMain));
        AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
        builder.setView(layout);
        dialog = builder.create();
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Throwable t) {
        }
// Guide Modes
        layout.findViewById(R.id.textViewNone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.guideMode = 0;
                updateGuideView();
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.textViewTrifurcation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.guideMode = 1;
                updateGuideView();
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.textViewSymmetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.guideMode = 2;
                updateGuideView();
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.textViewRailman).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.guideMode = 3;
                updateGuideView();
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.textViewFibonacci).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.guideMode = 4;
                updateGuideView();
                dialog.dismiss();
            }
        });
// Level Switch
        final Switch levelSwitch = layout.findViewById(R.id.switchLevel);
        levelSwitch.setChecked(preferences.get("level", false));
        levelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                levelEnabled = isChecked;
                preferences.put("level", isChecked);
                if (isChecked) {
                    levelRollView.setVisibility(View.VISIBLE);
                    levelPitchView.setVisibility(View.VISIBLE);
                    levelBaseView.setVisibility(View.VISIBLE);
                } else {
                    levelRollView.clearAnimation();
                    levelRollView.setVisibility(View.INVISIBLE);
                    levelPitchView.setVisibility(View.INVISIBLE);
                    levelBaseView.setVisibility(View.INVISIBLE);
                }
            }
        });
        layout.findViewById(R.id.linearLayoutLevel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                levelSwitch.setChecked(!levelSwitch.isChecked());
            }
        });
        dialog.show();
    }

    /**
     * Item positions equal the app.sceneMode values that applySceneMode uses, 0 AUTO through 16
     * BARCODE. Before applying the choice, the scene is reset to auto with flash off and the
     * parameters are read again, so the flash mode read afterwards reflects only the new scene.
     * Torch mode is dropped because the flash was just turned off.
     */
    public void showSceneModeMenu() {
        alertBuilder = new AlertDialogBuilder(CameraActivity.this, 1);
        alertBuilder.setTitle(R.string.scene_mode);
        String[] sceneModes = {
                getString(R.string.auto),
                getString(R.string.portrait),
                getString(R.string.landscape),
                getString(R.string.night),
                getString(R.string.night_portrait),
                getString(R.string.sports),
                getString(R.string.sunset),
                getString(R.string.beach),
                getString(R.string.party),
                getString(R.string.fireworks),
                getString(R.string.steadyphoto),
                getString(R.string.hdr),
                getString(R.string.snow),
                getString(R.string.candle_light),
                getString(R.string.theatre),
                getString(R.string.action),
                getString(R.string.barcode)
        };
        alertBuilder.setItems(sceneModes, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getSupportedSceneModes() == null) {
                        messageHelper.showMessage(R.string.not_applicable);
                        return;
                    }
// Reset Scene Mode and Flash
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
// Get Parameters
                    Camera.Parameters p = camera.getParameters();
                    if (app.flash == 3) {
                        app.flash = 0;
                        updateFlashIcon();
                    }
                    switch (position) {
                        case 0: // AUTO
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_AUTO) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                                sceneButton.setImageResource(R.drawable.scene_mode_auto);
                                app.sceneMode = 0;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 1: // PORTRAIT
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_PORTRAIT) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
                                sceneButton.setImageResource(R.drawable.scene_mode_portrait);
                                app.sceneMode = 1;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 2: // LANDSCAPE
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_LANDSCAPE) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_LANDSCAPE);
                                sceneButton.setImageResource(R.drawable.scene_mode_landscape);
                                app.sceneMode = 2;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 3: // NIGHT
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_NIGHT) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                                sceneButton.setImageResource(R.drawable.scene_mode_night);
                                app.sceneMode = 3;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 4: // NIGHT PORTRAIT
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT);
                                sceneButton.setImageResource(R.drawable.scene_mode_night_portrait);
                                app.sceneMode = 4;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 5: // SPORTS
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_SPORTS) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
                                sceneButton.setImageResource(R.drawable.scene_mode_sports);
                                app.sceneMode = 5;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 6: // SUNSET
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_SUNSET) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_SUNSET);
                                sceneButton.setImageResource(R.drawable.scene_mode_sunset);
                                app.sceneMode = 6;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 7: // BEACH
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_BEACH) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_BEACH);
                                sceneButton.setImageResource(R.drawable.scene_mode_beach);
                                app.sceneMode = 7;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 8: // PARTY
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_PARTY) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_PARTY);
                                sceneButton.setImageResource(R.drawable.scene_mode_party);
                                app.sceneMode = 8;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 9: // FIREWORKS
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_FIREWORKS) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_FIREWORKS);
                                sceneButton.setImageResource(R.drawable.scene_mode_fireworks);
                                app.sceneMode = 9;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 10: // STEADYPHOTO
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_STEADYPHOTO) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
                                sceneButton.setImageResource(R.drawable.scene_mode_selfie);
                                app.sceneMode = 10;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 11: // HDR
                            // HDR scene mode needs API 17; below that the message is shown and the
                            // scene is not changed.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                if (p.getSupportedSceneModes().indexOf(
                                        Camera.Parameters.SCENE_MODE_HDR) != -1) {
                                    p.setSceneMode(Camera.Parameters.SCENE_MODE_HDR);
                                    sceneButton.setImageResource(R.drawable.scene_mode_hdr);
                                    app.sceneMode = 11;
                                } else {
                                    messageHelper.showMessage(R.string.not_applicable);
                                }
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 12: // SNOW
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_SNOW) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_SNOW);
                                sceneButton.setImageResource(R.drawable.scene_mode_snow);
                                app.sceneMode = 12;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 13: // CANDLELIGHT
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_CANDLELIGHT) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_CANDLELIGHT);
                                sceneButton.setImageResource(R.drawable.scene_mode_candlelight);
                                app.sceneMode = 13;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 14: // THEATRE
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_THEATRE) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_THEATRE);
                                sceneButton.setImageResource(R.drawable.scene_mode_theatre);
                                app.sceneMode = 14;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 15: // ACTION
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_ACTION) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
                                sceneButton.setImageResource(R.drawable.scene_mode_action);
                                app.sceneMode = 15;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 16: // BARCODE
                            if (p.getSupportedSceneModes().indexOf(
                                    Camera.Parameters.SCENE_MODE_BARCODE) != -1) {
                                p.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
                                sceneButton.setImageResource(R.drawable.scene_mode_barcode);
                                app.sceneMode = 16;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                    }
                    // The flash mode is read back after applying the scene. If the chosen scene
                    // turned on auto flash, app.flash becomes 2 and the alert shows unless hidden.
                    // If it did not and flash was auto, flash goes back to Off.
                    camera.setParameters(p);
// Sync flash state with the scene mode.
                    if (camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                        boolean isShowFlashAlert = preferences.get("isShowFlashAlert", true);
                        if (isShowFlashAlert) {
                            showFlashAlert();
                        }
                        app.flash = 2;
                        updateFlashIcon();
                    } else {
// scene to auto transition
                        if (app.flash == 2) {
                            app.flash = 0;
                            updateFlashIcon();
                            preview.turnOffFlash();
                        }
                    }
                } catch (Throwable t) {
                }
                alertBuilder.dismiss();
            }
        });
        alertBuilder.show();
    }

    /**
     * Re-applies the stored effect to the current camera. An effect the camera lacks shows the
     * none icon but keeps app.colorEffect, so it is applied again on a camera that supports it.
     * Values outside 0..8 change nothing, but setParameters is still called.
     */
    void applyColorEffect() {
        try {
// Check Device Support
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedColorEffects() == null) {
                effectButton.setImageResource(R.drawable.effect_none);
                return;
            }
            switch (app.colorEffect) {
                case 0: // NONE
                    if (parameters.getSupportedColorEffects().indexOf(
                            Camera.Parameters.EFFECT_NONE) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
                        effectButton.setImageResource(R.drawable.effect_none);
                        app.colorEffect = 0;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 1: // SEPIA
                    if (parameters.getSupportedColorEffects().indexOf(
                            Camera.Parameters.EFFECT_SEPIA) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
                        effectButton.setImageResource(R.drawable.effect_sepia);
                        app.colorEffect = 1;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 2: // MONO
                    if (parameters.getSupportedColorEffects().indexOf(
                            Camera.Parameters.EFFECT_MONO) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
                        effectButton.setImageResource(R.drawable.effect_mono);
                        app.colorEffect = 2;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 3: // NEGATIVE
                    if (parameters.getSupportedColorEffects().indexOf(
                            Camera.Parameters.EFFECT_NEGATIVE) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
                        effectButton.setImageResource(R.drawable.effect_negative);
                        app.colorEffect = 3;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 4: // AQUA
                    if (parameters.getSupportedColorEffects().indexOf(
                            Camera.Parameters.EFFECT_AQUA) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_AQUA);
                        effectButton.setImageResource(R.drawable.effect_aqua);
                        app.colorEffect = 4;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 5: // POSTERIZE
                    if (parameters.getSupportedColorEffects().indexOf(
                            Camera.Parameters.EFFECT_POSTERIZE) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);
                        effectButton.setImageResource(R.drawable.effect_posterize);
                        app.colorEffect = 5;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 6: // SOLARIZE
                    if (parameters.getSupportedColorEffects().indexOf(
                            Camera.Parameters.EFFECT_SOLARIZE) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);
                        effectButton.setImageResource(R.drawable.effect_solarize);
                        app.colorEffect = 6;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 7: // BLACKBOARD
                    if (parameters.getSupportedColorEffects().indexOf(
                            Camera.Parameters.EFFECT_BLACKBOARD) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);
                        effectButton.setImageResource(R.drawable.effect_blackboard);
                        app.colorEffect = 7;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
                case 8: // WHITEBOARD
                    if (parameters.getSupportedColorEffects().indexOf(
                            Camera.Parameters.EFFECT_WHITEBOARD) != -1) {
                        parameters.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);
                        effectButton.setImageResource(R.drawable.effect_whiteboard);
                        app.colorEffect = 8;
                    } else {
                        effectButton.setImageResource(R.drawable.effect_none);
                    }
                    break;
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as applyColorEffect, for app.sceneMode 0..16. Unlike the scene menu, it does
     * not read back the flash mode afterwards.
     */
    void applySceneMode() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedSceneModes() == null) {
                sceneButton.setImageResource(R.drawable.scene_mode_auto);
                return;
            }
            switch (app.sceneMode) {
                case 0: // AUTO
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_AUTO) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                        app.sceneMode = 0;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 1: // PORTRAIT
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_PORTRAIT) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
                        sceneButton.setImageResource(R.drawable.scene_mode_portrait);
                        app.sceneMode = 1;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 2: // LANDSCAPE
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_LANDSCAPE) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_LANDSCAPE);
                        sceneButton.setImageResource(R.drawable.scene_mode_landscape);
                        app.sceneMode = 2;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 3: // NIGHT
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_NIGHT) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                        sceneButton.setImageResource(R.drawable.scene_mode_night);
                        app.sceneMode = 3;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 4: // NIGHT PORTRAIT
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT);
                        sceneButton.setImageResource(R.drawable.scene_mode_night_portrait);
                        app.sceneMode = 4;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 5: // SPORTS
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_SPORTS) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
                        sceneButton.setImageResource(R.drawable.scene_mode_sports);
                        app.sceneMode = 5;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 6: // SUNSET
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_SUNSET) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SUNSET);
                        sceneButton.setImageResource(R.drawable.scene_mode_sunset);
                        app.sceneMode = 6;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 7: // BEACH
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_BEACH) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BEACH);
                        sceneButton.setImageResource(R.drawable.scene_mode_beach);
                        app.sceneMode = 7;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 8: // PARTY
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_PARTY) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PARTY);
                        sceneButton.setImageResource(R.drawable.scene_mode_party);
                        app.sceneMode = 8;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 9: // FIREWORKS
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_FIREWORKS) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_FIREWORKS);
                        sceneButton.setImageResource(R.drawable.scene_mode_fireworks);
                        app.sceneMode = 9;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 10: // STEADYPHOTO
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_STEADYPHOTO) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
                        sceneButton.setImageResource(R.drawable.scene_mode_selfie);
                        app.sceneMode = 10;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 11: // HDR
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (parameters.getSupportedSceneModes().indexOf(
                                Camera.Parameters.SCENE_MODE_HDR) != -1) {
                            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_HDR);
                            sceneButton.setImageResource(R.drawable.scene_mode_hdr);
                            app.sceneMode = 11;
                        } else {
                            sceneButton.setImageResource(R.drawable.scene_mode_auto);
                        }
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 12: // SNOW
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_SNOW) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SNOW);
                        sceneButton.setImageResource(R.drawable.scene_mode_snow);
                        app.sceneMode = 12;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 13: // CANDLELIGHT
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_CANDLELIGHT) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_CANDLELIGHT);
                        sceneButton.setImageResource(R.drawable.scene_mode_candlelight);
                        app.sceneMode = 13;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 14: // THEATRE
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_THEATRE) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_THEATRE);
                        sceneButton.setImageResource(R.drawable.scene_mode_theatre);
                        app.sceneMode = 14;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 15: // ACTION
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_ACTION) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
                        sceneButton.setImageResource(R.drawable.scene_mode_action);
                        app.sceneMode = 15;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
                case 16: // BARCODE
                    if (parameters.getSupportedSceneModes().indexOf(
                            Camera.Parameters.SCENE_MODE_BARCODE) != -1) {
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
                        sceneButton.setImageResource(R.drawable.scene_mode_barcode);
                        app.sceneMode = 16;
                    } else {
                        sceneButton.setImageResource(R.drawable.scene_mode_auto);
                    }
                    break;
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
    }

    /**
     * Positions 0..8 match the numbering in applyColorEffect. Unsupported choices show a message
     * and keep the previous effect, and setParameters runs in either case.
     */
    public void showColorEffectMenu(Context context) {
        alertBuilder = new AlertDialogBuilder(CameraActivity.this, 1);
        alertBuilder.setTitle(R.string.color_effect);
        String[] colorEffects = {
                getString(R.string.none),
                getString(R.string.sepia),
                getString(R.string.mono),
                getString(R.string.negative),
                getString(R.string.aqua),
                getString(R.string.posterize),
                getString(R.string.solarize),
                getString(R.string.blackboard),
                getString(R.string.whiteboard)
        };
        alertBuilder.setItems(colorEffects, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getSupportedColorEffects() == null) {
                        messageHelper.showMessage(R.string.not_applicable);
                        return;
                    }
                    switch (position) {
                        case 0: // NONE
                            if (parameters.getSupportedColorEffects().indexOf(
                                    Camera.Parameters.EFFECT_NONE) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
                                effectButton.setImageResource(R.drawable.effect_none);
                                app.colorEffect = 0;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 1: // SEPIA
                            if (parameters.getSupportedColorEffects().indexOf(
                                    Camera.Parameters.EFFECT_SEPIA) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
                                effectButton.setImageResource(R.drawable.effect_sepia);
                                app.colorEffect = 1;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 2: // MONO
                            if (parameters.getSupportedColorEffects().indexOf(
                                    Camera.Parameters.EFFECT_MONO) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
                                effectButton.setImageResource(R.drawable.effect_mono);
                                app.colorEffect = 2;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 3: // NEGATIVE
                            if (parameters.getSupportedColorEffects().indexOf(
                                    Camera.Parameters.EFFECT_NEGATIVE) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
                                effectButton.setImageResource(R.drawable.effect_negative);
                                app.colorEffect = 3;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 4: // AQUA
                            if (parameters.getSupportedColorEffects().indexOf(
                                    Camera.Parameters.EFFECT_AQUA) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_AQUA);
                                effectButton.setImageResource(R.drawable.effect_aqua);
                                app.colorEffect = 4;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 5: // POSTERIZE
                            if (parameters.getSupportedColorEffects().indexOf(
                                    Camera.Parameters.EFFECT_POSTERIZE) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);
                                effectButton.setImageResource(R.drawable.effect_posterize);
                                app.colorEffect = 5;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 6: // SOLARIZE
                            if (parameters.getSupportedColorEffects().indexOf(
                                    Camera.Parameters.EFFECT_SOLARIZE) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);
                                effectButton.setImageResource(R.drawable.effect_solarize);
                                app.colorEffect = 6;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 7: // BLACKBOARD
                            if (parameters.getSupportedColorEffects().indexOf(
                                    Camera.Parameters.EFFECT_BLACKBOARD) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);
                                effectButton.setImageResource(R.drawable.effect_blackboard);
                                app.colorEffect = 7;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 8: // WHITEBOARD
                            if (parameters.getSupportedColorEffects().indexOf(
                                    Camera.Parameters.EFFECT_WHITEBOARD) != -1) {
                                parameters.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);
                                effectButton.setImageResource(R.drawable.effect_whiteboard);
                                app.colorEffect = 8;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                    }
                    camera.setParameters(parameters);
                } catch (Throwable t) {
                }
                alertBuilder.dismiss();
            }
        });
        alertBuilder.show();
    }

    /**
     * Same pattern as applyColorEffect, for app.whiteBalance 0..7, falling back to the auto icon.
     */
    void applyWhiteBalance() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedWhiteBalance() == null) {
                whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                return;
            }
            switch (app.whiteBalance) {
                case 0: // AUTO
                    if (parameters.getSupportedWhiteBalance().indexOf(
                            Camera.Parameters.WHITE_BALANCE_AUTO) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                        app.whiteBalance = 0;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 1: // DAYLIGHT
                    if (parameters.getSupportedWhiteBalance().indexOf(
                            Camera.Parameters.WHITE_BALANCE_DAYLIGHT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_daylight);
                        app.whiteBalance = 1;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 2: // SHADE
                    if (parameters.getSupportedWhiteBalance().indexOf(
                            Camera.Parameters.WHITE_BALANCE_SHADE) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);
                        whiteBalanceButton.setImageResource(R.drawable.wb_shade);
                        app.whiteBalance = 2;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 3: // CLOUDY
                    if (parameters.getSupportedWhiteBalance().indexOf(
                            Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_cloudy);
                        app.whiteBalance = 3;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 4: // FLUORESCENT
                    if (parameters.getSupportedWhiteBalance().indexOf(
                            Camera.Parameters.WHITE_BALANCE_FLUORESCENT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_fluorescent);
                        app.whiteBalance = 4;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 5: // INCANDESCENT
                    if (parameters.getSupportedWhiteBalance().indexOf(
                            Camera.Parameters.WHITE_BALANCE_INCANDESCENT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_incandescent);
                        app.whiteBalance = 5;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 6: // TWILIGHT
                    if (parameters.getSupportedWhiteBalance().indexOf(
                            Camera.Parameters.WHITE_BALANCE_TWILIGHT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_twilight);
                        app.whiteBalance = 6;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
                case 7: // WARM_FLUORESCENT
                    if (parameters.getSupportedWhiteBalance().indexOf(
                            Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT) != -1) {
                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
                        whiteBalanceButton.setImageResource(R.drawable.wb_warm_fluorescent);
                        app.whiteBalance = 7;
                    } else {
                        whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                    }
                    break;
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
    }

    /**
     * Positions 0..7 match applyWhiteBalance. The choice is kept only in App and is written to
     * preferences in onPause.
     */
    public void showWhiteBalanceMenu() {
        alertBuilder = new AlertDialogBuilder(CameraActivity.this, 1);
        alertBuilder.setTitle(R.string.white_balance);
        String[] whiteBalanceNames = {
                getString(R.string.auto),
                getString(R.string.daylight),
                getString(R.string.shade),
                getString(R.string.cloudy_daylight),
                getString(R.string.fluorescent),
                getString(R.string.incandescent),
                getString(R.string.twilight),
                getString(R.string.warm_fluorescent)
        };
        alertBuilder.setItems(whiteBalanceNames, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getSupportedWhiteBalance() == null) {
                        messageHelper.showMessage(R.string.not_applicable);
                        return;
                    }
                    switch (position) {
                        case 0: // AUTO
                            if (parameters.getSupportedWhiteBalance().indexOf(
                                    Camera.Parameters.WHITE_BALANCE_AUTO) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                                whiteBalanceButton.setImageResource(R.drawable.wb_auto);
                                app.whiteBalance = 0;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 1: // DAYLIGHT
                            if (parameters.getSupportedWhiteBalance().indexOf(
                                    Camera.Parameters.WHITE_BALANCE_DAYLIGHT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_daylight);
                                app.whiteBalance = 1;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 2: // SHADE
                            if (parameters.getSupportedWhiteBalance().indexOf(
                                    Camera.Parameters.WHITE_BALANCE_SHADE) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);
                                whiteBalanceButton.setImageResource(R.drawable.wb_shade);
                                app.whiteBalance = 2;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 3: // CLOUDY
                            if (parameters.getSupportedWhiteBalance().indexOf(
                                    Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_cloudy);
                                app.whiteBalance = 3;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 4: // FLUORESCENT
                            if (parameters.getSupportedWhiteBalance().indexOf(
                                    Camera.Parameters.WHITE_BALANCE_FLUORESCENT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_fluorescent);
                                app.whiteBalance = 4;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 5: // INCANDESCENT
                            if (parameters.getSupportedWhiteBalance().indexOf(
                                    Camera.Parameters.WHITE_BALANCE_INCANDESCENT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_incandescent);
                                app.whiteBalance = 5;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 6: // TWILIGHT
                            if (parameters.getSupportedWhiteBalance().indexOf(
                                    Camera.Parameters.WHITE_BALANCE_TWILIGHT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_twilight);
                                app.whiteBalance = 6;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                        case 7: // WARM_FLUORESCENT
                            if (parameters.getSupportedWhiteBalance().indexOf(
                                    Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT) != -1) {
                                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
                                whiteBalanceButton.setImageResource(R.drawable.wb_warm_fluorescent);
                                app.whiteBalance = 7;
                            } else {
                                messageHelper.showMessage(R.string.not_applicable);
                            }
                            break;
                    }
                    camera.setParameters(parameters);
                } catch (Throwable t) {
                }
                alertBuilder.dismiss();
            }
        });
        alertBuilder.show();
    }

    /**
     * The position is stored directly as app.mode: 0 normal, 1 burst, 2 timer. Unmatched burst or
     * timer counts keep the previous icon.
     */
    public void showShootingModeMenu() {
        alertBuilder = new AlertDialogBuilder(CameraActivity.this, 1);
        alertBuilder.setTitle(R.string.shooting_mode);
        String[] modes = {
                getString(R.string.normal_mode),
                getString(R.string.burst_mode),
                getString(R.string.timer_mode)
        };
        alertBuilder.setItems(modes, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                app.mode = position;
                switch (position) {
                    case 0: // Normal
                        modeButton.setImageResource(R.drawable.normal_mode);
                        break;
                    case 1: // Burst
                        if (app.burstCount == 3) {
                            modeButton.setImageResource(R.drawable.burst_mode_3);
                        } else if (app.burstCount == 5) {
                            modeButton.setImageResource(R.drawable.burst_mode_5);
                        } else if (app.burstCount == 10) {
                            modeButton.setImageResource(R.drawable.burst_mode_10);
                        } else if (app.burstCount == 20) {
                            modeButton.setImageResource(R.drawable.burst_mode_20);
                        }
                        break;
                    case 2: // Timer
                        if (app.timerCount == 3) {
                            modeButton.setImageResource(R.drawable.timer_mode_3);
                        } else if (app.timerCount == 5) {
                            modeButton.setImageResource(R.drawable.timer_mode_5);
                        } else if (app.timerCount == 10) {
                            modeButton.setImageResource(R.drawable.timer_mode_10);
                        }
                        break;
                }
                alertBuilder.dismiss();
            }
        });
        alertBuilder.show();
    }

    /**
     * Taps are ignored while shutterState is above 0. Focus coordinates run from -1000 to 1000
     * with the screen axes swapped. On a 1080x1920 surface, a tap at (810, 480) gives x =
     * (480-960)*1000/960 = -500 and y = (540-810)*1000/540 = -500. Clamping to ±950 keeps the
     * 100-wide focus rectangle inside ±1000.
     */
    void handleTapFocus(MotionEvent e) {
        try {
// 카메라가 포커스를 맞추거나 셔터가 열려있는 경우.
            if (preview.shutterState > 0) return;
            if (e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_DOWN) {
// Camera Parameters
                Camera.Parameters parameters = camera.getParameters();
// Check whether focus areas are supported or not
                if (parameters.getMaxNumFocusAreas() > 0) // 초점이 가능한 경우 해당 조건을 진입한다.
                {
                    int ex = (int) e.getX(); // Event x-coordinate
                    int ey = (int) e.getY(); // Event y-coordinate
                    int width = preview.surfaceView.getWidth(); // Preview width.
                    int height = preview.surfaceView.getHeight(); // Preview height.
                    int x = ey - (height / 2); // -1000 ~ 1000
// Adjust limit
                    x = (x * 1000) / (height / 2);
// y를 계산한다.
                    int y = (width / 2) - ex;
// Adjust limit
                    y = (y * 1000) / (width / 2);
// Adjust limit of (x)
                    if (x < -950) x = -950;
                    else if (x > 950) x = 950;
// Adjust limit of (y)
                    if (y < -950) y = -950;
                    else if (y > 950) y = 950;
// Rectangle for focus
                    Rect rectFocus = new Rect(x - 50, y - 50, x + 50, y + 50);
                    List focusAreas = new ArrayList();
                    focusAreas.add(new Camera.Area(rectFocus, 1)); // Set focus area
                    parameters.setFocusAreas(focusAreas);
                    camera.setParameters(parameters);
// Auto Focus
                    if (!preview.focusPending) {
                        preview.focusPending = true;
// TOUCH SHUTTER with flash on: turn on the torch while focusing.
                        if (app.touchShutter && app.flash == 1 && !screenFlash) {
                            try {
// TORCH 설정.
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(parameters);
                            } catch (Throwable t) {
                            }
                        }
// 초점 해제.
                        camera.cancelAutoFocus();
// 오토 포커스 활성화.
                        preview.enableAutoFocus();
                        camera.autoFocus(preview.shutterFocusCallback);
                    }
// 광고가 준비된 경우.
                    if (adLoaded) {
// Indicate FocusArea
                        showFocusIndicator(ex, ey);
                    }
                } else if (app.touchShutter) {
// Check Touch Shutter
                    preview.triggerShutter();
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Shifts the frame up by half of any overflow of the 16:9 preview past the display: full
     * height 1920 on a 1800 px display gives d = 60, so y 500 draws at 440. The frame pulses from
     * 1.0 to 1.2 over 500 ms and is hidden 1000 ms later by the handler.
     */
    void showFocusIndicator(int x, int y) {
        try {
            int my = y;
            int d = (previewFullHeight - realHeight) / 2;
            if (d > 0) my = y - d;
            focusAreaView.setVisibility(View.VISIBLE);
            focusAreaView.layout(x - focusAreaView.getWidth() / 2, my - focusAreaView.getHeight() / 2,
                    x + focusAreaView.getWidth() / 2, my + focusAreaView.getHeight() / 2);
            ScaleAnimation animation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setFillBefore(true);
            animation.setDuration(500);
            focusAreaView.startAnimation(animation);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        focusAreaView.setVisibility(View.INVISIBLE);
                    } catch (Throwable t) {
                    }
                }
            }, 1000);
        } catch (Throwable t) {
        }
    }

    /**
     * A right swipe steps forward and a left swipe steps back, wrapping through 0, 1 and 2: from
     * 2, a right swipe gives 0 and a left swipe gives 1. The mode is stored and applied before the
     * toast is shown, because the toast reads displayMode.
     */
    void changeDisplayMode(float displacementX) {
        int toastDirection;
        if (displacementX > 0) { // -->
            toastDirection = 1;
            displayMode += 1;
            if (displayMode > 2) displayMode = 0;
        } else { // <--
            toastDirection = 0;
            displayMode -= 1;
            if (displayMode < 0) displayMode = 2;
        }
        preferences.put("displayMode", displayMode);
        applyDisplayMode();
// Flip Direction
        showDisplayToast(toastDirection, Toast.LENGTH_SHORT);
    }

    /**
     * Shares the dialog field with the guide dialog. The agree checkbox enables or disables the
     * positive button and changes its text color. Accepting stores enableDisplayMode and performs
     * the swipe that opened the dialog, so that first swipe is not lost.
     */
    void showDisplayModeDialog(final float displacementX) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
// 메시지 창을 생성한다.
        View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_consent,
                findViewById(R.id.linearLayoutMain));
        AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
        builder.setView(layout);
        dialog = builder.create();
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Throwable t) {
        }
// Update Text.
        TextView title = layout.findViewById(R.id.title);
        title.setText(getText(R.string.display_mode_title));
        TextView message = layout.findViewById(R.id.message);
        message.setText(getText(R.string.display_mode_message));
// PositiveButton
        final Button button = layout.findViewById(R.id.buttonPositive);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.put("enableDisplayMode", true);
                changeDisplayMode(displacementX);
                dialog.dismiss();
            }
        });
// Agree CheckBox enables the positive button.
        ((CheckBox) layout.findViewById(R.id.checkBoxAgree)).
                setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        button.setEnabled(isChecked);
                        if (isChecked) {
                            button.setTextColor(Color.WHITE);
                        } else {
                            button.setTextColor(getResources().getColor(R.color.bright_foreground_material_dark));
                        }
                    }
                });
// Negative Button.
        layout.findViewById(R.id.buttonNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void playShutterEffect() {
        final ImageView imageView = findViewById(R.id.imageViewShutterEffect);
        imageView.setVisibility(View.VISIBLE);
        AlphaAnimation animation;
        animation = new AlphaAnimation(0, (float) 1);
        animation.setDuration(500);
        imageView.startAnimation(animation);
        animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        imageView.startAnimation(animation);
        imageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only ±90 are changed by adding 180, so -90 becomes 90 and 90 becomes 270. It is called only
     * from loadLastThumbnail on KitKat and below.
     */
    void rotateViewer() {
        int angle = uiRotation;
        if (uiRotation == -90 || uiRotation == 90) {
            angle += 180;
        }
        viewerButton.setRotation(angle);
    }

    /**
     * The defaults apply only to keys never written. cameraID always exists by now because
     * onCreate stores it first. aspect defaults to -1, which layoutPreview treats as a masked
     * mode. updatePreviewMode runs last because it reads the loaded flash and focus fields.
     */
    void loadPreferences() {
        app.cameraId = preferences.get("cameraID", 0);
        app.mode = preferences.get("mode", 0);
        app.flash = preferences.get("flash", 0);
        app.autoFocus = preferences.get("autoFocus", true);
        app.macroFocus = preferences.get("macroFocus", false);
        app.burstCount = preferences.get("burstCount", 5);
        app.burstTime = preferences.get("burstTime", 100);
        app.timerCount = preferences.get("timerCount", 5);
        app.sceneMode = preferences.get("sceneMode", 0);
        app.whiteBalance = preferences.get("whiteBalance", 0);
        app.colorEffect = preferences.get("colorEffect", 0);
        app.guideMode = preferences.get("guideMode", 0);
        app.touchShutter = preferences.get("touchShutter", false);
        app.vibration = preferences.get("vibration", false);
        app.geoTag = preferences.get("geoTag", false);
        app.mirror = preferences.get("mirror", false);
        app.selectedPath = preferences.get("path", (String) null);
        app.volumeKey = preferences.get("volumeKey", 0);
        app.aspect = preferences.get("aspect", -1);
        app.notification = preferences.get("notification", 1);
        levelEnabled = preferences.get("level", false);
        updatePreviewMode();
    }

    /**
     * The path and level keys are not written here; onCreate and the guide dialog's switch store
     * those when they change.
     */
    void savePreferences() {
        preferences.put("cameraID", app.cameraId);
        preferences.put("mode", app.mode);
        preferences.put("flash", app.flash);
        preferences.put("autoFocus", app.autoFocus);
        preferences.put("macroFocus", app.macroFocus);
        preferences.put("burstCount", app.burstCount);
        preferences.put("burstTime", app.burstTime);
        preferences.put("timerCount", app.timerCount);
        preferences.put("sceneMode", app.sceneMode);
        preferences.put("whiteBalance", app.whiteBalance);
        preferences.put("colorEffect", app.colorEffect);
        preferences.put("guideMode", app.guideMode);
        preferences.put("touchShutter", app.touchShutter);
        preferences.put("vibration", app.vibration);
        preferences.put("geoTag", app.geoTag);
        preferences.put("mirror", app.mirror);
        preferences.put("volumeKey", app.volumeKey);
        preferences.put("aspect", app.aspect);
        preferences.put("notification", app.notification);
    }

    void rotateControls() {
        try {
            // Skipped until the buttons have a width, because the rotation pivot comes from
            // modeButton's size. Pitch from 60 to 119 leaves the rotation unchanged.
            if (shutterButton.getWidth() == 0) return;
            if (60 <= pitch && pitch < 120) {
                return;
            }
            // Roll bands with gaps between them: -30..30 is upright (0), ±150 and beyond is 180,
            // -120..-60 gives 90, and 60..120 gives 270. A roll in a gap such as 45 returns early,
            // so the orientation holds until a band is reached.
            if (-30 <= roll && roll <= 30) {
                uiRotation = 0;
                targetRotation = 0;
            } else if (150 <= roll || roll <= -150) {
                uiRotation = 180;
                targetRotation = 180;
            } else if (-120 <= roll && roll <= -60) {
                uiRotation = -90;
                targetRotation = 90;
            } else if (60 <= roll && roll <= 120) {
                uiRotation = 90;
                targetRotation = 270;
            } else {
                return;
            }
            if (controlsRotation == targetRotation) return;
            // The 270-to-0 and 0-to-270 changes start from -90 and 360, so the animation turns 90
            // degrees instead of 270. A change from 90 to 270 still turns 180.
            if (controlsRotation == 270 && targetRotation == 0) {
                controlsRotation = -90;
            } else if (controlsRotation == 0 && targetRotation == 270) {
                controlsRotation = 360;
            }
            RotateAnimation viewAnimation = new RotateAnimation(controlsRotation, targetRotation,
                    modeButton.getWidth() * 0.5F, modeButton.getHeight() * 0.5F);
            viewAnimation.setDuration(1000);
            viewAnimation.setFillAfter(true);
            ImageButton[] buttons = {shutterButton, viewerButton, effectButton, sceneButton,
                    whiteBalanceButton, focusButton, guideButton, switchButton, modeButton, flashButton};
            // One fill-after animation object is shared by all buttons and the settings frame, so
            // they turn together around the same pivot. Indicators are animated only while their
            // feature is on; the others are cleared and hidden. The viewer button's static
            // rotation is zeroed so that only the animation turns it.
            for (ImageButton b : buttons) {
                b.startAnimation(viewAnimation);
            }
            settingsFrame.startAnimation(viewAnimation);
            ImageView touchShutterView = findViewById(R.id.imageViewTouchShutter);
            ImageView vibrationView = findViewById(R.id.imageViewVibration);
            ImageView geoTagView = findViewById(R.id.imageViewGeoTag);
            ImageView mirrorView = findViewById(R.id.imageViewMirror);
            RotateAnimation animation = new RotateAnimation(controlsRotation, targetRotation,
                    touchShutterView.getWidth() * 0.5F, touchShutterView.getHeight() * 0.5F);
            animation.setDuration(1000);
            animation.setFillAfter(true);
            int index = 0;
            ImageView[] imageViews = {touchShutterView, vibrationView, geoTagView, mirrorView};
            for (ImageView imageView : imageViews) {
                if ((index == 0 && app.touchShutter)
                        || (index == 1 && app.vibration)
                        || (index == 2 && app.geoTag)
                        || (index == 3 && app.mirror && CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                    imageView.startAnimation(animation);
                } else {
                    imageView.clearAnimation();
                    imageView.setVisibility(View.INVISIBLE);
                }
                index++;
            }
            viewerButton.setRotation(0);
            controlsRotation = targetRotation;
        } catch (Throwable t) {
        }
    }

    /**
     * The level is centred on the 16:9 preview: width 1080 gives centre (540, 960). The roll image
     * turns yellow within 1 degree of a multiple of 90: roll 91 gives 1 and roll 180 gives 0, both
     * yellow. Each sensor event restarts a 2-second rotation from the previous roll to the current
     * one.
     */
    void updateLevelView() {
        previousRoll = lastRoll;
        lastRoll = roll;
        int centerX = screenWidth / 2;
        int centerY = screenWidth * 16 / 9 / 2;
        int left = centerX - levelRollView.getWidth() / 2;
        int top = centerY - levelRollView.getHeight() / 2;
        int right = levelRollView.getWidth() + left;
        int bottom = levelRollView.getHeight() + top;
        levelRollView.layout(left, top, right, bottom);
        levelBaseView.layout(left, top, right, bottom);
// Level within one degree.
        if (Math.abs(roll % 90) <= 1) {
            levelRollView.setImageResource(R.drawable.level_yellow);
        } else {
            levelRollView.setImageResource(R.drawable.level_white);
        }
        RotateAnimation animation = new RotateAnimation(previousRoll, lastRoll,
                levelRollView.getWidth() * 0.5F, levelRollView.getHeight() * 0.5F);
        animation.setDuration(2000);
        animation.setFillAfter(true);
        levelRollView.startAnimation(animation);
        if (-1 <= pitch && pitch <= 1) {
            levelPitchView.setColorFilter(0xFFFFCC00);
        } else {
            levelPitchView.setColorFilter(Color.WHITE);
        }
// Pitch bar width shrinks with the cosine of the pitch.
        int pitchWidth = (int) (levelSize * Math.cos(pitch * Math.PI / 180.0));
        if (pitchWidth < 5) pitchWidth = 0;
        int halfWidth = pitchWidth / 2;
        levelPitchView.layout(centerX - halfWidth, centerY - pitch - 1, centerX + halfWidth, centerY - pitch + 1);
    }

    void enableViewerButton() {
        viewerButton.setEnabled(true);
    }

// Load Last Thumbnail.
    public void loadLastThumbnail() {
        // Images are sorted by DATE_ADDED ascending and the last row, the newest, is used. Its
        // micro thumbnail is centre-cropped to a square: 512x384 gives x offset 64 and side 384.
        // It is scaled to 86 percent of the viewer button's width, then rotated by the MediaStore
        // orientation. An empty cursor is closed and the button keeps its old image.
        try {
            Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(imagesUri, null, null, null, MediaStore.Images.Media.DATE_ADDED + " ASC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToLast();
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                cursor.close();
                Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
// Default Rotation 0.
                int imageRotation = 0;
                int tw = thumb.getWidth();
                int th = thumb.getHeight();
                int x = 0;
                int y = 0;
                if (tw < th) {
                    y = (th - tw) / 2;
                    th = tw;
                } else {
                    x = (tw - th) / 2;
                    tw = th;
                }
                float size = viewerButton.getWidth() * 0.86F;
                float scale = size / tw;
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap croppedThumb = Bitmap.createBitmap(thumb, x, y, tw, tw, matrix, true);
                try {
                    imageRotation = readExifRotation(this, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)));
                    if (imageRotation != 0) {
                        croppedThumb = rotateBitmap(croppedThumb, imageRotation);
                    }
                } catch (Throwable t) {
                }
                viewerButton.setImageBitmap(croppedThumb);
            } else if (cursor != null) {
                cursor.close();
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                rotateViewer();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Only the three plain rotation tags map to degrees. Normal, flipped and transposed
     * orientations all return 0.
     */
    int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270;
        return 0;
    }

    /**
     * A content URI reads the MediaStore ORIENTATION column, which is already in degrees. A file
     * URI reads the EXIF tag and converts it. Other schemes, a missing row, or an IOException give
     * 0, and other exceptions reach the caller.
     */
    int readExifRotation(Context context, Uri uri) {
        try {
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int degrees = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                cursor.close();
                return degrees;
            }
            else if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                return exifToDegrees(new ExifInterface(uri.getPath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            }
        }catch (IOException e) { }
        return 0;
    }

    /**
     * Returns a new filtered bitmap sized to the rotated bounds, so a 90 or 270 degree turn swaps
     * width and height.
     */
    Bitmap rotateBitmap(Bitmap bitmap, int rotationAngleDegree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngleDegree);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Reads the current displayMode for the label, so callers must update it first. Direction 0
     * shows the back arrow and any other value the forward arrow. Toasts with a custom view are
     * created and shown at the centre.
     */
    void showDisplayToast(int direction, int duration) {
        try {
            View v = getLayoutInflater().inflate(R.layout.toast_gesture, preview, false);
            TextView modeText = v.findViewById(R.id.textView);
            if (displayMode == 0) {
                modeText.setText(R.string.display_normal);
            } else if (displayMode == 1) {
                modeText.setText(R.string.display_wide);
            } else if (displayMode == 2) {
                modeText.setText(R.string.display_full);
            }
            ImageView arrowView = v.findViewById(R.id.imageView);
            if (direction == 0) { // <--
                arrowView.setImageResource(R.drawable.ic_arrow_back_white_24dp);
            } else { // -->
                arrowView.setImageResource(R.drawable.ic_arrow_forward_white_24dp);
            }
            Toast toast = new Toast(CameraActivity.this);
            toast.setView(v);
            toast.setDuration(duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Throwable t) {
        }
    }

    /**
     * Same rule as the switch button: On without torch becomes Off on a back camera and screen
     * flash on a front one. It runs in the first focus callback before the resume refresh, whose
     * updateAllIcons redraws the flash icon.
     */
    void resetTorchIfUnsupported() {
        if (app.flash == 1 && !isTorchSupported()) {
            try {
                if (CameraPreview.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    app.flash = 0;
                    screenFlash = false;
                } else {
                    screenFlash = true;
                }
            } catch (Throwable t) {
            }
        }
    }

    void resetSliders() {
        // Reset to default.
        try {
            // Each call fires the seek bar listeners only when the progress changes, so zoom
            // returns to 0 and exposure to the midpoint of its range on the camera as well.
            zoomSeekBar.setProgress(0);
            exposureSeekBar.setProgress(50);
        } catch (Throwable t) {
        }
    }

    /**
     * Clears every piece of capture progress so an interrupted burst or timer cannot resume:
     * shutter state, the pending timer and its timing fields, and the visible counter. outputMode
     * comes back from outputUri, so an output-URI request stays in force.
     */
    void resetCaptureState() {
        counter = 0;
        preview.shutterState = 0;
        if (preview.timer != null) {
            preview.timer.cancel();
            preview.timer = null;
        }
        counterView.setVisibility(View.INVISIBLE);
        preview.lastShotTime = 0;
        preview.now = 0;
        preview.elapsed = 0;
        outputMode = outputUri != null;
    }

    /**
     * Sends purchase.b(), f(), d(), a() and e() as form fields in a POST, with a 15 s connect
     * timeout and 20 s read and write timeouts. The call is queued through Firebase's OkHttp
     * wrapper, so the callbacks run on an OkHttp background thread, not the UI thread.
     */
    void verifyPurchase(final com.android.billingclient.api.j purchase) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("package_name", purchase.b());
        formBuilder.add("purchase_id", purchase.f());
        formBuilder.add("purchase_token", purchase.d());
        formBuilder.add("purchase_receipt", purchase.a());
        formBuilder.add("purchase_signature", purchase.e());
        FormBody form = formBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://subscription-server.example");
        requestBuilder.post(form);
        Request request = requestBuilder.build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
        clientBuilder.readTimeout(20, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(20, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        okhttp3.Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, Response response) {
// PurchaseSuccess
                try {
                    // The response must be JSON with startTimeMillis and expiryTimeMillis. The
                    // expiry is stored under the product key plus "-ExpiryTimeMillis", and the
                    // product flag is set false if that time is already past. A missing key or bad
                    // body throws, is swallowed, and leaves preferences unchanged.
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    long startTimeMillis = jsonObject.getLong("startTimeMillis");
                    Date start = new Date(startTimeMillis);
                    long expiryTimeMillis = jsonObject.getLong("expiryTimeMillis");
                    Date expiry = new Date(expiryTimeMillis);
                    String productId = purchase.f();
                    preferences.put(productId + "-ExpiryTimeMillis",  expiryTimeMillis);
                    if (System.currentTimeMillis() > expiryTimeMillis) {
                        preferences.put(productId, false);
                    } else {
                        preferences.put(productId, true);
                    }
                } catch (Throwable t) {
                }
            }

            // A network failure stores nothing, so the old expiry stays and the next purchases
            // update tries again.
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
// PurchaseFailure
            }
        });
    }
}
