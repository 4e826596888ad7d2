/*
 * Holds the rate and report actions and the rate prompt, all driven by the "isEvaluate" and
 * "count" preferences. shouldPrompt() reads them, and prompt() shows a dialog whose buttons call
 * rateApp() or reset the count, so callers check shouldPrompt() first. rateApp() and
 * reportProblem() both swallow any failure to start another app, and the user then sees nothing.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.in.app.camcap.R;

/**
 * Rating and problem reports. The rate prompt comes once "count" (shots counted by
 * CameraActivity.countShutter while "isEvaluate" is false) reaches PROMPT_COUNT; rating sets
 * "isEvaluate", "later" starts the count again.
 */
public class FeedbackHelper {
    static final int PROMPT_COUNT = 20;
    Activity activity;
    /**
     * Replaced by prompt(); the dialog passed to the constructor is kept only until then.
     */
    AlertDialog dialog;
    Preferences prefs;

    public FeedbackHelper(Activity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
        prefs = ((App) activity.getApplication()).prefs;
    }

    public void rateApp() {
        // Saved before the store is opened, so the prompt stops even when nothing can handle the
        // intent.
        prefs.put("isEvaluate", true);
        try {
            // The store page is addressed by this app's package name.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Throwable e) {
        }
    }

    public void reportProblem() {
        try {
            // SENDTO with mailto: data narrows the choice of apps to mail clients.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_report_subject, activity.getString(R.string.app_name)));
            // Two blank lines leave room for the user's text above the device maker, model and
            // Android release.
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            activity.startActivity(intent);
        } catch (Throwable e) {
        }
    }

    public boolean shouldPrompt() {
        // Example: with "isEvaluate" false, a count of 19 gives false and 20 gives true; once the
        // user has rated, this stays false whatever the count.
        return !prefs.get("isEvaluate", false) && prefs.get("count", 0) >= PROMPT_COUNT;
    }

    public void prompt() {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.feedback_rate_title)
                .setMessage(R.string.feedback_rate_message)
                .setPositiveButton(R.string.feedback_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        rateApp();
                    }
                })
                .setNegativeButton(R.string.feedback_rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The count starts again from 0, so the prompt returns only after another
                        // PROMPT_COUNT shots.
                        prefs.put("count", 0);
                    }
                })
                .create();
        dialog.show();
    }
}
