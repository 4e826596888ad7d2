/*
 * Keeps asking for camera and write-storage access until both are granted, then opens the activity
 * that sent the user here. onCreate schedules a delayed checkPermissions. The first failed check
 * shows the system prompt; later ones show a dialog whose dismissal either asks again or opens the
 * app's settings page. onRequestPermissionsResult and the return from settings trigger the next
 * check. A persistent count of failed checks decides when the dialog gains a privacy-policy
 * button, and after MAX_CHECK_COUNT rounds the activity finishes.
 */
package com.tallavia.SilentCamera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.in.app.camcap.R;

import java.util.Locale;

public class PermissionActivity extends AppCompatActivity {

    static long RETRY_DELAY_MS = 1000; // パーミッションが失敗した場合のリトライ間隔
    /**
     * Cap on rounds. Because checkCount starts at 0, the user gets one system prompt and up to 999
     * dialogs before the activity gives up.
     */
    static int MAX_CHECK_COUNT = 1000;

    /**
     * Read by showPermissionDialog. With both at 0, the dialog takes the language-gated branch and
     * shows the privacy button once savedCheckCount exceeds 0.
     */
    static int privacyPolicyMode = 0;
    static int privacyThreshold = 0;

    int checkCount = 0; // パーミッションチェックの回数
    /**
     * Delay before a scheduled check: 1500 ms for the first one from onCreate, then RETRY_DELAY_MS
     * once the system prompt has been shown.
     */
    long recheckDelay = 1500; // パーミッション再チェックまでの猶予時間
    Handler handler = new Handler();
    /**
     * Set just before the settings page opens, so onResume runs a check only when returning from
     * there, not on every resume.
     */
    boolean waitingForSettings = false;

    boolean cameraGranted = false;
    boolean storageGranted = false;

    App app;
    String sourceActivity;

    /**
     * Failed-check total as read from preferences before this round's increment;
     * showPermissionDialog compares it with privacyThreshold.
     */
    int savedCheckCount = 0;
    String language = "N/A";

    /**
     * Runs one round. If both permissions are granted, it records that the system prompt may be
     * shown and moves on. Otherwise it counts the round and escalates according to checkCount. Any
     * Throwable is swallowed.
     */
    void checkPermissions() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraGranted = (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                storageGranted = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

                if (cameraGranted == true && storageGranted == true) {
                    // 許可された
                    app.prefs.putBoolean("isShowRequestPermission", true);

                    launchNextActivity();
                } else {
                    // Privacy Policy モードを切り替えるために、パーミッションチェック回数を更新する
                    recordPermissionCheck();

                    // Only the first failed round uses the system prompt directly and shortens
                    // later delays to RETRY_DELAY_MS. From the second round on, the dialog's
                    // dismissal either asks again or opens settings.
                    if (checkCount == 0) {
                        // 初回は許可を求める
                        ++checkCount;
                        requestMissingPermissions();
                        recheckDelay = RETRY_DELAY_MS;
                    } else if (checkCount < MAX_CHECK_COUNT) {
                        // 2回目以降は設定を促す
                        ++checkCount;
                        showPermissionDialog();
                    } else {
                        // 最後まで許可されなかった場合
                        checkCount = 0;
                        finish();
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Increments the persistent counter and keeps the pre-increment value: a stored 2 becomes 3
     * while savedCheckCount holds 2.
     */
    void recordPermissionCheck() {
        savedCheckCount = app.prefs.getInt("checkPermissionCount", 0);
        app.prefs.putInt("checkPermissionCount", savedCheckCount + 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        app.fetchRemoteConfig();

        detectLanguage();

        readSourceActivity();

        // The first check is delayed by recheckDelay (1500 ms) rather than run inline.
        scheduleCheck();
    }

    /**
     * Re-reads both permissions instead of trusting grantResults, so a partial grant is judged by
     * the actual state. After a denial, another check is always scheduled.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // 許可ダイアログでの選択結果判定

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraGranted = (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            storageGranted = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (cameraGranted == true && storageGranted == true) {
                // 許可された
                app.logEventWithParam("permission_request", "action", "allow");

                launchNextActivity();
            } else {
                // 拒否された
                app.logEventWithParam("permission_request", "action", "deny");

                boolean showCameraRequest = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                boolean showStorageRequest = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Each still-missing permission must still allow a rationale for the request to be
                // repeatable. One refused without rationale clears the saved flag, so the next
                // dialog dismissal opens the settings page instead of the system prompt.
                if ((cameraGranted == true || showCameraRequest == true) &&
                        (storageGranted == true || showStorageRequest == true)) {
                    // まだアプリから許可を要求できる場合
                } else {
                    // Don't Ask Again が選択された場合
                    app.prefs.putBoolean("isShowRequestPermission", false);
                }

                scheduleCheck();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (waitingForSettings == true) {
            // アプリ設定画面からの復帰
            waitingForSettings = false;
            checkPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed check so it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    void scheduleCheck() {
        // 対象アプリの権限を調べる
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPermissions();
            }
        }, recheckDelay);
    }

    void readSourceActivity() {
        Intent intent = getIntent();

        // Defaults to CameraActivity when the extra is absent; any value other than
        // GalleryActivity later leads to CameraActivity.
        sourceActivity = intent.getStringExtra("intentFrom");

        if (sourceActivity == null) {
            sourceActivity = "CameraActivity";
        }

        // intent からソースアクティビティ情報を削除する
        getIntent().removeExtra("intentFrom");
    }

    void openPrivacyPolicy() {
        try {
            Uri uri = Uri.parse(getString(R.string.privacy_policy_url));

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

            app.logEventWithParam("permission_request", "action", "link_privacy_policy");
        } catch (Throwable e) {
        }
    }

    /**
     * waitingForSettings is set before startActivity, so the onResume on return runs a check. It
     * stays set even if startActivity throws.
     */
    void openAppSettings() {
        try {
            waitingForSettings = true;

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * Skips while the activity is finishing. The OK button has no listener of its own; the work
     * happens in the dismiss listener. That listener fires however the dialog closes, including
     * via the privacy button, so the permission request or the settings page follows in every
     * case. Touches outside the dialog do not close it.
     */
    void showPermissionDialog() {
        try {
            if (isFinishing() == true) {
                // 完了中はダイアログは表示しない
                return;
            }

            // 永久拒否など、アプリからの許可要求ができない場合かチェックする
            final boolean isShowRequest = app.prefs.getBoolean("isShowRequestPermission", true);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.permission_title));
            builder.setMessage(getString(R.string.permission_message));

            builder.setPositiveButton(
                    getString(R.string.ok), null);

            // Mode 0 limits the privacy button to Japanese and English locales; any other mode
            // shows it for all languages. Both need savedCheckCount above privacyThreshold: with
            // threshold 0 the button is hidden on the first failed check (saved 0) and shown from
            // the next one.
            if (privacyPolicyMode == 0) {
                if (savedCheckCount > privacyThreshold) {
                    if (language.equals("ja") == true ||
                            language.equals("en") == true) {
                        // 何度も見っても許可されない場合に表示
                        builder.setNeutralButton(R.string.privacy_detail,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openPrivacyPolicy();
                                    } // DialogInterface.OnClickListener
                                });
                    }
                }
            } else {
                if (savedCheckCount > privacyThreshold) {
                    builder.setNeutralButton(R.string.privacy_detail,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPrivacyPolicy();
                                } // DialogInterface.OnClickListener
                            });
                }
            }

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (isShowRequest == true) {
                        // アプリからの許可要求はできるケース
                        requestMissingPermissions();
                    } else {
                        // アプリからの許可要求は出来ないケース
                        openAppSettings();
                    }
                }
            });

            dialog.show();
        } catch (Throwable e) {
        }
    }

    /**
     * Asks only for what is still missing, or for both when neither is granted. Every request uses
     * code 0, and the answer arrives in onRequestPermissionsResult. When both are already granted
     * it does nothing.
     */
    void requestMissingPermissions() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraGranted = (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                storageGranted = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

                if (cameraGranted == false && storageGranted == true) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
                } else if (cameraGranted == true && storageGranted == false) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                } else if (cameraGranted == false && storageGranted == false) {
                    requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,}, 0);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * GalleryActivity is reopened with ACTION_VIEW, which its onCreate ignores because only
     * FilterMode is handled there, so filter mode is not set again.
     */
    void launchNextActivity() {
        if (sourceActivity.equals("GalleryActivity") == true) {
            Intent it = new Intent(this, GalleryActivity.class);
            it.setAction(Intent.ACTION_VIEW);
            startActivity(it);
            finish();
        } else {
            // CameraActivity へ遷移
            startActivity(new Intent(this, CameraActivity.class));
            finish();
        }
    }

    void detectLanguage() {
        try {
            // Holds the default locale's language code, which showPermissionDialog compares with
            // ja and en.
            language = Locale.getDefault().getLanguage();

            if (language == null) {
                language = "N/A";
            }
        } catch (Throwable e) {
        }
    }
}
