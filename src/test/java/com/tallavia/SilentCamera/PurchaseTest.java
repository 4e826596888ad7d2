/*
 * Tests the subscription screen, purchase state and ads. Before each test, the static billing
 * lists are emptied and the default ProxySelector is replaced; after each test they are emptied
 * again and the saved selector is restored, so no test leaks into another. The selector both
 * records which hosts the app calls and makes every HTTP call fail. owns puts an owned sku in the
 * test purchase list, and ad looks for the text "Placeholder ad" among the views that are shown.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.j;
import com.android.billingclient.api.m;
import com.in.app.camcap.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Subscription screen, purchase state and ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {
    static final String MONTHLY = PurchaseActivity.SKU_AD_BLOCK;
    /** Hosts the app calls; the network refuses every call (a proxy on a closed local port). */
    final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    /**
     * The default selector in force before the test, put back after it.
     */
    ProxySelector system;

    @Before
    public void network() {
        BillingClient.testPurchases.clear();
        BillingClient.testSkuDetails.clear();
        system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Non-HTTP schemes pass through unproxied and are not recorded.
                if (!uri.getScheme().startsWith("http")) return Collections.singletonList(Proxy.NO_PROXY);
                // The host is recorded before the call is sent to a port where it fails.
                asked.add(uri.getHost());
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void clear() {
        ProxySelector.setDefault(system);
        BillingClient.testPurchases.clear();
        BillingClient.testSkuDetails.clear();
    }

    static void owns(String sku) throws Exception {
        // productId names the sku, and its token "t-" plus the sku keeps the tokens of different
        // skus apart.
        BillingClient.testPurchases.add(new j("{\"productId\":\"" + sku
                + "\",\"packageName\":\"com.in.app.camcap\",\"purchaseToken\":\"t-" + sku + "\"}", "sig"));
    }

    static boolean ad(Activity a) {
        // Searches the whole decor view, so an ad shown anywhere on the screen counts.
        return Host.texts(a.getWindow().getDecorView(), new ArrayList<>()).contains("Placeholder ad");
    }

    @Test
    public void subscriptionScreenShowsStorePlansAndBuysNothingInUnpaidStore() throws Exception {
        // Two plans are listed in the store, monthly and the annual 500 plan.
        BillingClient.testSkuDetails.add(new m("{\"productId\":\"" + MONTHLY
                + "\",\"type\":\"subs\",\"title\":\"Monthly (In Camera)\",\"price\":\"$2\"}"));
        BillingClient.testSkuDetails.add(new m("{\"productId\":\"" + PurchaseActivity.SKU_AD_BLOCK_ANNUALLY_500
                + "\",\"type\":\"subs\",\"title\":\"Yearly (In Camera)\",\"price\":\"$5\"}"));
        CameraActivity camera = (CameraActivity) Host.launch();
        Activity settings = Host.tap(camera, R.id.imageButtonSettings);
        PurchaseActivity purchase = (PurchaseActivity) Host.tap(settings, R.id.linearLayoutPremiumEdition);
        assertTrue(Host.texts(purchase.getWindow().getDecorView(), new ArrayList<>()).contains("Subscribe"));
        // Each label drops the title's " (In Camera)" and puts the price on a second line:
        // "Monthly (In Camera)" at "$2" becomes "  Monthly \n  $2".
        assertEquals("  Monthly \n  $2", ((TextView) purchase.findViewById(R.id.radioButtonAdBlockMonthly)).getText().toString());
        assertEquals("  Yearly \n  $5", ((TextView) purchase.findViewById(R.id.radioButtonAdBlockAnnually)).getText().toString());

        // Buying starts no activity and only marks the request. Nothing is owned afterwards, so a
        // new camera screen still shows its ad.
        assertNull(Host.tap(purchase, R.id.buttonPurchase));
        Host.idle(500);
        assertTrue(purchase.purchaseRequested);
        assertFalse(camera.app.isPurchased());
        assertTrue(ad(Host.follow(new Intent(camera, CameraActivity.class))));
    }

    @Test
    public void unpaidAdsShowOnEveryScreen() {
        assertEquals("[true, true, true, true, true]", ads((CameraActivity) Host.launch()));
    }

    /** Camera, settings, folder picker, grid and editor (after a shot): whether each shows its ad. */
    static String ads(CameraActivity camera) {
        // A shot is taken first, so the viewer has a photo for its gallery and Edit buttons.
        Host.shoot(camera);
        Activity settings = Host.tap(camera, R.id.imageButtonSettings);
        Activity viewer = Host.tap(camera, R.id.imageButtonViewer);
        // In order: camera, settings, folder picker, grid, editor.
        return Arrays.toString(new boolean[] {ad(camera), ad(settings), ad(Host.tap(settings, R.id.linearLayoutSavePath)),
                ad(Host.tap(viewer, R.id.imageButtonGallery)), ad(Host.tap(viewer, R.id.imageButtonEdit))});
    }

    @Test
    public void storePurchaseIsAcknowledgedFlaggedVerifiedAndHidesAdsUntilItLapses() throws Exception {
        owns(MONTHLY);
        CameraActivity camera = (CameraActivity) Host.launch();
        assertTrue(BillingClient.testPurchases.get(0).g());
        // The owned sku's flag is kept in the preferences under the sku's own name.
        assertTrue(camera.app.prefs.getBoolean(MONTHLY, false));
        // Verification is still tried within five seconds, even though the network fails every
        // call.
        assertTrue(Host.await(() -> asked.contains("subscription-server.example"), 5000));
        assertEquals("[false, false, false, false, false]", ads(camera));

        // Once the store no longer lists the purchase, the next camera start drops it and the ad
        // comes back.
        BillingClient.testPurchases.clear();
        Activity again = Host.follow(new Intent(camera, CameraActivity.class));
        assertFalse(camera.app.isPurchased());
        assertTrue(ad(again));
    }

    @Test
    public void purchaseVerifiedUntilLaterIsNotVerifiedAgain() throws Exception {
        owns(PurchaseActivity.SKU_AD_BLOCK_ANNUALLY_980);
        // An expiry stored one day (86400000 ms) ahead makes the annual plan count as current at
        // launch.
        new Preferences(RuntimeEnvironment.getApplication())
                .putLong(PurchaseActivity.SKU_AD_BLOCK_ANNUALLY_980 + "-ExpiryTimeMillis", System.currentTimeMillis() + 86400000L);
        CameraActivity camera = (CameraActivity) Host.launch();
        assertTrue(camera.app.isAnyFlagSet(PurchaseActivity.skuAnnually));
        // No host is called within one second, so the plan is not verified again.
        assertFalse(Host.await(() -> !asked.isEmpty(), 1000));
        // An annual plan leaves nothing to buy: the premium row stays on settings.
        assertNull(Host.tap(Host.tap(camera, R.id.imageButtonSettings), R.id.linearLayoutPremiumEdition));
    }
}
