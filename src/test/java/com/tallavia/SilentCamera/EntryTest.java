/*
 * Tests that push messages become notifications and that every entry point leads to the right
 * screens. push feeds a data map to the messaging service's onMessageReceived and reads back
 * notification 0. route starts an intent as the OS would, follows it, and names each activity or
 * link it opens next, joined by " > ". The tests then compare those joined routes as strings.
 * BillingClient.testPurchases is static, so it is emptied after every test.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.widget.GridView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.j;
import com.google.firebase.messaging.RemoteMessage;
import com.in.app.camcap.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

/** Push messages and the entry points: widgets, tile and app shortcuts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryTest {
    @After
    public void clear() {
        // This list outlives the test, so an entry left here would change purchase state in the
        // next test.
        BillingClient.testPurchases.clear();
    }

    /** A push message with emoji slots arrives; returns the notification shown, or null. */
    static Notification push(String action) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "New");
        data.put("message", "Version 2");
        // Emoji arrive as hex strings. The assertions at 315 and 316 show where each goes: the
        // emoji_title_first_0 value before the title, the emoji value after it, and the
        // emoji_message_first_0 value before the message.
        data.put("emoji", "0x1F4F7");
        data.put("emoji_title_first_0", "0x2728");
        data.put("emoji_message_first_0", "0x1F389");
        if (action != null) data.put("action", action);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means getNotification(0) gives null when this message is not shown,
        // instead of an earlier one.
        nm.cancelAll();
        Robolectric.setupService(CustomFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(nm).getNotification(0);
    }

    /** Starts the intent as the OS does and follows it, then each activity or page it goes on to open. */
    static String route(Intent intent) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue;
        Activity front = Host.follow(intent);
        // A gallery waits for a pick, so its first item is tapped to make it hand on.
        if (front instanceof GalleryActivity) {
            GridView grid = front.findViewById(R.id.gridView);
            grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
        }
        List<String> started = new ArrayList<>();
        started.add(front.getClass().getSimpleName());
        // Reads every intent the front activity started. One with a component is followed and
        // named by the class it ends at; one without a component, a link, is recorded by its data
        // string.
        for (Intent i; (i = shadowOf(front).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent() != null ? Host.follow(i).getClass().getSimpleName() : i.getDataString());
        }
        return String.join(" > ", started);
    }

    @Test
    public void pushMessageIsShownAndItsTapRoutes() {
        Host.launch();
        // The "update" action gets the update icon on the default channel, and its tap routes to
        // the camera and then to the app's listing link.
        Notification update = push("update");
        assertEquals("\u2728New\uD83D\uDCF7", update.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("\uD83C\uDF89Version 2", update.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("channel_notification", update.getChannelId());
        assertEquals(R.drawable.ic_system_update_white_24dp, update.getSmallIcon().getResId());
        assertEquals("CameraActivity > https://play.google.com/store/apps/details?id=com.in.app.camcap",
                route(shadowOf(update.contentIntent).getSavedIntent()));

        // The "PurchaseActivity" action gets the camera icon instead, and its tap opens settings
        // and then the subscription screen.
        Notification offer = push("PurchaseActivity");
        assertEquals(R.drawable.ic_camera_white_24dp, offer.getSmallIcon().getResId());
        assertEquals("CameraActivity > SettingsActivity > PurchaseActivity",
                route(shadowOf(offer.contentIntent).getSavedIntent()));
    }

    @Test
    public void pushFollowsNotificationSettingAndAnnualPlan() throws Exception {
        String sku = PurchaseActivity.SKU_AD_BLOCK_ANNUALLY_1800;
        // The annual 1800 plan is owned, and its stored expiry of Long.MAX_VALUE means it never
        // lapses.
        BillingClient.testPurchases.add(new j("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\"}", "sig"));
        new Preferences(RuntimeEnvironment.getApplication()).putLong(sku + "-ExpiryTimeMillis", Long.MAX_VALUE);
        CameraActivity camera = (CameraActivity) Host.launch();
        // With a current plan, a push that points to the purchase screen is not shown at all, but
        // an update push still is.
        assertNull(push("PurchaseActivity"));
        assertNotNull(push("update"));

        Activity settings = Host.tap(camera, R.id.imageButtonSettings);
        // After item 1, only the gallery push is dropped; the update push and one with no action
        // still show.
        Host.pick(settings, R.id.linearLayoutNotification, 1); // priority only
        assertNull(push("GalleryActivity"));
        assertNotNull(push("update"));
        assertNotNull(push(null));
        // After item 2, even the update push is dropped.
        Host.pick(settings, R.id.linearLayoutNotification, 2); // off
        assertNull(push("update"));
    }

    @Test
    public void widgetsTileAndShortcutsRoute() throws Exception {
        // Takes one photo first, so the viewer and editor routes have something to open.
        Host.shoot((CameraActivity) Host.launch());
        assertEquals("CameraActivity", route(Host.widget(CameraWidget.class, R.layout.widget_camera)));
        assertEquals("CameraActivity > ViewerActivity", route(Host.widget(GalleryWidget.class, R.layout.widget_gallery)));
        assertEquals("GalleryActivity > EditorActivity", route(Host.widget(EditorWidget.class, R.layout.widget_editor)));
        assertEquals("CameraActivity > SettingsActivity", route(Host.widget(SettingsWidget.class, R.layout.widget_settings)));
        // A tile click starts its activity from the application context, so its intent is read
        // from the application's shadow.
        Robolectric.setupService(CameraTileService.class).onClick();
        assertEquals("CameraActivity", route(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));

        // The launcher starts each shortcut of res/xml/shortcuts.xml with its intent.
        List<String> routes = new ArrayList<>();
        String ns = "http://schemas.android.com/apk/res/android";
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        // Walks the XML to its end. Each intent tag's android action, targetPackage and
        // targetClass become an explicit intent, so the routes come out in the file's order.
        for (int e; (e = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (e == XmlPullParser.START_TAG && xml.getName().equals("intent")) {
                routes.add(route(new Intent(xml.getAttributeValue(ns, "action")).setClassName(
                        xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))));
            }
        }
        assertEquals("[CameraActivity > ViewerActivity, CameraActivity > SettingsActivity, GalleryActivity > EditorActivity]",
                routes.toString());
    }
}
