/*
 * Starts the app as its host would, with the app.example stand-in serving a folder (the property
 * "serve", else the build's release), and acts as a user who accepts: it prints each dialog and
 * taps its positive button, allows installs when the settings screen opens, and prints the intent
 * handed to the installer once the activity finishes.
 *   mvn test -Dtest=Launch [-Dserve=folder]
 */
package com.brametra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.brametra.app.host.Host;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs under Robolectric, so the activity, its dialogs and the package manager are shadows and the
 * main looper only advances when Host.runUntil idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        // The "serve" property wins over "release.dir"; if neither is set, Path.of receives null
        // and throws before any server starts.
        HttpsServer server = Host.serve(Path.of(System.getProperty("serve", System.getProperty("release.dir"))));
        try {
            // The installed app gets its certificate before setup(), because setup() drives the
            // activity through create, start and resume at once.
            Host.signInstalledApp("release.keys");
            ActivityController<UpdateActivity> app = Robolectric.buildActivity(UpdateActivity.class).setup();
            Activity activity = app.get();
            // A one-element array lets the lambda read the dialog the loop last handled, so the
            // wait below ends only when a different dialog becomes the latest.
            AlertDialog[] shown = {null};
            while (!activity.isFinishing()) {
                // Waking on any of three events (finishing, a newer dialog, or a pending
                // start-for-result) lets each loop pass handle exactly one of them.
                Host.runUntil(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != shown[0]
                    || shadowOf(activity).peekNextStartedActivityForResult() != null);
                // Unlike the peek above, this call removes the request from the queue, so a
                // settings request is answered once and not seen again.
                IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
                if (opened != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(opened.intent.getAction())) {
                    System.out.println("[settings] " + opened.intent.getData() + ": installs allowed");
                    // Permission is granted before the result is delivered, so whatever the
                    // activity checks on return already reports installs as allowed.
                    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                    shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
                } else if (opened == null && !activity.isFinishing()) {
                    // A dialog is only recorded and printed when nothing was opened, because a
                    // settings request and a new dialog can both be pending on one wake.
                    shown[0] = ShadowAlertDialog.getLatestAlertDialog();
                    System.out.println("[dialog] " + shadowOf(shown[0]).getMessage());
                    Button positive = shown[0].getButton(AlertDialog.BUTTON_POSITIVE);
                    // A dialog whose positive button is not visible is printed but not tapped, and
                    // the loop waits for the next event.
                    if (positive.getVisibility() == View.VISIBLE) {
                        System.out.println("[tap] " + positive.getText());
                        positive.performClick();
                    }
                }
            }
            // Drains every plain started activity, which is where the installer intent lands, and
            // prints only those with ACTION_VIEW.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;)
                if (Intent.ACTION_VIEW.equals(next.getAction()))
                    System.out.println("[installer] action=" + next.getAction() + " type=" + next.getType()
                        + " data=" + next.getData() + " flags=0x" + Integer.toHexString(next.getFlags()));
            app.destroy();
        } finally {
            // stop(0) frees the port with no grace period, and sits in finally so a failure above
            // still releases it.
            server.stop(0);
        }
    }
}
