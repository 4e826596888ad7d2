/*
 * Keeps state for the whole process that the activities and services read and write directly. This
 * state includes a Preferences wrapper, analytics, shared ad requests, remote config and many
 * plain fields. onCreate sets these up in one pass and installs an exception handler that counts
 * crashes in prefs. When a remote config fetch succeeds, it overwrites static fields of
 * PurchaseActivity and PermissionActivity. isPurchased and isAnyFlagSet decide ad-free status from
 * boolean prefs, and the logEvent helpers send analytics events for other classes.
 */
package com.tallavia.SilentCamera;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.in.app.camcap.R;

import java.util.Locale;

import io.fabric.sdk.android.Fabric;

public class App extends Application {
    Preferences prefs; 			//SharedPerferenceを読み書きするためのクラス
    FirebaseAnalytics analytics;
    FirebaseRemoteConfig remoteConfig;
    AdRequest adRequest;
    PublisherAdRequest publisherAdRequest;
    /**
     * Holds the handler that was the default before installExceptionHandler ran; the replacement
     * handler forwards every uncaught exception to it.
     */
    Thread.UncaughtExceptionHandler defaultExceptionHandler;

    int eventCount = 0;
    int tapCount = 0;
    //data
    boolean debugMode = true;
    boolean adsReady = false;

    //common variable
    int launchCount = 0;
    int maxRetries = 5;
    int maxDelay = 100;
    int retryLimit = 5;

    int firstCount = 0;
    int secondCount = 0;
    int thirdCount = 0;
    int fourthCount = 0;

    boolean firstFlag = false;
    boolean secondFlag = false;
    boolean thirdFlag = false;
    boolean fourthFlag = false;
    int fifthCount = 0;

    int activeRequest = -1;
    int pendingRequest = -1;

    /**
     * Set by FilePathActivity when the user confirms a save folder, at the same time as the "path"
     * pref.
     */
    String selectedPath = null;
    boolean debugLogging = false;
    int themeMode = 1;
    /**
     * Cleared by openCameraActivity just before it starts the camera.
     */
    boolean launchPending = false;

    //camera settings (loaded from prefs by CameraActivity.loadPreferences)
    int cameraId, mode, flash, burstCount, burstTime, timerCount, sceneMode, whiteBalance, colorEffect, guideMode, volumeKey, aspect, notification;
    boolean autoFocus, macroFocus, touchShutter, vibration, geoTag, mirror;
    //viewer and gallery
    boolean filterModeRequested = false;
    boolean fromViewer = false;
    int selectedIndex = 0;
    int imagePosition = -1;


    @Override
    public void onCreate() {
        super.onCreate();
        com.crashlytics.android.answers.c_2.a_2.INS.c.a(this);

        // All setup shares one try block, so a throw in any step silently skips every later step
        // and leaves those fields null. prefs must be set before installExceptionHandler, whose
        // handler reads it, and initRemoteConfig must run before fetchRemoteConfig, which uses
        // remoteConfig.
        try {
            com.crashlytics.android.core.CrashlyticsCore core = new com.crashlytics.android.core.CrashlyticsCore.Builder().disabled(false).build();
            Fabric.with(this, new com.crashlytics.android.Crashlytics.Builder().core(core).build());

            prefs = new Preferences(this);
            installExceptionHandler();
            analytics = FirebaseAnalytics.getInstance(this);

            // NativeAdLoader provides the shared request objects; activities such as
            // FilePathActivity pass app.adRequest to AdView.loadAd instead of building their own.
            NativeAdLoader n = new NativeAdLoader();
            adRequest = n.adRequest;
            publisherAdRequest=n.publisherAdRequest;
            initRemoteConfig();
            fetchRemoteConfig();
            // The topic is named after the device language code, so a device set to English joins
            // "en" and one set to Japanese joins "ja".
            FirebaseMessaging.getInstance().subscribeToTopic(Locale.getDefault().getLanguage());
            // Night mode falls back to day mode when no "nightMode" value is stored.
            AppCompatDelegate.setDefaultNightMode(prefs.getInt("nightMode", AppCompatDelegate.MODE_NIGHT_NO));
        }catch(Throwable e){}
    }

    /**
     * Starts CameraActivity from the application context. NEW_TASK is required because this
     * context is not an activity. CLEAR_TOP finishes any activities above an existing
     * CameraActivity in its task, bringing that one to the front.
     */
    void openCameraActivity(){
        launchPending=false;
        Intent i=new Intent(getApplicationContext(), CameraActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Called once from onCreate, after prefs exists, because the replacement handler reads prefs
     * on every crash.
     */
    void installExceptionHandler() {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                int uncaughtCount = prefs.getInt("uncaughtException", 0);
                // The count stops at Integer.MAX_VALUE rather than wrapping to a negative number
                // on the next increment.
                if (uncaughtCount < Integer.MAX_VALUE) prefs.putInt("uncaughtException",++uncaughtCount);
                // Passing the exception on keeps the normal crash handling, so counting does not
                // swallow the crash.
                defaultExceptionHandler.uncaughtException(t, e);
            }
        });
    }

    /**
     * True if any SKU in PurchaseActivity.AD_FREE_SKUS has a true pref. An empty SKU array gives false.
     */
    boolean isPurchased() {
        return isAnyFlagSet(PurchaseActivity.AD_FREE_SKUS);
    }
    /**
     * Returns at the first key stored as true, and a missing key counts as false. The messaging
     * service calls it directly with PurchaseActivity.skuAnnually.
     */
    boolean isAnyFlagSet(String[] keys) {
        for (String key : keys) {
            if (prefs.getBoolean(key, false)) return true;
        }
        return false;
    }

    /**
     * Gets the shared remote config instance and applies its settings and the defaults from
     * R.xml.remote_config_defaults. Any failure is swallowed and can leave remoteConfig unset, and
     * the later fetch call then fails inside its own catch.
     */
    void initRemoteConfig(){
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
            builder.b(3600L);
            builder.setDeveloperModeEnabled(false);

            FirebaseRemoteConfigSettings configSettings = builder.build();
            remoteConfig.a(configSettings);
            remoteConfig.a(R.xml.remote_config_defaults);
        }catch(Throwable e){}
    }
    /**
     * The fetch is asynchronous, so the static fields below keep their earlier values until the
     * task completes. They keep those values for the whole run if the task fails.
     */
    void fetchRemoteConfig(){
        try {
            remoteConfig.c().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        PurchaseActivity.variant=remoteConfig.b("purchaseActivityLayoutDesign");
                        remoteConfig.b("rateDialogLayoutDesign");
                        PermissionActivity.RETRY_DELAY_MS=remoteConfig.a("permissionDelay");
                        PermissionActivity.MAX_CHECK_COUNT=(int)remoteConfig.a("permissionRequestThresh");
                        PermissionActivity.privacyPolicyMode=(int)remoteConfig.a("permissionShowDetailAll");
                        PermissionActivity.privacyThreshold=(int)remoteConfig.a("permissionShowDetailStartThresh");
                    }
                }
            });
        }catch(Throwable e){}
    }

    void logEvent(String event) {
        analytics.logEvent(event, new Bundle());
    }
    /**
     * Sends an event carrying one string parameter; the messaging service, for example, logs
     * "notification" with action=receive.
     */
    void logEventWithParam(String event, String key, String param) {
        Bundle b = new Bundle();
        b.putString(key, param);
        analytics.logEvent(event, b);
    }
}
