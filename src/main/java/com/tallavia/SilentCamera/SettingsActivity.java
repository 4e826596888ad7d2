/*
 * Displays and edits the camera's stored settings. Each row does one of three things: flips a
 * boolean preference, opens a pick-list dialog that writes an int code, or starts another screen,
 * store page or share target. The values live in the app's shared Preferences object, and
 * refreshSettings() reads them back into the labels and switches on every resume and after a
 * reset, so keys and defaults must match between the writers and that method. Switch listeners and
 * row click handlers write the same keys, and setChecked() calls from refreshSettings() re-run
 * those listeners. Changing or resetting night mode sets app.launchPending, which makes back and
 * the return button open the camera activity instead of only finishing.
 */
package com.tallavia.SilentCamera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.in.app.camcap.R;

import java.util.Locale;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Created only when nothing is purchased at startup, so it stays null otherwise and
     * onDestroy() checks for that before releasing the ad.
     */
    NativeAdLoader nativeAdLoader;
    Switch nightModeSwitch;
    Switch premiumSwitch;
    Switch touchShutterSwitch;
    Switch vibrationSwitch;
    Switch geoTagSwitch;
    Switch mirrorSwitch;
    App app;
    FeedbackHelper feedbackHelper;
    Preferences prefs;
    /**
     * Shared by the aspect, timer, volume-key, notification and reset dialogs; their click
     * handlers dismiss through this field, so each show method assigns a fresh builder here before
     * wiring its handlers.
     */
    AlertDialogBuilder dialog;
    /**
     * Kept so showBurstDialog() can refuse to open a second copy while one is still on screen.
     */
    AlertDialog burstDialog;
    AppStatusChecker appStatusChecker;
    /**
     * Cached result of the location permission check; it gates every change to the geo-tag setting
     * and is refreshed in initViews() and after a permission result.
     */
    boolean locationGranted = false;

    TextView premiumNewLabel;
    TextView cameraMuteNewLabel;
    TextView silentVideoNewLabel;
    TextView textScannerNewLabel;
    TextView qrCodeReaderNewLabel;
    TextView artFilterNewLabel;
    TextView linkCameraNewLabel;
    TextView arMeasureNewLabel;
    TextView burstText;
    TextView timerText;
    TextView aspectText;
    TextView volumeKeyText;
    TextView savePathText;
    TextView notificationText;
    /**
     * Default save folder under the external storage root; used as the fallback when no "path" is
     * stored and written back by resetSettings().
     */
    String savePath;
    /**
     * Store listing link for this package with the device language appended, e.g.
     * "...?id=<package>&hl=en" on an English locale; sent by every share action.
     */
    String shareUrl;

    @Override
    public void onBackPressed(){
        if(app.launchPending)app.openCameraActivity();
        else finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The App and its Preferences must be in place before initViews(), because listeners and
        // app.isPurchased() are used while the views are wired.
        app = (App)getApplication();
        prefs = app.prefs;
        // Must exist before onResume(), since refreshSettings() calls refresh() and
        // showsNewLabel() on it.
        appStatusChecker = new AppStatusChecker(this);
        feedbackHelper = new FeedbackHelper(this, burstDialog);
        shareUrl = "https://play.google.com/store/apps/details?id="+getPackageName()+"&hl="+ Locale.getDefault().getLanguage();
        initViews();
        // Runs after the views exist, so when the starting intent asked for it the purchase screen
        // opens on top of a fully built settings screen.
        openPurchaseIfRequested();
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Re-reading on every resume keeps the labels and switches in line with the stored values
        // whenever the screen comes back, including after the screens started from here return.
        refreshSettings();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Null when the ad loader was never created because the app was already purchased.
        if(nativeAdLoader != null)nativeAdLoader.destroyAd();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Below Android M location is granted at install time, so there is nothing to update.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // The grant state is re-read from the system rather than from grantResults, and it is
            // handled the same way for any request code.
            locationGranted = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if(locationGranted){
                // The request paths store geoTag as false before asking, so flipping the stored
                // value turns geo-tagging on once permission arrives; a denial leaves it off and
                // the switch unchanged.
                boolean tmp = prefs.get("geoTag", false);
                prefs.put("geoTag", !tmp);
                geoTagSwitch.setChecked(!tmp);
            }
        }
    }

    void initViews(){
        // The layout must be set first; every findViewById() below depends on it.
        setContentView(R.layout.activity_settings);

        ImageButton imageButtonReturn = findViewById(R.id.imageButtonReturn);
        imageButtonReturn.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                // Same exit rule as onBackPressed(): a pending relaunch goes to the camera
                // activity, otherwise the screen just closes.
                if(app.launchPending)app.openCameraActivity();
                else finish();
            }
        });

        findViewById(R.id.imageButtonLine).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                // Each of these share buttons passes a package name; shareToApp() does nothing
                // when that package is not installed.
                shareToApp("jp.naver.line.android");
            }
        });

        findViewById(R.id.imageButtonFacebook).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                shareToApp("com.facebook.katana");
            }
        });

        findViewById(R.id.imageButtonTwitter).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                shareToApp("com.twitter.android");
            }
        });

        findViewById(R.id.imageButtonGmail).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                // The send intent is limited to the mail client's package; if that package is
                // missing, the start fails and the Throwable is swallowed, so the tap has no
                // effect.
                try{
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.recommend_text));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
                    sharingIntent.setType("text/Gmail");
                    sharingIntent.setPackage("com.google.android.gm");
                    startActivity(sharingIntent);
                }catch(Throwable e){}
            }
        });

        premiumNewLabel = findViewById(R.id.textViewNewLabelPremiumEdition);
        premiumSwitch = findViewById(R.id.switchPremiumEdition);
        // The premium switch only reflects app.isPurchased() (set in refreshSettings()); taps go
        // to the row instead.
        premiumSwitch.setClickable(false);
        LinearLayout premiumLayout = findViewById(R.id.linearLayoutPremiumEdition);
        premiumLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // The purchase screen only opens while none of PurchaseActivity.skuAnnually is
                // flagged. Otherwise the tap does nothing.
                if(!app.isAnyFlagSet(PurchaseActivity.skuAnnually)){
                    startActivity(new Intent(SettingsActivity.this, PurchaseActivity.class));
                    // Records the current version code under "versionCodeOpen_PurchaseActivity",
                    // the key family that matches the "PurchaseActivity" name passed to
                    // showsNewLabel() when the screen next refreshes.
                    prefs.put("versionCodeOpen_PurchaseActivity", AppStatusChecker.VERSION_CODE);
                }
            }
        });

        burstText = findViewById(R.id.textViewBurst);
        LinearLayout burstLayout = findViewById(R.id.linearLayoutBurst);
        burstLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                showBurstDialog();
            }
        });

        timerText = findViewById(R.id.textViewTimer);
        LinearLayout timerLayout = findViewById(R.id.linearLayoutTimer);
        timerLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                showTimerDialog();
            }
        });

        aspectText = findViewById(R.id.textViewAspect);
        LinearLayout aspectLayout = findViewById(R.id.linearLayoutAspect);
        aspectLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                showAspectDialog();
            }
        });

        nightModeSwitch = findViewById(R.id.switchNightMode);
        // This listener also fires from refreshSettings(). There the new mode equals the stored
        // one, so launchPending stays unchanged. Only a real change (no <-> yes) asks for a relaunch.
        nightModeSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                // The old mode is read before the new one is stored, so the comparison below can
                // tell a real change from a repeat of the same value.
                int mode = prefs.get("nightMode", AppCompatDelegate.MODE_NIGHT_NO);
                int newMode = isChecked? AppCompatDelegate.MODE_NIGHT_YES:AppCompatDelegate.MODE_NIGHT_NO;
                AppCompatDelegate.setDefaultNightMode(newMode);
                getDelegate().setLocalNightMode(newMode);
                prefs.put("nightMode", newMode);
                if(mode != newMode)app.launchPending = true;
            }
        });

        LinearLayout nightLayout = findViewById(R.id.linearLayoutNightMode);
        nightLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // The row sets the switch against the mode reported by getDefaultNightMode(). Storing and
                // applying the mode is left to the switch listener above.
                if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)nightModeSwitch.setChecked(false);
                else nightModeSwitch.setChecked(true);
            }
        });

        touchShutterSwitch = findViewById(R.id.switchTouchShutter);
        touchShutterSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                // Fires both from user taps and from setChecked() in the row handler and
                // refreshSettings(), so it may rewrite a value that is already stored.
                prefs.put("touchShutter", isChecked);
            }
        });

        LinearLayout touchLayout = findViewById(R.id.linearLayoutTouchShutter);
        touchLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // The row flips the stored value itself and then moves the switch; the switch
                // listener writes the same value again, and setChecked() to the current state
                // triggers no listener at all.
                boolean tmp = prefs.get("touchShutter", false);
                prefs.put("touchShutter", !tmp);
                touchShutterSwitch.setChecked(!tmp);
            }
        });

        vibrationSwitch = findViewById(R.id.switchVibration);
        vibrationSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                prefs.put("vibration", isChecked);
            }
        });

        LinearLayout vibrationLayout = findViewById(R.id.linearLayoutVibration);
        vibrationLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                boolean tmp = prefs.get("vibration", false);
                prefs.put("vibration", !tmp);
                vibrationSwitch.setChecked(!tmp);
            }
        });

        //位置情報
        locationGranted = isLocationPermissionGranted();
        geoTagSwitch = findViewById(R.id.switchGeoTag);
        // Taps on the switch itself are disabled, so geo-tag changes come from the row handler,
        // the permission result or refreshSettings().
        geoTagSwitch.setClickable(false);
        geoTagSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                // Without permission on M and later the switch is forced off and false is stored
                // before the request, so geo-tagging can never be left on without the permission.
                if(!locationGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    geoTagSwitch.setChecked(false);
                    prefs.put("geoTag", false);
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                }else prefs.put("geoTag", isChecked);
            }
        });

        LinearLayout layout = findViewById(R.id.linearLayoutGeoTag);
        layout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // The request result arrives in onRequestPermissionsResult(), which turns the
                // setting on only if the permission was actually granted.
                if(!locationGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    geoTagSwitch.setChecked(false);
                    prefs.put("geoTag", false);
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                }else{
                    // With permission, or below M, the row flips the stored value and moves the
                    // switch, as the other toggle rows do.
                    boolean tmp = prefs.get("geoTag", false);
                    prefs.put("geoTag", !tmp);
                    geoTagSwitch.setChecked(!tmp);
                }
            }
        });

        mirrorSwitch = findViewById(R.id.switchMirror);
        mirrorSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                prefs.put("mirror", isChecked);
            }
        });

        LinearLayout mirrorLayout = findViewById(R.id.linearLayoutMirror);
        mirrorLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                boolean tmp = prefs.get("mirror", false);
                prefs.put("mirror", !tmp);
                mirrorSwitch.setChecked(!tmp);
            }
        });

        volumeKeyText = findViewById(R.id.textViewVolumeKey);
        LinearLayout volumeKeyLayout = findViewById(R.id.linearLayoutVolumeKey);
        volumeKeyLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                showVolumeKeyDialog();
            }
        });

        LinearLayout resetLayout = findViewById(R.id.linearLayoutReset);
        resetLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                confirmReset();
            }
        });

        // A fixed folder under the external storage root serves as the default save location.
        savePath = Environment.getExternalStorageDirectory().getPath()+"/In Camera";
        savePathText = findViewById(R.id.textViewSavePath);
        LinearLayout savePathLayout = findViewById(R.id.linearLayoutSavePath);
        savePathLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // The label for this row is refreshed from the "path" preference in
                // refreshSettings() when this screen resumes.
                startActivity(new Intent(SettingsActivity.this, FilePathActivity.class));
            }
        });

        LinearLayout rateLayout = findViewById(R.id.linearLayoutRate);
        rateLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                feedbackHelper.rateApp();
            }
        });

        LinearLayout reportLayout = findViewById(R.id.linearLayoutReport);
        reportLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                feedbackHelper.reportProblem();
            }
        });

        LinearLayout shareLayout = findViewById(R.id.linearLayoutShare);
        shareLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                shareApp();
            }
        });

        LinearLayout policyLayout = findViewById(R.id.linearLayoutPrivacyPolicy);
        policyLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                openPrivacyPolicy();
            }
        });

        notificationText = findViewById(R.id.textViewNotification);
        LinearLayout notificationLayout = findViewById(R.id.linearLayoutNotification);
        notificationLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                showNotificationDialog();
            }
        });

        cameraMuteNewLabel = findViewById(R.id.textViewNewLabelCameraMute);
        LinearLayout cameraMuteLayout = findViewById(R.id.linearLayoutCameraMute);
        // This promotion row is kept only when the default language equals Locale.JAPANESE's
        // language and app.isPurchased() is false; in every other case the row is removed from the
        // layout.
        if(Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()) && !app.isPurchased()){
            cameraMuteLayout.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    openApp("com.tallavia.CameraMute");
                    // Each promotion row stores the current version code under "versionCodeOpen_"
                    // plus the same package name that refreshSettings() passes to showsNewLabel().
                    prefs.put("versionCodeOpen_com.tallavia.CameraMute", AppStatusChecker.VERSION_CODE);
                }
            });
        }else cameraMuteLayout.setVisibility(View.GONE);

        silentVideoNewLabel = findViewById(R.id.textViewNewLabelSilentVideo);
        LinearLayout silentVideoLayout = findViewById(R.id.linearLayoutSilentVideo);
        silentVideoLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                openApp("com.tallavia.SilentVideo");
                prefs.put("versionCodeOpen_com.tallavia.SilentVideo", AppStatusChecker.VERSION_CODE);
            }
        });

        textScannerNewLabel = findViewById(R.id.textViewNewLabelTextScanner);
        LinearLayout textScannerLayout = findViewById(R.id.linearLayoutTextScanner);
        textScannerLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                openApp("com.tallavia.TextScanner");
                prefs.put("versionCodeOpen_com.tallavia.TextScanner", AppStatusChecker.VERSION_CODE);
            }
        });

        qrCodeReaderNewLabel = findViewById(R.id.textViewNewLabelQrCodeReader);
        LinearLayout qrCodeReaderLayout = findViewById(R.id.linearLayoutQrCodeReader);
        qrCodeReaderLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                openApp("com.tallavia.QRcodeReader");
                prefs.put("versionCodeOpen_com.tallavia.QRcodeReader", AppStatusChecker.VERSION_CODE);
            }
        });

        artFilterNewLabel = findViewById(R.id.textViewNewLabelArtFilter);
        LinearLayout artFilterLayout = findViewById(R.id.linearLayoutArtFilter);
        artFilterLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                openApp("com.tallavia.ArtFilter");
                prefs.put("versionCodeOpen_com.tallavia.ArtFilter", AppStatusChecker.VERSION_CODE);
            }
        });

        linkCameraNewLabel = findViewById(R.id.textViewNewLabelLinkCamera);
        LinearLayout linkCameraLayout = findViewById(R.id.linearLayoutLinkCamera);
        linkCameraLayout.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                openApp("com.tallavia.LinkCamera");
                prefs.put("versionCodeOpen_com.tallavia.LinkCamera", AppStatusChecker.VERSION_CODE);
            }
        });

        arMeasureNewLabel = findViewById(R.id.textViewNewLabelArMeasure);
        LinearLayout arMeasureLayout = findViewById(R.id.linearLayoutArMeasure);
        // The AR row and its divider appear only when Build.DEVICE matches an entry in
        // arDeviceModels; otherwise both are removed from the layout.
        if(isArSupportedDevice()){
            arMeasureLayout.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    openApp("com.tallavia.ArMeasure");
                    prefs.put("versionCodeOpen_com.tallavia.ArMeasure", AppStatusChecker.VERSION_CODE);
                }
            });
        }else{
            arMeasureLayout.setVisibility(View.GONE);
            findViewById(R.id.imageViewArMeasureDivider).setVisibility(View.GONE);
        }

        // Ads are loaded only for unpurchased users; purchased users get the ad frame removed so
        // it takes no space.
        if(!app.isPurchased()){
            nativeAdLoader = new NativeAdLoader(this, R.id.frameLayoutNativeAd);
            nativeAdLoader.loadAd();
        }else findViewById(R.id.frameLayoutNativeAd).setVisibility(View.GONE);

        // A new helper replaces the one built in onCreate(), and its prompt is shown right away if
        // shouldPrompt() reports true.
        feedbackHelper = new FeedbackHelper(this, burstDialog);
        if(feedbackHelper.shouldPrompt())feedbackHelper.prompt();
    }

    /**
     * Uses the package's launch intent when it is installed; otherwise it logs a "link_app" event
     * and opens the store listing, restricted to the store app. Any failure to start is swallowed.
     */
    void openApp(String aPackage){
        try{
            Intent intent = getPackageManager().getLaunchIntentForPackage(aPackage);
            if(intent == null){
                app.logEventWithParam("link_app", "app", aPackage);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+aPackage));
                intent.setPackage("com.android.vending");
            }
            startActivity(intent);
        }catch(Throwable e){}
    }

    void shareToApp(String aPackage){
        try{
            // The launch intent only serves as an installed check and is then replaced; when the
            // package is missing nothing is started or logged.
            Intent intent = getPackageManager().getLaunchIntentForPackage(aPackage);
            if(intent != null){
                intent = new Intent();
                // For this one package the recommendation text and shareUrl are placed inside a
                // view URI, separated by five spaces, instead of being sent as an extra.
                if(aPackage.equals("jp.naver.line.android")){
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("line://msg/text/"+getString(R.string.recommend_text)+"     "+shareUrl));
                }else{
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setPackage(aPackage);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                }
                startActivity(intent);
                // The share event is logged only after startActivity() returns without throwing.
                app.logEventWithParam("share", "app", aPackage);
            }
        }catch(Throwable e){}
    }

    /**
     * A generic plain-text send with no target package, so the system picks or asks for the
     * receiving app.
     */
    void shareApp(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(intent);
    }

    void openPrivacyPolicy(){
        try{
            // The address comes from a string resource; failures to parse or start are ignored, so
            // the tap may do nothing.
            Uri uri = Uri.parse(getString(R.string.privacy_policy_url));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }catch(Throwable e){}
    }

    void openPurchaseIfRequested(){
        // Only an intent whose action is exactly "PurchaseActivity" opens the purchase screen; a
        // null action or any other value leaves the settings screen alone.
        String action = getIntent().getAction();
        if(action != null && action.equals("PurchaseActivity"))
            startActivity(new Intent(this, PurchaseActivity.class));
    }

    /**
     * Returns true below Android M, where the permission is granted at install time; it also stays
     * true if the check throws.
     */
    boolean isLocationPermissionGranted(){
        boolean b = true;
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    b = false;
            }
        }catch(Throwable e){}
        return b;
    }

    /**
     * Matched case-sensitively against Build.DEVICE; matching stops at the first equal entry, so
     * repeated names do not change the result.
     */
    static final String[] arDeviceModels = {"scarlet_cheets", "ASUS_I01WD", "ASUS_A002", "ASUS_Z01QD_1", "ASUS_A002_2", "ASUS_A002_1", "ASUS_I001_1", "bullhead", "blueline", "sailfish", "crosshatch", "sargo", "bonito", "walleye", "marlin", "generic_x86", "generic_x86_64", "taimen", "HWEML", "HWCLT", "HW-01K", "HWCOL", "HWEVR", "HWELE", "HWJKM-H", "HWVOG", "HW-02L", "HWHMA", "HWINE", "HWANE", "angler", "HWVCE", "HWJSN-H", "HWLYA", "HWPAR", "HWPCT", "HWNEO", "HWTNY", "HWSNE", "Infinix-X610", "cv7an", "anna", "L-02K", "alphalm", "alphaplus", "mhn", "mh", "bullhead", "falcon", "lucye", "cv7as", "L-01L", "judyln", "L-01K", "judyp", "phoenix_sprout", "betalm", "judypn", "tf10", "flashlm", "flashlmdd", "joan", "ocean", "ocean_n", "kane_sprout", "lake_n", "troika_sprout", "foles", "river", "river_n", "sanders_n", "sanders", "sanders_nt", "beckham", "payton", "payton_sprout", "deen_sprout", "channel", "nash", "messi", "parker", "ali_n", "ali", "chef_sprout", "evert_n", "evert_nt", "evert", "PL2_sprout", "A1N_sprout", "A1N", "CTL_sprout", "B2N_sprout", "B2N", "NB1", "DRG_sprout", "PNX_sprout", "PNXN", "OnePlus7ProNR", "OnePlus7Pro", "OP7ProNRSpr", "OnePlus7ProTMO", "OnePlus5T", "OnePlus7", "OnePlus3T", "OnePlus5", "OnePlus6T", "OnePlus6TSingle", "OnePlus6", "3658MB", "OP4847", "OP4847L1", "RMX1853", "RMX1851", "OP4845", "OP4845L1", "RMX1901CN", "OP48A1", "OP48A1L1", "OP47CFL1", "5624MB", "5535MB", "CPH1877", "PBDM00", "PBDT00", "raphael", "lavender", "davinci", "davinciin", "dreamlteks", "dreamqltecmcc", "dreamqltechn", "SC-02J", "dreamqltecan", "dreamqltesq", "dreamqlteue", "dreamlte", "SCV36", "gts3llte", "gts3lltekx", "gts3lltevzw", "gts3lltechn", "gts3lwifi", "gts3lwifichn", "gts3llteusc", "SCV37", "greatqlteue", "greatqlte", "greatlteks", "greatqltecs", "greatqltechn", "greatlte", "SC-01K", "greatqltecmcc", "d1x", "jackpotltecan", "jackpotlteks", "jackpotlte", "a5y17lte", "a5y17ltecan", "a5y17ltelgt", "a5y17ltektt", "a5y17lteskt", "beyond1q", "SCV41", "beyond1", "SC-03L", "beyond0q", "beyond0", "d2q", "d2s", "jackpot2lte", "j7poplteusc", "j7popelteue", "j75ltektt", "j7toplteue", "j7y17lte", "j7ltechn", "j7elte", "j7toplteatt", "j7e3g", "j7y17ltektt", "d1", "d1q", "a60q", "hero2qltecctvzw", "hero2lte", "hero2lteskt", "SCV33", "hero2qlteatt", "hero2qlteue", "hero2ltelgt", "hero2qltevzw", "hero2ltektt", "hero2qltetmo", "hero2ltebmc", "SC-02H", "hero2qltechn", "hero2qltespr", "hero2qlteusc", "j5y17lte", "j5y17ltextc", "j5y17ltedx", "SCV43-j", "a30", "SCV43-u", "SCV43", "a3y17lte", "d2x", "d2xq", "a6elteatt", "a6eltemtr", "a6elteaio", "a6lte", "a6eltetmo", "a6elteue", "a6eltespr", "a6lteks", "a7y17lteskt", "a7y17lte", "star2lte", "star2qltecs", "star2qltesq", "SCV39", "star2lteks", "star2qltechn", "SC-03K", "star2qlteue", "SC-01L", "crownqltechn", "crownlteks", "crownqltecs", "crownlte", "crownqltesq", "crownqlteue", "SCV40", "gts4lltespr", "gts4llteatt", "gts4lwifi", "gts4llte", "gts4lltechn", "gts4llteusc", "gts4lltetmo", "gts4lltekx", "gts4lltevzw", "gts4lwifichn", "SC-02K", "starqltechn", "starqltecs", "SCV38", "starqltecmcc", "starlte", "starqlteue", "starqltesq", "starlteks", "heroqltemtr", "heroltebmc", "heroltelgt", "heroqltespr", "heroqltechn", "heroqltevzw", "heroqlteue", "heroqlteaio", "heroltektt", "heroqlteatt", "heroqltelra", "herolteskt", "heroqlteusc", "heroqlteacg", "heroqltetfnvzw", "heroqltetmo", "heroqltecctvzw", "herolte", "r3q", "beyondx", "beyondxq", "r1q", "gts6l", "gts6lwifi", "SC-05L", "beyond2q", "beyond2", "SC-04L", "SCV42", "winner", "a40", "a7y18lte", "a7y18lteks", "SCV35", "dream2lteks", "dream2lte", "dream2qltecan", "dream2qlteue", "dream2qltechn", "dream2qltesq", "SC-03J", "a50s", "a50", "a70q", "gts4lv", "gts4lvwifi", "gts4lvwifichn", "NAX", "SH-04L", "SG808SH", "SH-R10", "H8216", "H8266", "H8276", "H8296", "SO-03K", "SOV37", "702SO", "SO-04J", "G8142", "G8141", "G8188", "701SO", "G8342", "G8343", "SOV36", "G8341", "SO-01K", "SO-04K", "H8166", "H8116", "SOV38", "801SO", "H9493", "H9436", "SOV39", "SO-01L", "H8416", "H8314", "H8324", "SO-05K", "SO-03L", "J8110", "J9110", "J8170", "802SO", "SOV40", "G8441", "SO-02K", "channel", "lake_n", "TECNO-CC9", "TECNO-AB7", "PD1824", "PD1805", "1805", "1813", "polaris", "sirius", "perseus", "dipper", "raphael", "grus", "beryllium", "violet", "cepheus", "laurel_sprout", "TC72", "TC77", "TC52", "TC57"};
    /**
     * A linear scan returning true on the first exact match; a null device name, no match or any
     * exception gives false.
     */
    static boolean isArSupportedDevice(){
        boolean b = false;
        try{
            String model = Build.DEVICE;
            if(model != null){
                for(String arDeviceModel : arDeviceModels){
                    if(model.equals(arDeviceModel)){
                        b = true;
                        break;
                    }
                }
            }
        }catch(Throwable e){}
        return b;
    }

    /**
     * The list position (0 to 3) is stored directly as the "aspect" code, and refreshSettings()
     * maps the same codes back to the same strings.
     */
    void showAspectDialog(){
        dialog = new AlertDialogBuilder(this, 1);
        dialog.setTitle(R.string.aspect);
        String[] array = new String[]{getString(R.string.aspect_169), getString(R.string.aspect_32), getString(R.string.aspect_43), getString(R.string.aspect_11)};
        dialog.setItems(array, new AdapterView.OnItemClickListener(){
            @Override public void onItemClick(AdapterView<?> adapterView, View v, int pos, long l){
                // The label is looked up again from the activity before it is updated.
                aspectText = findViewById(R.id.textViewAspect);
                if(pos == 0)aspectText.setText(getString(R.string.aspect_169));
                else if(pos == 1)aspectText.setText(getString(R.string.aspect_32));
                else if(pos == 2)aspectText.setText(getString(R.string.aspect_43));
                else if(pos == 3)aspectText.setText(getString(R.string.aspect_11));
                prefs.put("aspect", pos);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds a fresh custom dialog on each call. The radio buttons and the seek bar write
     * "burstCount" and "burstTime" as soon as they change, the OK button only dismisses, and the
     * dismiss listener rewrites the summary label.
     */
    public void showBurstDialog(){
        if(burstDialog != null && burstDialog.isShowing())return;
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_burst_settings, findViewById(R.id.burstLayout));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        burstDialog = builder.create();
        // A transparent window background lets the inflated layout supply the dialog's visible
        // frame.
        burstDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final RadioButton radioButton1 = layout.findViewById(R.id.countRadioButton1);
        final RadioButton radioButton2 = layout.findViewById(R.id.countRadioButton2);
        final RadioButton radioButton3 = layout.findViewById(R.id.countRadioButton3);
        final RadioButton radioButton4 = layout.findViewById(R.id.countRadioButton4);
        radioButton1.setText("3"+" "+getString(R.string.count));
        radioButton2.setText("5"+" "+getString(R.string.count));
        radioButton3.setText("10"+" "+getString(R.string.count));
        radioButton4.setText("20"+" "+getString(R.string.count));
        // A stored count other than 3, 5, 10 or 20 leaves all four buttons unchecked.
        int val = prefs.get("burstCount", 5);
        if(val == 3)radioButton1.setChecked(true);
        else if(val == 5)radioButton2.setChecked(true);
        else if(val == 10)radioButton3.setChecked(true);
        else if(val == 20)radioButton4.setChecked(true);
        radioButton1.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // Each handler stores its own count and then checks only its own button,
                // unchecking the other three by hand.
                prefs.put("burstCount", 3);
                radioButton1.setChecked(true);
                radioButton2.setChecked(false);
                radioButton3.setChecked(false);
                radioButton4.setChecked(false);
            }
        });
        radioButton2.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                prefs.put("burstCount", 5);
                radioButton1.setChecked(false);
                radioButton2.setChecked(true);
                radioButton3.setChecked(false);
                radioButton4.setChecked(false);
            }
        });
        radioButton3.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                prefs.put("burstCount", 10);
                radioButton1.setChecked(false);
                radioButton2.setChecked(false);
                radioButton3.setChecked(true);
                radioButton4.setChecked(false);
            }
        });
        radioButton4.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                prefs.put("burstCount", 20);
                radioButton1.setChecked(false);
                radioButton2.setChecked(false);
                radioButton3.setChecked(false);
                radioButton4.setChecked(true);
            }
        });

        final TextView speedText = layout.findViewById(R.id.speedTextView);
        SeekBar seekBar = layout.findViewById(R.id.speedSeekBar);
        // "burstTime" holds 1000 divided by the shots per second, with 0 meaning maximum speed;
        // the default 100 stands for 10 per second.
        val = prefs.get("burstTime", 100);
        if(val == 0){
            speedText.setText(getString(R.string.max_speed));
            seekBar.setProgress(seekBar.getMax());
        }else{
            // Integer division turns the stored value back into a seek position, e.g. 200 -> 5 ->
            // progress 4, and 333 -> 3 -> progress 2.
            val = 1000/val;
            if(val == 1){
                speedText.setText(getString(R.string.per_count)+" "+val+" "+getString(R.string.second));
                seekBar.setProgress(val-1);
            }else{
                speedText.setText(getString(R.string.per_count)+" 1/"+val+" "+getString(R.string.second));
                seekBar.setProgress(val-1);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // The last position of the bar is reserved for maximum speed and is stored as 0.
                if(progress == seekBar.getMax()){
                    prefs.put("burstTime", 0);
                    speedText.setText(getString(R.string.max_speed));
                }else{
                    // Position p means p+1 shots per second, e.g. progress 4 -> val 5 -> burstTime
                    // 200 and the label "1/5"; progress 0 -> burstTime 1000 and the label "1".
                    int val = progress+1;
                    prefs.put("burstTime", 1000/val);
                    if(val == 1)speedText.setText(getString(R.string.per_count)+" "+val+" "+getString(R.string.second));
                    else speedText.setText(getString(R.string.per_count)+" 1/"+val+" "+getString(R.string.second));
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar){}
        });

        Button okButton = layout.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                burstDialog.dismiss();
            }
        });

        burstDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override public void onDismiss(DialogInterface arg0){
                // Formats the summary exactly as refreshSettings() does: 0 shows "[max]", 1000
                // shows "[1sec]", and 200 shows "[1/5sec]" after the count.
                int val = prefs.get("burstTime", 100);
                int cnt = prefs.get("burstCount", 5);
                if(val == 0)burstText.setText(cnt+" "+getString(R.string.count)+" ["+getString(R.string.max)+"]");
                else if(val == 1000)burstText.setText(cnt+" "+getString(R.string.count)+" ["+1000/val+getString(R.string.sec)+"]");
                else burstText.setText(cnt+" "+getString(R.string.count)+" [1/"+1000/val+getString(R.string.sec)+"]");
            }
        });
        burstDialog.show();
    }

    /**
     * List positions 0, 1 and 2 map to 3, 5 and 10 seconds; any other position keeps the default
     * of 5.
     */
    void showTimerDialog(){
        dialog = new AlertDialogBuilder(this, 1);
        String[] array = new String[]{"3"+" "+getString(R.string.second), "5"+" "+getString(R.string.second), "10"+" "+getString(R.string.second)};
        dialog.setItems(array, new AdapterView.OnItemClickListener(){
            @Override public void onItemClick(AdapterView<?> adapterView, View v, int pos, long l){
                timerText = findViewById(R.id.textViewTimer);
                int val = 5;
                if(pos == 0)val = 3;
                else if(pos == 1)val = 5;
                else if(pos == 2)val = 10;
                timerText.setText(val+" "+getString(R.string.second));
                prefs.put("timerCount", val);
                dialog.dismiss();
            }
        });
        dialog.setTitle(R.string.timer_count);
        dialog.show();
    }

    /**
     * The stored "volumeKey" code equals the list position: 0 shutter, 1 zoom, 2 exposure, 3 none.
     */
    void showVolumeKeyDialog(){
        dialog = new AlertDialogBuilder(this, 1);
        dialog.setTitle(R.string.volumekey);
        String[] array = new String[]{getString(R.string.shutter), getString(R.string.zoom), getString(R.string.exposure), getString(R.string.none)};
        dialog.setItems(array, new AdapterView.OnItemClickListener(){
            @Override public void onItemClick(AdapterView<?> adapterView, View v, int pos, long l){
                if(pos == 0){
                    prefs.put("volumeKey", 0);
                    volumeKeyText.setText(getString(R.string.shutter));
                }else if(pos == 1){
                    prefs.put("volumeKey", 1);
                    volumeKeyText.setText(getString(R.string.zoom));
                }else if(pos == 2){
                    prefs.put("volumeKey", 2);
                    volumeKeyText.setText(getString(R.string.exposure));
                }else if(pos == 3){
                    prefs.put("volumeKey", 3);
                    volumeKeyText.setText(getString(R.string.none));
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Stored codes differ from list positions: "on" (position 0) is stored as 1, "priority only"
     * (1) as 2, and "off" (2) as 0, which refreshSettings() maps back to the same labels.
     */
    void showNotificationDialog(){
        dialog = new AlertDialogBuilder(this, 1);
        dialog.setTitle(R.string.notification);
        String[] array = new String[]{getString(R.string.on), getString(R.string.priority_only), getString(R.string.off)};
        dialog.setItems(array, new AdapterView.OnItemClickListener(){
            @Override public void onItemClick(AdapterView<?> adapterView, View v, int pos, long l){
                if(pos == 0){
                    prefs.put("notification", 1);
                    notificationText.setText(getString(R.string.on));
                }else if(pos == 1){
                    prefs.put("notification", 2);
                    notificationText.setText(getString(R.string.priority_only));
                }else if(pos == 2){
                    prefs.put("notification", 0);
                    notificationText.setText(getString(R.string.off));
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Writes a default for every key, including keys this screen never shows; the values match the
     * defaults passed to prefs.get() in this class, e.g. burstCount 5 and burstTime 100.
     */
    void resetSettings(){
        prefs.put("cameraID", 0);
        prefs.put("mode", 0);
        prefs.put("flash", 0);
        prefs.put("autoFocus", true);
        prefs.put("macroFocus", false);
        prefs.put("sceneMode", 0);
        prefs.put("whiteBalance", 0);
        prefs.put("colorEffect", 0);
        prefs.put("guideMode", 0);
        prefs.put("burstCount", 5);
        prefs.put("burstTime", 100);
        prefs.put("timerCount", 5);
        prefs.put("aspect", 0);
        prefs.put("touchShutter", false);
        prefs.put("vibration", false);
        prefs.put("geoTag", false);
        prefs.put("mirror", false);
        prefs.put("volumeKey", 0);
        prefs.put("notification", 1);
        // The path falls back to the default folder computed in initViews().
        prefs.putString("path", savePath);
        prefs.put("enableDisplayMode", false);
        prefs.put("displayMode", 0);
        // The old night mode must be read before it is overwritten. A relaunch is needed only when
        // leaving night mode for the default day mode.
        int mode = prefs.get("nightMode", AppCompatDelegate.MODE_NIGHT_NO);
        app.launchPending = (mode == AppCompatDelegate.MODE_NIGHT_YES);
        prefs.put("nightMode", AppCompatDelegate.MODE_NIGHT_NO);
        prefs.put("level", false);
        // The refresh also applies day mode and pushes the reset values onto the switches.
        refreshSettings();
    }

    void confirmReset(){
        // Asks for confirmation before resetting; only the positive button resets, and it
        // dismisses through the shared dialog field.
        dialog = new AlertDialogBuilder(this, 0);
        dialog.setTitle(getString(R.string.reset));
        dialog.setMessage(getString(R.string.reset_alert));
        dialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener(){
            @Override public void onClick(View v){
                resetSettings();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), null);
        dialog.show();
    }

    /**
     * Pushes every stored value onto the labels and switches, using the same key names and
     * defaults as the writers. It runs on each resume and after a reset.
     */
    void refreshSettings(){
        int val = prefs.get("burstTime", 100);
        int cnt = prefs.get("burstCount", 5);
        // Uses the same three-way formatting as the burst dialog's dismiss listener; e.g. count 5
        // with burstTime 100 gives "5 ... [1/10sec]".
        if(val == 0)burstText.setText(cnt+" "+getString(R.string.count)+" ["+getString(R.string.max)+"]");
        else if(val == 1000)burstText.setText(cnt+" "+getString(R.string.count)+" ["+1000/val+getString(R.string.sec)+"]");
        else burstText.setText(cnt+" "+getString(R.string.count)+" [1/"+1000/val+getString(R.string.sec)+"]");

        cnt = prefs.get("timerCount", 5);
        timerText.setText(cnt+" "+getString(R.string.second));

        val = prefs.get("aspect", 0);
        if(val == 0)aspectText.setText(getString(R.string.aspect_169));
        else if(val == 1)aspectText.setText(getString(R.string.aspect_32));
        else if(val == 2)aspectText.setText(getString(R.string.aspect_43));
        else if(val == 3)aspectText.setText(getString(R.string.aspect_11));

        // Applies the stored mode before the switch is set, so the switch listener that
        // setChecked() may trigger finds the stored mode equal to the new one and does not request
        // a relaunch.
        int nightMode = prefs.get("nightMode", AppCompatDelegate.MODE_NIGHT_NO);
        AppCompatDelegate.setDefaultNightMode(nightMode);
        getDelegate().setLocalNightMode(nightMode);
        nightModeSwitch.setChecked(nightMode == AppCompatDelegate.MODE_NIGHT_YES);
        touchShutterSwitch.setChecked(prefs.get("touchShutter", false));
        vibrationSwitch.setChecked(prefs.get("vibration", false));
        // If this changes the switch state, it triggers the geo-tag listener, which applies the
        // same permission gate as a user change.
        geoTagSwitch.setChecked(prefs.get("geoTag", false));
        mirrorSwitch.setChecked(prefs.get("mirror", false));

        val = prefs.get("volumeKey", 0);
        if(val == 0)volumeKeyText.setText(getString(R.string.shutter));
        else if(val == 1)volumeKeyText.setText(getString(R.string.zoom));
        else if(val == 2)volumeKeyText.setText(getString(R.string.exposure));
        else if(val == 3)volumeKeyText.setText(getString(R.string.none));

        // Shows the stored save path, or the default folder when none has been stored.
        savePathText.setText(prefs.get("path", savePath));

        // Reverses the notification code mapping written by showNotificationDialog(): 1 on, 2
        // priority only, 0 off.
        val = prefs.get("notification", 1);
        if(val == 1)notificationText.setText(getString(R.string.on));
        else if(val == 2)notificationText.setText(getString(R.string.priority_only));
        else if(val == 0)notificationText.setText(getString(R.string.off));

        // The checker is refreshed before the "new" labels are decided. Each label is visible only
        // while showsNewLabel() returns true for its key. The premium label uses "PurchaseActivity"
        // rather than a package name.
        appStatusChecker.refresh();
        if(appStatusChecker.showsNewLabel("PurchaseActivity"))premiumNewLabel.setVisibility(View.VISIBLE);
        else premiumNewLabel.setVisibility(View.GONE);
        // The premium switch shows purchase state only; it is not clickable and is updated here on
        // every refresh.
        premiumSwitch.setChecked(app.isPurchased());
        if(appStatusChecker.showsNewLabel("com.tallavia.CameraMute"))cameraMuteNewLabel.setVisibility(View.VISIBLE);
        else cameraMuteNewLabel.setVisibility(View.GONE);
        if(appStatusChecker.showsNewLabel("com.tallavia.SilentVideo"))silentVideoNewLabel.setVisibility(View.VISIBLE);
        else silentVideoNewLabel.setVisibility(View.GONE);
        if(appStatusChecker.showsNewLabel("com.tallavia.TextScanner"))textScannerNewLabel.setVisibility(View.VISIBLE);
        else textScannerNewLabel.setVisibility(View.GONE);
        if(appStatusChecker.showsNewLabel("com.tallavia.QRcodeReader"))qrCodeReaderNewLabel.setVisibility(View.VISIBLE);
        else qrCodeReaderNewLabel.setVisibility(View.GONE);
        if(appStatusChecker.showsNewLabel("com.tallavia.LinkCamera"))linkCameraNewLabel.setVisibility(View.VISIBLE);
        else linkCameraNewLabel.setVisibility(View.GONE);
        if(appStatusChecker.showsNewLabel("com.tallavia.ArtFilter"))artFilterNewLabel.setVisibility(View.VISIBLE);
        else artFilterNewLabel.setVisibility(View.GONE);
        if(appStatusChecker.showsNewLabel("com.tallavia.ArMeasure"))arMeasureNewLabel.setVisibility(View.VISIBLE);
        else arMeasureNewLabel.setVisibility(View.GONE);
    }
}
