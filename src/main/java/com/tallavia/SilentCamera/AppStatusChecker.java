/*
 * Decides which settings rows still carry a NEW label by comparing a stored version per row with
 * VERSION_CODE. showsNewLabel() and isNew() read only the in-memory map, so refresh() must run
 * first for them to reflect what is stored in app.prefs.
 */
package com.tallavia.SilentCamera;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

/**
 * The NEW labels of the settings rows. Opening a row stores "versionCodeOpen_" + key = 185; a
 * label shows until then. refresh() re-reads the stored values.
 */
public class AppStatusChecker {
    static final int VERSION_CODE = 185;
    static final String[] KEYS = {"PurchaseActivity", "com.tallavia.SilentVideo", "com.tallavia.TextScanner",
            "com.tallavia.QRcodeReader", "com.tallavia.LinkCamera", "com.tallavia.ArtFilter",
            "com.tallavia.ArMeasure", "com.tallavia.CameraMute"};
    App app;
    HashMap<String, Integer> openedVersions = new HashMap<>();

    public AppStatusChecker(Context context) {
        app = (App) context.getApplicationContext();
    }

    public void refresh() {
        // A row that was never opened reads 0, which is below VERSION_CODE, so its label shows.
        for (String key : KEYS) openedVersions.put(key, app.prefs.getInt("versionCodeOpen_" + key, 0));
    }

    public boolean showsNewLabel(String key) {
        Integer opened = openedVersions.get(key);
        // A key missing from the map, as before the first refresh(), counts as new. Example: a
        // stored 184 gives true and 185 gives false.
        return opened == null || opened < VERSION_CODE;
    }

    /**
     * True while a label would show in settings: the first six rows always show, the AR row only
     * on supported devices and the CameraMute row only in Japanese to users who have not purchased.
     */
    public boolean isNew() {
        // The indices follow KEYS: 0 to 5 are the rows every user sees, 6 is the AR row and 7 is
        // the CameraMute row.
        for (int i = 0; i < 6; i++) if (showsNewLabel(KEYS[i])) return true;
        if (SettingsActivity.isArSupportedDevice() && showsNewLabel(KEYS[6])) return true;
        return Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()) && !app.isPurchased() && showsNewLabel(KEYS[7]);
    }
}
