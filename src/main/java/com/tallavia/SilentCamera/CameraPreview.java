/*
 * Shows the camera preview in a child SurfaceView and takes still images by keeping raw preview
 * frames, not by calling the camera's picture API. A tap enters triggerShutter, which may light
 * the torch and run autofocus or a countdown. shutterState then hands control to the preview
 * callback, which counts frames, stores one frame (or one per burst step) in frames[] and starts a
 * worker thread. The worker decodes NV21 to ARGB, rotates, crops to the chosen aspect, writes a
 * JPEG with EXIF and a MediaStore row, and sets shutterState back to 0. The camera is shared with
 * the activity through activity.camera, and setActivity must run before any surface or camera
 * callback, since nearly every method reads activity.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.in.app.camcap.R;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// ============================================================
//  CameraPreview.java
//
//  SurfaceView カメラプレビュー表示クラス。
//
//  このクラスの責務:
//    - SurfaceView にカメラ映像を表示する (SurfaceHolder.Callback)
//    - シャッター時にピントを合わせる (AutoFocusCallback)
//    - プレビューフレームをキャプチャし JPEG に保存する
//    - プレビューを中央寄せ表示し、広告レイアウトの高さを調整する
//
//  shutterState の状態遷移:
//    0 = 待機中
//    1 = フォーカス実行中 (AF コールバック待ち)
//    2 = フレーム待機中 (captureFrames 枚を読み飛ばす)
//    3 = フレームを frames[] に格納し保存処理を開始
//    4 = 保存処理中
//
//  フレームキャプチャ:
//    captureFrames (デフォルト 2) 枚を読み飛ばした次のフレームを frames[] に格納し、
//    別スレッドで bitmap 化・ファイル書き出しを行う。
//    保存完了後に shutterState = 0 に戻り次のシャッターを受け付ける。
// ============================================================
class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    /**
     * The only child view; onLayout finds it again through getChildAt(0) and positions it there.
     */
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    Camera camera;
    List<Camera.Size> previewSizes;
    /**
     * Chosen by chooseBestPreviewSize inside setCamera. Its width and height size the pixels
     * buffer, drive decodeFrame and give onLayout the preview aspect ratio.
     */
    Camera.Size previewSize;
    CameraActivity activity;
    /**
     * Height that onLayout gives the ad layout for users who have not purchased: the larger of the
     * spare space below the preview and the ad_min_height dimension.
     */
    int layoutHeight;
    // shutterState:
    // 0 = 待機中
    // 1 = フォーカス実行中 (AF コールバック待ち)
    // 2 = フレーム待機中 (captureFrames 枚を読み飛ばす)
    // 3 = フレームを frames[] に格納し保存処理を開始
    // 4 = 保存処理中
    int shutterState = 0;
    /**
     * Raw preview frames waiting to be saved. A single shot uses slot 0, and a burst fills slots 0
     * to burstCount-1 in order. The worker thread clears each slot after it saves that slot. It
     * holds 20 slots, the same as paths.
     */
    byte[][] frames = new byte[20][];
    /**
     * Scratch ARGB buffer with one int per preview pixel, allocated in setCamera and reused by
     * every decodeFrame call, so only one decode can use it at a time.
     */
    int[] pixels;
    /**
     * Written by the worker threads as they decode, rotate and crop. It is recycled and set back
     * to null after each save.
     */
    Bitmap bitmap;
    Boolean focusPending = false;
    /**
     * Static, and set by applyDisplayOrientation each time the preview is configured. rotateBitmap
     * reads its orientation and facing, so a save only works after that call has run at least
     * once.
     */
    static Camera.CameraInfo cameraInfo;
    /**
     * While true, triggerShutter skips autofocus. shutterFocusCallback sets it, and both save
     * threads clear it when they finish.
     */
    boolean burstActive = false;
    CountDownTimer timer;
    AlertDialog burstDialog;
    ProgressBar progressBar;
    TextView counterText;
    /**
     * Target file paths kept in step with frames; newFilePath fills each one at the moment its
     * frame is stored.
     */
    String[] paths = new String[20];
    /**
     * Wall-clock time of the last burst frame, with 0 meaning none yet. throttleShutter reads it,
     * and storing the last burst frame resets it along with now and elapsed.
     */
    long lastShotTime = 0L;
    long now = 0L;
    long elapsed = 0L;
    /**
     * Number of frames counted in state 2 before one is kept. With the value 2, the third frame
     * pushes frameCounter to 3, which exceeds 2, and that same frame is the one stored.
     */
    int captureFrames = 2;
    int frameCounter = 0;
    /**
     * Focus callback for the touch-shutter path. When touchShutter is on, it sets burstActive
     * before calling triggerShutter, so that call skips a second autofocus and moves straight to
     * frame capture (state 2).
     */
    public Camera.AutoFocusCallback shutterFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            focusPending = false;
            if (activity.app.touchShutter) {
                burstActive = true;
                triggerShutter();
            }
        }
    };
    public Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            focusPending = false;
            // The focus result is ignored: on success or failure, a shutter waiting in state 1
            // moves on to frame capture. Any other state is left alone, so a late callback cannot
            // start a capture.
            if (shutterState == 1) {
                shutterState = 2;
                Log.d("DEBUG", "mShutterState = 2");
            }
        }
    };
    // ------------------------------------------------------------------
    // onPreviewFrame — プレビューフレームのコールバック
    //
    // shutterState == 2 の間はフレーム数を数え、captureFrames 枚を超えたら
    // shutterState = 3 にしてそのフレームを frames[] に保存し、保存処理を開始する。
    // ------------------------------------------------------------------
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera previewCamera) {
            // Only states 2 and 3 do work here; frames that arrive while idle, focusing or saving
            // are dropped at once.
            if ((shutterState != 2) && (shutterState != 3)) {
                return;
            }
            if (shutterState == 2) {
                frameCounter++;
                // 'saving' MSG TIMING BASED ON FIRST FRAME
                if (frameCounter == 1) {
                    // In burst mode the start message appears only on the first burst frame, while
                    // counter still holds burstCount-1 as set by triggerShutter. Single and timer
                    // shots show the save message instead.
                    if (activity.app.mode == 1) {
                        if (activity.counter == activity.app.burstCount - 1) {
                            activity.messageHelper.showMessage(activity.getString(R.string.burst_start),
                                    Gravity.BOTTOM, 0, activity.headerHeight);
                        }
                    } else {
                        activity.messageHelper.showMessage(activity.getString(R.string.save),
                                Gravity.BOTTOM, 0, activity.headerHeight);
                    }
                    if (activity.app.vibration) {
                        // A failed vibration is swallowed, so haptic feedback can never stop the
                        // capture.
                        try {
                            activity.vibrator.vibrate(70L);
                        } catch (Throwable e) {}
                    }
                    activity.viewerButton.setRotation(0.0F);
                    activity.playShutterEffect();
                    if (activity.screenFlash) {
                        activity.flashScreen();
                    }
                }
                // SWITCHING TO photo processing AFTER X FRAMES
                if (frameCounter > captureFrames) {
                    shutterState = 3;
                    // Resetting the count here means the next shutter starts counting from zero
                    // again.
                    frameCounter = 0;
                }
            }
            if (shutterState == 3) {
                // The callback is detached while the frame is stored and reattached with the same
                // callback at the end of this block, so later frames see the state written here.
                previewCamera.setPreviewCallback(null);
                // SINGLE IMAGE MODE
                if ((activity.app.mode == 0) || (activity.app.mode == 2)) {
                    // The preview data array itself is kept, not copied; the worker thread reads
                    // it later through frames[0].
                    frames[0] = data;
                    paths[0] = newFilePath();
                    // Set to 4 before the worker starts, so frames that arrive during the save are
                    // ignored until the worker sets the state back to 0.
                    shutterState = 4;
                    processSingleShot();
                    // Flash 3 (torch) leaves the flash parameters unchanged after the shot.
                    if (activity.app.flash != 3) {
                        turnOffFlash();
                    }
                // BURST MODE - THROTTLE BY MINIMUM SHOT INTERVAL
                } else {
                    // Blocks the callback's thread until burstTime has passed since the previous
                    // burst frame, which paces the whole burst.
                    throttleShutter();
                    // Turns the count-down counter into a rising slot index. With burstCount 5,
                    // counter runs 4, 3, 2, 1, 0, counterPosition runs 0 to 4, and the counter
                    // view shows 1 to 5.
                    int counterPosition = activity.app.burstCount - activity.counter - 1;
                    activity.counterView.setVisibility(View.VISIBLE);
                    activity.counterView.setText(String.valueOf(counterPosition + 1));
                    frames[counterPosition] = data;
                    paths[counterPosition] = newFilePath();
                    // Between burst frames the state stays 3, so each following frame skips the
                    // counting of state 2 and is stored as soon as throttleShutter returns. Only
                    // the last frame, at counter 0, starts the save.
                    if (activity.counter == 0) {
                        shutterState = 4;
                        processBurst();
                        if (activity.app.flash != 3) {
                            turnOffFlash();
                        }
                        // Clearing the timing fields lets the first frame of the next burst pass
                        // throttleShutter without waiting.
                        lastShotTime = 0L;
                        now = 0L;
                        elapsed = 0L;
                    } else {
                        activity.counter--;
                    }
                }
                previewCamera.setPreviewCallback(CameraPreview.this.previewCallback);
            }
        }
    };
    /**
     * turnOffFlash posts this one second after a shot that used the screen flash.
     */
    Runnable restoreBrightnessTask = new Runnable() {
        @Override
        public void run() {
            try {
                WindowManager.LayoutParams layoutparams
                        = activity.getWindow().getAttributes();
                // Hands brightness back to the system setting.
                layoutparams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                activity.getWindow().setAttributes(layoutparams);
            } catch (Throwable e) {}
        }
    };

    CameraPreview(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // Registers this view for surface lifecycle events; those callbacks open, reconfigure and
        // release the camera.
        surfaceHolder.addCallback(this);
        // Older Android versions required push buffers for camera preview.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Clears the no-draw flag so this ViewGroup's own drawing is not skipped when invalidate
        // is called after a burst.
        setWillNotDraw(false);
    }

    /**
     * カメラのプレビュー映像を表示する。
     */
    public void startPreview(Camera cameraInstance) {
        // setCamera runs first so that previewSize is chosen before it is applied to the
        // parameters below.
        setCamera(cameraInstance);
        try {
            cameraInstance.setPreviewDisplay(surfaceHolder);
        } catch (IOException exception) {
            Log.e("Preview", "IOException caused by setPreviewDisplay()", exception);
        }
        Camera.Parameters parameters = cameraInstance.getParameters();
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        cameraInstance.setParameters(parameters);
        requestLayout();
        // The preview is stopped while orientation and the frame callback are set, then restarted
        // so both take effect on a fresh preview. surfaceChanged and openCamera use the same
        // order.
        camera.stopPreview();
        applyDisplayOrientation(activity, activity.app.cameraId, camera);
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
        activity.updateAllIcons();
    }

    // ------------------------------------------------------------------
    // openCamera — カメラを開き直してプレビューを再開する
    //
    // 失敗した場合はアクティビティを再起動する。
    // ------------------------------------------------------------------
    void openCamera() {
        // Any open camera is released first, which also sets activity.camera to null, so the open
        // attempt below normally runs.
        if (activity.camera != null) {
            releaseCamera();
        }
        if (activity.camera == null) {
            try {
                activity.camera = Camera.open(activity.app.cameraId);
                setCamera(activity.camera);
                camera.setPreviewDisplay(surfaceHolder);
                Camera.Parameters params = camera.getParameters();
                params.setPreviewSize(previewSize.width, previewSize.height);
                camera.setParameters(params);
                requestLayout();
                camera.stopPreview();
                applyDisplayOrientation(activity, activity.app.cameraId, camera);
                camera.setPreviewCallback(previewCallback);
                camera.startPreview();
            } catch (Throwable t) {
                // Any failure while opening or configuring restarts the activity as a new instance
                // of its own class, instead of leaving a half-configured camera.
                activity.startActivity(new Intent(activity, activity.getClass()));
                activity.finish();
            }
        } else {
            activity.startActivity(new Intent(activity, activity.getClass()));
            activity.finish();
        }
    }

    // ------------------------------------------------------------------
    // turnOffFlash — カメラフラッシュを OFF にする
    //
    // 画面フラッシュ使用時は 1 秒後に画面の明るさを元に戻す。
    // ------------------------------------------------------------------
    void turnOffFlash() {
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> supportedFlashModes = params.getSupportedFlashModes();
            // Devices that report no flash modes return null here, and their flash parameters are
            // left as they are.
            if (supportedFlashModes != null) {
                if (supportedFlashModes.indexOf(Camera.Parameters.FLASH_MODE_OFF) != -1) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                }
            }
            // Screen flash
            if (activity.screenFlash) {
                // Brightness goes back to the system setting 1000 ms later through
                // restoreBrightnessTask, while the white flash overlay is hidden right away.
                activity.handler.postDelayed(restoreBrightnessTask, 1000L);
                ImageView flashImg = activity.findViewById(R.id.imageViewDisplayFlash);
                flashImg.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable t) {}
    }

    // ------------------------------------------------------------------
    // enableAutoFocus — SHARP 製の API 24 以上の端末でフォーカスモードを AUTO にする
    // ------------------------------------------------------------------
    void enableAutoFocus() {
        String deviceBrand = activity.deviceManufacturer;
        // Applies only to one manufacturer string on API 24 (N) or later; a null manufacturer or
        // any other device keeps its current focus mode.
        if ((deviceBrand != null) && deviceBrand.equals("SHARP") && (activity.sdkVersion >= Build.VERSION_CODES.N)) {
            Camera.Parameters params = camera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(params);
        }
    }

    // ------------------------------------------------------------------
    // processBurst — バーストモードの一括処理 (新規スレッド)
    //
    // 全フレームを ProgressBar で進捗表示しながら bitmap 化・保存を繰り返す。
    // ------------------------------------------------------------------
    void processBurst() {
        activity.counterView.setVisibility(INVISIBLE);
        showProgressDialog();
        // The Handler is bound to the looper of the thread that calls processBurst, so progress
        // updates and the end message run there and not on the worker.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = true;
                try {
                    // Stops at burstCount or at the first empty slot, whichever comes first.
                    for (int index = 0; (index < activity.app.burstCount)
                            && (frames[index] != null); index++) {
                        // 1. デコード → 2. 回転 → 3. クロップ → 4. 保存
                        bitmap = decodeFrame(frames[index], previewSize);
                        bitmap = rotateBitmap(bitmap);
                        bitmap = cropToAspect(bitmap);
                        // The &= keeps saved false once any frame fails, so the end message
                        // reports an error if even one file was not written, while later frames
                        // are still attempted.
                        saved &= saveBitmap(bitmap, paths[index]);

                        // A final copy of the index for the posted runnable, which shows progress
                        // counted from 1, for example 03/05 after the third frame.
                        final int currentIndex = index;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.loadLastThumbnail();
                                progressBar.setProgress(currentIndex + 1);
                                counterText.setText(String.format(activity.locale, "%02d/%02d",
                                        currentIndex + 1,
                                        activity.app.burstCount
                                ));
                            }
                        });
                        // Each slot is cleared and its bitmap recycled right after saving, so
                        // decoded bitmaps are held for only one frame at a time.
                        frames[index] = null;

                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        System.gc();
                    }
                } catch (Throwable e) {
                    for (int i = 0; i < 10; i++) {
                        frames[i] = null;
                    }
                    System.gc();
                } finally {
                    // Runs after success and after a failure, so the shutter always returns to
                    // idle and burstActive is cleared. countShutter runs only when every frame was
                    // saved.
                    shutterState = 0;
                    burstActive = false;
                    if (saved) activity.countShutter();
                    final int endMessage = saved ? R.string.burst_end : R.string.path_error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.messageHelper.showMessage(endMessage,
                                    Gravity.BOTTOM, 0, activity.headerHeight
                            );
                            invalidate();
                        }
                    });
                    try {
                        // Dismissal failures are swallowed so they cannot escape the worker
                        // thread.
                        if ((burstDialog != null) && (burstDialog.isShowing())) {
                            burstDialog.dismiss();
                        }
                    } catch (Throwable e) {}
                }
            }
        });
        thread.start();
    }

    // ------------------------------------------------------------------
    // processSingleShot — シングルショットの処理 (新規スレッド)
    //
    // 1フレームのみ bitmap 化・保存して完了。
    // 保存完了後に shutterState = 0 に戻す。
    // ------------------------------------------------------------------
    void processSingleShot() {
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 1. デコード → 2. 回転 → 3. クロップ → 4. 保存
                bitmap = decodeFrame(frames[0], previewSize);
                bitmap = rotateBitmap(bitmap);
                bitmap = cropToAspect(bitmap);
                final boolean saved = saveBitmap(bitmap, paths[0]);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadLastThumbnail();
                        if (!saved) activity.messageHelper.showMessage(R.string.path_error, Gravity.BOTTOM, 0, activity.headerHeight);
                    }
                });
                // The frame and bitmap are freed before the state goes back to 0, so the next tap
                // cannot start while this shot still holds memory.
                frames[0] = null;
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                System.gc();
                if (saved) activity.countShutter();
                shutterState = 0;
                burstActive = false;
                // In outputMode the image goes to outputUri, and the activity returns RESULT_OK
                // after the first shot, once it is written.
                if (activity.outputMode) {
                    // outputMode is cleared before finishing. RESULT_OK is set only when the write
                    // succeeded; otherwise the activity finishes with whatever result was set
                    // before.
                    activity.outputMode = false;
                    if (saved) activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        });
        thread.start();
    }

    // ------------------------------------------------------------------
    // newFilePath — 新規ファイルの保存先パスを生成
    //
    // 保存先ディレクトリが存在しない場合は
    // Environment.getExternalStorageDirectory() + "/In Camera" に切り替える。
    //
    // ファイル名形式: "yyyyMMdd_HHmmssSSS.jpg"
    // ------------------------------------------------------------------
    String newFilePath() {
        String savePath = activity.app.selectedPath;
        // With no chosen path, the default folder under the external storage root is used.
        if (savePath == null) {
            savePath = Environment.getExternalStorageDirectory().getPath() + "/In Camera";
        }
        File directory = new File(savePath);
        // If the folder is missing, a message is shown and the default folder is used instead.
        // mkdir creates only that last level, and if it fails the method returns null; saveBitmap
        // then throws inside its try on the null path and reports failure.
        if (!directory.exists()) {
            activity.messageHelper.showMessage(R.string.path_not_found, Gravity.BOTTOM, 0, 350);
            savePath = Environment.getExternalStorageDirectory().getPath() + "/In Camera";
            directory = new File(savePath);
            if (!directory.exists()) {
                if (!directory.mkdir()) {
                    return null;
                }
            }
            // The fallback folder is saved in app state and preferences, so later shots go
            // straight to it.
            activity.app.selectedPath = savePath;
            activity.preferences.putString("path", activity.app.selectedPath);
            activity.messageHelper.showMessage(R.string.path_change, Gravity.BOTTOM, 0, 350);
        }
        Date date = new Date();
        // The pattern includes milliseconds, so burst frames stored at least a millisecond apart
        // get distinct names.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());
        return directory + "/" + dateFormatter.format(date) + ".jpg";
    }

    // ------------------------------------------------------------------
    // showProgressDialog — バースト保存用プログレスダイアログを表示
    //
    // burstDialog が既に表示中の場合は再表示しない。
    // ------------------------------------------------------------------
    void showProgressDialog() {
        try {
            // A dialog that is already showing is reused, so a second call does not stack dialogs.
            if ((burstDialog != null) && (burstDialog.isShowing())) {
                return;
            }
            View dialogRoot = View.inflate(activity, R.layout.dialog_burst_progress, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(dialogRoot);
            burstDialog = builder.create();
            // The dialog cannot be cancelled; only processBurst's finally block dismisses it.
            burstDialog.setCancelable(false);
            try {
                burstDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Throwable t) {}
            progressBar = dialogRoot.findViewById(R.id.progressBarBurst);
            // The maximum equals burstCount, so processBurst's setProgress(index + 1) fills the
            // bar on the last frame.
            progressBar.setMax(activity.app.burstCount);
            progressBar.incrementProgressBy(0);
            counterText = dialogRoot.findViewById(R.id.textViewBurstCounter);
            counterText.setText(String.format(
                    activity.locale, "%02d/%02d", 0, activity.app.burstCount
            ));
            burstDialog.show();
        } catch (Throwable t) {}
    }

    /**
     * Starts a shot. Modes 0 and 1 go straight to flash and focus, while mode 2 first runs a
     * countdown. Each path leaves shutterState at 1 while autofocus runs, at 2 to capture on the
     * next frames, or at 0 if the camera or the focus call fails.
     */
    public void triggerShutter() {
        // Taps are ignored while any capture step (states 1-4) is running. The state goes back to
        // 0 when the capture ends or cannot start.
        if (shutterState > 0) {
            return;
        }
        // State 1 is claimed before anything else, so a second tap that arrives during setup
        // returns at the check above.
        shutterState = 1;
        Log.d("DEBUG", "mShutterState = 1");
        if (camera == null) {
            shutterState = 0;
            return;
        }
        Camera.Parameters cameraParams = camera.getParameters();

        if ((activity.app.mode == 0) || (activity.app.mode == 1)) {
            if (activity.app.mode == 1) {
                // The counter starts at burstCount-1 and the preview callback counts it down to 0,
                // one step per stored frame.
                activity.counter = activity.app.burstCount - 1;
            }

            // FLASH ON
            if (activity.app.flash == 1) {
                // With screen flash on, the torch is not used; the preview callback flashes the
                // screen instead.
                if (!activity.screenFlash) {
                    try {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(cameraParams);
                    } catch (Throwable t) {}
                }
            }
            // AUTOFOCUS
            List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
            // Autofocus runs only when focus modes are reported, the autoFocus setting is on and
            // burstActive is false. Otherwise capture starts on the next preview frames (state 2).
            if ((supportedFocusModes != null) && (activity.app.autoFocus) && (!burstActive)) {
                if (supportedFocusModes.indexOf(Camera.Parameters.FOCUS_MODE_AUTO) != -1) {
                    try {
                        // Any focus still running is cancelled before a new one starts;
                        // focusCallback then moves the state from 1 to 2. If any of these calls
                        // throws, the shutter returns to idle.
                        camera.cancelAutoFocus();
                        enableAutoFocus();
                        camera.autoFocus(focusCallback);
                    } catch (Throwable t) {
                        shutterState = 0;
                    }
                } else {
                    shutterState = 2;
                }
            } else {
                shutterState = 2;
                Log.i("DEBUG", "touch 2");
            }
        } else if (activity.app.mode == 2) {
            long timerDurationMs = activity.app.timerCount * 1001;
            // The countdown ticks every second. The state stays 1 for the whole countdown, so taps
            // are ignored until onFinish.
            timer = new CountDownTimer(timerDurationMs, 1000L) {
                @Override
                public void onFinish() {
                    // TAKE PIC
                    try {
                        // After the countdown this repeats the flash and focus steps of the
                        // immediate path. Any exception drops the shutter back to idle.
                        activity.counterView.setVisibility(INVISIBLE);
                        Camera.Parameters cameraParams = camera.getParameters();

                        // FLASH ON
                        if (activity.app.flash == 1) {
                            if (!activity.screenFlash) {
                                try {
                                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    camera.setParameters(cameraParams);
                                } catch (Throwable t) {}
                            }
                        }
                        // AUTOFOCUS
                        List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
                        if ((supportedFocusModes != null) && (activity.app.autoFocus) && (!burstActive)) {
                            if (supportedFocusModes.indexOf(Camera.Parameters.FOCUS_MODE_AUTO) != -1) {
                                try {
                                    camera.cancelAutoFocus();
                                    enableAutoFocus();
                                    camera.autoFocus(focusCallback);
                                } catch (Throwable t) {
                                    shutterState = 0;
                                }
                            } else {
                                shutterState = 2;
                            }
                        } else {
                            shutterState = 2;
                        }
                    } catch (Exception e) {
                        shutterState = 0;
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // 1000ms ごとに カウントダウン表示を更新
                    activity.counterView.setVisibility(VISIBLE);
                    // Integer division shows whole seconds left; for example, 2999 ms shows 2.
                    activity.counterView.setText(String.valueOf(millisUntilFinished / 1000L));
                }
            };
            timer.start();
        }
    }

    // ------------------------------------------------------------------
    // onLayout — SurfaceView のレイアウト
    //
    // プレビューと同じ縦横比の撮影サイズを選び、プレビューを画面幅に合わせて配置する。
    // 下に余白がある場合はその高さを広告レイアウトに割り当てる。
    // ------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        try {
            int letterboxOffset = 0;
            View child = getChildAt(0);
            int width = right - left;
            int height = bottom - top;
            // Nothing is laid out until a camera is set, because previewSize and the camera
            // parameters are needed below.
            if (camera == null) {
                return;
            }
            double camAspectRatio = (double) previewSize.width / (double) previewSize.height;

            int bestPictureSizeWidth = 0;
            int bestPictureSizeHeight = 0;
            Camera.Parameters cameraParams = camera.getParameters();
            List<Camera.Size> supportedPictureSizes = cameraParams.getSupportedPictureSizes();
            // The first supported picture size whose ratio is within 0.1 of the preview's wins, so
            // the order of the list matters. For a 1920x1080 preview (1.778), 1280x720 matches but
            // 1600x1200 (1.333) does not.
            for (Camera.Size supportedPictureSize : supportedPictureSizes) {
                double cw = supportedPictureSize.width;
                double ch = supportedPictureSize.height;
                double camRatio = cw / ch;
                if (Math.abs(camRatio - camAspectRatio) < 0.1) {
                    bestPictureSizeWidth = supportedPictureSize.width;
                    bestPictureSizeHeight = supportedPictureSize.height;
                    break;
                }
            }

            // With no matching picture size, the surface fills the whole view and the ad layout is
            // left unchanged.
            if (bestPictureSizeWidth == 0) {
                child.layout(0, 0, width, height);
                return;
            }

            cameraParams.setPictureSize(bestPictureSizeWidth, bestPictureSizeHeight);
            camera.setParameters(cameraParams);

            // When the activity knows the real screen size, it replaces this view's bounds in the
            // math below.
            if ((activity.realWidth > 0) && (activity.realHeight > 0)) {
                width = activity.realWidth;
                height = activity.realHeight;
            }

            // Preview sizes are landscape, so the width/height ratio times the portrait width
            // gives the portrait height. A 1080-wide screen with a 1920x1080 preview gives
            // surfaceHeight 1920.
            float surfaceAspect = (float) previewSize.width / previewSize.height;
            int surfaceHeight = (int) ((float) width * surfaceAspect);
            // If the screen is proportionally shorter than the preview, the surface is centered
            // with a negative offset. A height of 1800 gives (1800-1920)/2 = -60, so 60 px are
            // hidden at the top and 60 px at the bottom.
            if (height / (float) width < surfaceAspect) {
                letterboxOffset = (height - surfaceHeight) / 2;
            } else {
                try {
                    // On a taller screen, the space below the preview minus (realHeight -
                    // screenHeight) goes to ads, floored at 0. For example, realHeight 2340,
                    // screenHeight 2220 and surfaceHeight 1920 give 2340-1920-120 = 300.
                    int adHeight = height - surfaceHeight - (activity.realHeight - activity.screenHeight);
                    if (adHeight < 0) {
                        adHeight = 0;
                    }
                    int defaultAdHeight = getResources()
                            .getDimensionPixelSize(R.dimen.ad_min_height);
                    layoutHeight = defaultAdHeight <= adHeight ? adHeight : defaultAdHeight;
                    ViewGroup.LayoutParams adLayout = activity.adLayout.getLayoutParams();
                    // Purchased users get exactly the leftover height, which may be 0; others get
                    // at least ad_min_height.
                    if (activity.app.isPurchased()) {
                        adLayout.height = adHeight;
                    } else {
                        adLayout.height = layoutHeight;
                    }
                    activity.adLayout.setLayoutParams(adLayout);
                } catch (Throwable t) {}
            }
            child.layout(left, letterboxOffset, right, surfaceHeight + letterboxOffset);
        } catch (Throwable t) {}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes its size from the parent's measure spec and does not measure the child; onLayout
        // sizes the SurfaceView directly.
        setMeasuredDimension(
            resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
            resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec)
        );
    }

    // ------------------------------------------------------------------
    // surfaceChanged — カメラパラメーターとプレビューを再設定する
    // ------------------------------------------------------------------
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Same reconfiguration sequence as startPreview. If the camera is null, the exception is
        // only logged and the preview stays as it was.
        try {
            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(params);
            requestLayout();
            camera.stopPreview();
            applyDisplayOrientation(activity, activity.app.cameraId, camera);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (Exception e) {
            Log.i("DEBUG", "surfaceChanged == false");
        }
    }

    // ------------------------------------------------------------------
    // surfaceCreated — SurfaceView 作成時にカメラを開く
    //
    // 失敗時はカメラエラーを表示する。
    // ------------------------------------------------------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is opened here only if the activity holds none yet. An opening failure shows
        // the camera error only when camera permission is held.
        if (activity.camera == null) {
            try {
                activity.camera = Camera.open(activity.app.cameraId);
                setCamera(activity.camera);
            } catch (Throwable t) {
                if (activity.hasCameraPermission) {
                    activity.showCameraError(0);
                }
                return;
            }
        }
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                // The sliders are reset once the preview display is bound to a live camera.
                activity.resetSliders();
            }
        } catch (Throwable t) {
            // If binding fails, the camera is released so it does not stay open half-configured.
            releaseCamera();
            activity.showCameraError(0);
            return;
        }
        // CAMERA ERROR CALLBACK
        try {
            if (camera != null) {
                // On an asynchronous camera error, the camera is released first, the code is
                // logged, and the error is shown unless the activity is already finishing.
                camera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int code, Camera cam) {
                        releaseCamera();
                        activity.app.logEventWithParam(
                            "CameraErrorCallback", "error", Integer.toString(code)
                        );
                        try {
                            if (!activity.isFinishing()) {
                                activity.showCameraError(code);
                            }
                        } catch (Throwable t) {}
                    }
                });
            }
        } catch (Throwable t) {}
    }

    /**
     * SurfaceViewが破棄された時にカメラのリソースを開放します。
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here frees the camera whenever the preview surface goes away.
        releaseCamera();
    }

    // ------------------------------------------------------------------
    // setCamera — カメラインスタンスとプレビューサイズをセット保持
    // ------------------------------------------------------------------
    public void setCamera(Camera cam) {
        camera = cam;
        if (camera != null) {
            previewSizes = camera.getParameters().getSupportedPreviewSizes();
            // previewSize and pixels are replaced only when sizes are reported. A null camera
            // keeps the previous values, and onLayout returns early because camera is null.
            if (previewSizes != null) {
                previewSize = chooseBestPreviewSize(previewSizes);
                pixels = new int[previewSize.width * previewSize.height];
            }
            requestLayout();
        }
    }

    // ------------------------------------------------------------------
    // chooseBestPreviewSize — 1920 以下で最も幅が大きく、16:9 に近いプレビューサイズを選択
    //
    // アスペクト比が未設定 (-1) の場合は選んだサイズから決める。
    // ------------------------------------------------------------------
    private Camera.Size chooseBestPreviewSize(List<Camera.Size> samplingSizes) {
        int bestWidth = 0;
        float bestAspectGap = 100.0F;
        Camera.Size bestSample = null;
        // Picks the widest size with neither side above 1920, breaking ties on width by closeness
        // to 16:9. From 1920x1080, 1920x1440 and 1280x720, the first has a gap of 0, and
        // 1920x1440's gap of 0.444 is not smaller, so 1920x1080 stays.
        for (Camera.Size sample : samplingSizes) {
            int sampleWidth = sample.width;
            int sampleHeight = sample.height;
            if ((sampleWidth > 1920) || (sampleHeight > 1920)) {
                continue;
            } else if (sampleWidth > bestWidth) {
                bestWidth = sampleWidth;
                bestAspectGap = Math.abs(((float) sampleWidth / sampleHeight) - 16f / 9f);
                bestSample = sample;
            } else if (sampleWidth == bestWidth) {
                float aspectGap = Math.abs(((float) sampleWidth / sampleHeight) - 16f / 9f);
                if (aspectGap < bestAspectGap) {
                    bestAspectGap = aspectGap;
                    bestSample = sample;
                }
            }
        }
        // 一部 Sharp 端末では 1280x720 を使う。
        // ============================================================
        try {
            // The listed models get 1280x720 whenever it is offered, overriding the earlier
            // choice. A null deviceModel throws here, is caught, and leaves the earlier choice in
            // place.
            if (activity.deviceModel.equals("SH-06E") || activity.deviceModel.equals("SHL22")
                || activity.deviceModel.equals("SBM206SH") || activity.deviceModel.equals("SH-07E")
                || activity.deviceModel.equals("SBM205SH") || activity.deviceModel.equals("SHL21")) {
                for (Camera.Size sample : samplingSizes) {
                    int sampleWidth = sample.width;
                    int sampleHeight = sample.height;
                    if ((sampleWidth == 1280) && (sampleHeight == 720)) {
                        bestSample = sample;
                        break;
                    }
                }
            }
        } catch (Throwable t) {}
        // ============================================================
        if (activity.app.aspect == -1) {
            double defaultRatio = (float) bestSample.width / bestSample.height;
            if (defaultRatio > 1.7) {
                activity.app.aspect = 0;
            } else if (defaultRatio > 1.4) {
                activity.app.aspect = 1;
            } else if (defaultRatio > 1.3) {
                activity.app.aspect = 2;
            } else if (defaultRatio == 1.0) {
                activity.app.aspect = 3;
            } else {
                activity.app.aspect = 0;
            }
        }
        return bestSample;
    }

    // ------------------------------------------------------------------
    // releaseCamera — カメラを解放し camera 参照を null にする
    //
    // activity.camera (CameraActivity の変数) と camera (CameraPreview 内) の両方を
    // null にして参照を切る。
    // ------------------------------------------------------------------
    void releaseCamera() {
        // Works on activity.camera. Failures, including a null camera, are swallowed, so both
        // references below are always cleared; setCamera(null) clears this view's own field.
        try {
            activity.camera.stopPreview();
            activity.camera.setPreviewCallback(null);
            activity.camera.release();
        } catch (Throwable t) {}
        activity.camera = null;
        setCamera(null);
    }

    // ------------------------------------------------------------------
    // rotateBitmap — 保存前に撮影画像を回転させる
    //
    // bitmap 化されたフレームを物理方向に合わせて回転。
    // フロントカメラはミラー設定 (App.mirror) に応じて左右反転する。
    // ------------------------------------------------------------------
    Bitmap rotateBitmap(Bitmap source) {
        // Adds the UI rotation to the sensor orientation; for example, uiRotation 0 with a back
        // sensor at 90 gives 90.
        int degrees = (activity.uiRotation + cameraInfo.orientation) % 360;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera, 0 and 180 are swapped, while 90 and 270 are kept.
            if (degrees == 0) {
                degrees = 180;
            } else if (degrees == 180) {
                degrees = 0;
            }
        }
        // For ROTATION_270, 90 is added and values above 180 wrap negative. So 270 becomes 0 and
        // 180 becomes -90.
        if (activity.rotation == Surface.ROTATION_270) {
            degrees = degrees + 90;
            if (degrees > 180) {
                degrees = degrees - 360;
            }
        }
        int width = source.getWidth();
        int height = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The mirror scale is applied after the rotation, so it flips the image left to right in
        // its final orientation.
        if ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) && (activity.app.mirror)) {
            matrix.postScale(-1.0F, 1.0F);
        }
        // Filtering is on so the rotated bitmap is smoothed. The result is sized from the full
        // source, and the rotation swaps its width and height for 90-degree turns.
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }

    // ------------------------------------------------------------------
    // applyDisplayOrientation — ディスプレイの向きに応じたプレビューの向きを設定
    // ------------------------------------------------------------------
    public static void applyDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (screenRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int displayOrientation;
        // For the front camera, the sum is negated to undo the mirrored preview: a sensor at 270
        // with ROTATION_0 gives 270, then (360-270)%360 = 90. For the back camera, a sensor at 90
        // with ROTATION_90 gives (90-90+360)%360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
        // The info is stored statically so that rotateBitmap can use the same facing and sensor
        // orientation later, on the worker thread.
        CameraPreview.cameraInfo = info;
    }

    // ------------------------------------------------------------------
    // setActivity — CameraActivity への参照をセット
    // ------------------------------------------------------------------
    public void setActivity(CameraActivity cameraActivity) {
        activity = cameraActivity;
    }

    private void insertIntoMediaStore(String fPath) {
        ContentValues values = new ContentValues();
        // Registers only the MIME type and the file path (DATA column); no size, date or
        // orientation is written here.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, fPath);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    // ------------------------------------------------------------------
    // cropToAspect — アスペクト比に合わせて bitmap を中央でクロップ
    //
    // 比率 (16:9 / 3:2 / 4:3 / 1:1) に合わせて切り抜いた Bitmap を返す。
    // ------------------------------------------------------------------
    Bitmap cropToAspect(Bitmap bitmap) {
        // アスペクト比: 0 = 16:9 / 1 = 3:2 / 2 = 4:3 / 3 = 1:1
        float aspect;
        // Any aspect value outside 0 to 3 falls back to 16:9.
        if (activity.app.aspect == 0) {
            aspect = 16f / 9f;
        } else if (activity.app.aspect == 1) {
            aspect = 3f / 2f;
        } else if (activity.app.aspect == 2) {
            aspect = 4f / 3f;
        } else if (activity.app.aspect == 3) {
            aspect = 1f / 1f;
        } else {
            aspect = 16f / 9f;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // For portrait 1080x1920 at 4:3, the ratio 1.78 > 1.33, so cropH = 1440 and the vertical
        // offset is (1920-1440)/2 = 240.
        if (height > width) { // タテ向き
            // A ratio within 0.01 of the target counts as a match, and the input bitmap is
            // returned as it is.
            if (Math.abs(aspect - ((float) height / (float) width)) < 0.01) {
                return bitmap;
            } else if (((float) height / (float) width) > aspect) {
                int cropH = (int) ((float) width * aspect);
                int yOffset = (height - cropH) / 2;
                return Bitmap.createBitmap(bitmap, 0, yOffset, width, cropH);
            } else {
                // A portrait image too wide for the target is trimmed at the sides. For example,
                // 1080x1440 (1.333) at 16:9 gives cropW of about 810 and xOffset of about 135.
                int cropW = (int) ((float) height / aspect);
                int xOffset = (width - cropW) / 2;
                return Bitmap.createBitmap(bitmap, xOffset, 0, cropW, height);
            }
        } else { // ヨコ向き
            // In landscape, the ratio is width over height; equal sides also land here.
            if (Math.abs(aspect - ((float) width / (float) height)) < 0.01) {
                return bitmap;
            } else if (((float) width / (float) height) < aspect) {
                int cropH = (int) ((float) width / aspect);
                int yOffset = (height - cropH) / 2;
                return Bitmap.createBitmap(bitmap, 0, yOffset, width, cropH);
            } else {
                // A landscape image wider than the target is trimmed at the sides. For example,
                // 1920x1080 (1.778) at 3:2 gives cropW = 1080*1.5 = 1620 and xOffset = 150.
                int cropW = (int) ((float) height * aspect);
                int xOffset = (width - cropW) / 2;
                return Bitmap.createBitmap(bitmap, xOffset, 0, cropW, height);
            }
        }
    }

    // ------------------------------------------------------------------
    // saveBitmap — JPEG ファイルを保存しメディアストアに登録
    // ------------------------------------------------------------------
    public boolean saveBitmap(Bitmap toSaveBitmap, String filePath) {
        // In outputMode, the JPEG goes only to the caller's URI, with no EXIF and no MediaStore
        // row.
        if (activity.outputMode) {
            try {
                OutputStream o = activity.getContentResolver().openOutputStream(activity.outputUri);
                toSaveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, o);
                o.close();
            } catch (Throwable t) {
                return false;
            }
        } else {
            try {
                FileOutputStream o = new FileOutputStream(new File(filePath));
                toSaveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, o);
                o.flush();
                o.close();
                // EXIF is written after the stream is closed, because ExifInterface reopens the
                // file by path. The MediaStore row comes last, once the file is complete.
                writeExifTags(filePath, activity.location);
                insertIntoMediaStore(filePath);
            } catch (Throwable t) {
                // Any failure, including a null path from newFilePath, returns false; callers then
                // show path_error.
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------
    // writeExifTags — 撮影日時・GPS 座標を Exif に書き込む
    // ------------------------------------------------------------------
    void writeExifTags(String filePath, Location location) {
        try {
            // The timestamp is the time of saving, not of the frame, so each burst file gets its
            // own save time.
            String timestamp = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new Date());
            ExifInterface exif = new ExifInterface(filePath);
            exif.setAttribute("DateTime", timestamp);
            exif.setAttribute("DateTimeDigitized", timestamp);
            exif.setAttribute("DateTimeOriginal", timestamp);
            if ((activity.app.geoTag) && (location != null)) {
                exif.setAttribute("GPSLatitude", toExifRational(location.getLatitude()));
                exif.setAttribute("GPSLongitude", toExifRational(location.getLongitude()));
                // The test is strictly greater than zero, so a latitude of exactly 0.0 is tagged S
                // and a longitude of exactly 0.0 is tagged W.
                if (location.getLatitude() > 0.0) {
                    exif.setAttribute("GPSLatitudeRef", "N");
                } else {
                    exif.setAttribute("GPSLatitudeRef", "S");
                }
                if (location.getLongitude() > 0.0) {
                    exif.setAttribute("GPSLongitudeRef", "E");
                } else {
                    exif.setAttribute("GPSLongitudeRef", "W");
                }
            }
            // Failures are swallowed, so a file without EXIF still counts as saved.
            exif.saveAttributes();
        } catch (Throwable t) {}
    }

    // ------------------------------------------------------------------
    // toExifRational — 緯度/経度を Exif の DMS 分数表記に変換
    // ------------------------------------------------------------------
    String toExifRational(double latOrLon) {
        // The sign is dropped, and writeExifTags records it with the Ref tags. For example, -33.75
        // gives 33/1, then 0.75*60 = 45 gives 45/1, then 0*60000 gives 0/1000.
        double value = latOrLon;
        if (value < 0.0) {
            value = -value;
        }
        String formatted = Integer.toString((int) value) + "/1,";
        value = (value % 1.0) * 60.0;
        formatted += Integer.toString((int) value) + "/1,";
        // Seconds are kept as thousandths, with the fraction truncated by the int cast.
        value = (value % 1.0) * 60000.0;
        formatted += Integer.toString((int) value) + "/1000";
        return formatted;
    }

    // ------------------------------------------------------------------
    // throttleShutter — バーストの最小インターバルを制御する
    //
    // 前回シャッターからの経過時間が最小インターバルに満たない場合は
    // synchronized wait で残り時間だけ待機する。
    // ------------------------------------------------------------------
    void throttleShutter() {
        // Waits only for the remaining time. With burstTime 500 and a previous frame 200 ms ago,
        // it waits 300 ms.
        if (lastShotTime != 0L) {
            now = System.currentTimeMillis();
            elapsed = now - lastShotTime;
            if (elapsed < activity.app.burstTime) {
                long waitMs = activity.app.burstTime - elapsed;
                waitMillis(waitMs);
            }
        }
        // The time is taken after any wait, so the next interval counts from when this frame was
        // actually taken.
        lastShotTime = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------
    // waitMillis — ミリ秒だけ待機する (synchronized 版)
    // ------------------------------------------------------------------
    public synchronized void waitMillis(long millis) {
        try {
            // A timed wait on this view's monitor, which needs the synchronized modifier; an
            // interruption is swallowed and just ends the wait early.
            wait(millis);
        } catch (Throwable t) {}
    }

    // ------------------------------------------------------------------
    // decodeFrame — byte[] (YUV) のフレームを Bitmap に変換
    //
    // yuvToRgb で pixels[] に変換してから ARGB_8888 の Bitmap を作る。
    // ------------------------------------------------------------------
    Bitmap decodeFrame(byte[] frameData, Camera.Size size) {
        // Fills the shared pixels buffer, so size must be the same previewSize that pixels was
        // allocated for in setCamera.
        yuvToRgb(frameData, size.width, size.height, pixels);
        return Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888);
    }

    // ------------------------------------------------------------------
    // yuvToRgb — NV21 形式の YUV→RGB 変換
    //
    // 整数近似式とシフト演算で変換する。
    // 出力は ARGB_8888 (32bit)。
    // ------------------------------------------------------------------
    void yuvToRgb(byte[] yuvBytes, int areaWidth, int areaHeight, int[] pixels) {
        // NV21 layout: a full-size Y plane of width*height bytes, followed by interleaved V/U
        // bytes, with one chroma row for every two image rows.
        int frameSize = areaWidth * areaHeight;
        int yp = 0;
        int j = 0;
        while (j < areaHeight) {
            // uvp points at chroma row j>>1, so image rows 0 and 1 both read chroma row 0.
            int uvp = frameSize + ((j >> 1) * areaWidth);
            int u = 0;
            int v = 0;
            for (int i = 0; i < areaWidth; i++) {
                // Y values below 16 are clamped to 0 before scaling.
                int y = (yuvBytes[yp] & 0xFF) - 16;
                if (y < 0) {
                    y = 0;
                }
                // Each V/U pair is read on even columns and reused for the next odd column, so two
                // side-by-side pixels share one pair.
                if ((i & 1) == 0) {
                    v = (yuvBytes[uvp++] & 0xFF) - 128;
                    u = (yuvBytes[uvp++] & 0xFF) - 128;
                }
                int y1192 = 1192 * y;
                int r = y1192 + (1634 * v);
                int g = y1192 - (833 * v) - (400 * u);
                int b = y1192 + 2066 * u;

                // Each channel is clamped to 0..262143, an 18-bit range. The shifts below then
                // take bits 10 to 17 as the 8-bit channel: r<<6 moves them to bits 16-23, g>>2 to
                // bits 8-15 and b>>10 to bits 0-7, under an opaque alpha.
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);
                pixels[yp++] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00)
                        | ((b >> 10) & 0xff);
            }
            j++;
        }
    }

}
// end of CameraPreview
