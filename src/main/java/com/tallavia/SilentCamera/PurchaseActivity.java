/*
 * Sells ad-free subscriptions and keeps a true/false flag per SKU in the app's preferences.
 * BillingManager calls back into PurchaseBillingListener. After setup, the listener fetches
 * details for two subscription SKUs and labels the monthly and annual radio buttons. On a purchase
 * update it clears all flags when nothing is owned; otherwise it sets, acknowledges and
 * re-verifies each owned item. The buy button launches the billing flow for the checked option,
 * replacing an owned monthly plan when switching to annual. Verification posts the purchase to a
 * server and stores the returned expiry; for a purchase made in this session it also records the
 * order id and opens the camera.
 */
package com.tallavia.SilentCamera;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.m;
import com.android.billingclient.api.o;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.in.app.camcap.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * Selects the layout in setupViews: default uses activity_purchase, and any other value uses
     * the variant layout.
     */
    static String variant = "default";

    final static String SKU_AD_BLOCK = "ad_block_monthly_200";
    final static String SKU_AD_BLOCK_ANNUALLY_1800 = "ad_block_annually_1800";
    final static String SKU_AD_BLOCK_ANNUALLY_980 = "ad_block_annually_980";
    final static String SKU_AD_BLOCK_ANNUALLY_500 = "ad_block_annually_500";

    final static String[] skuMonthly = {
            SKU_AD_BLOCK,
    };

    final static String[] skuAnnually = {
            SKU_AD_BLOCK_ANNUALLY_1800,
            SKU_AD_BLOCK_ANNUALLY_980,
            SKU_AD_BLOCK_ANNUALLY_500,
    };

    /**
     * Every SKU whose preference flag counts as ad-free; all of them are cleared when the billing
     * client reports no purchases.
     */
    final static String[] AD_FREE_SKUS = {
            SKU_AD_BLOCK,

            SKU_AD_BLOCK_ANNUALLY_1800,
            SKU_AD_BLOCK_ANNUALLY_980,
            SKU_AD_BLOCK_ANNUALLY_500,
    };

    Preferences prefs;

    App app;

    /**
     * Receives BillingManager callbacks and reads and writes the outer activity's fields. onCreate
     * assigns app and prefs before constructing BillingManager.
     */
    private class PurchaseBillingListener implements BillingManager.BillingListener {

        @Override
        public void onBillingClientSetupFinished() {
            // Only the monthly SKU and the 500 annual SKU are queried. Every returned item whose
            // b() is not SKU_AD_BLOCK is taken as the annual choice, so annualyDetails ends up as
            // the last such item.
            List<String> skuList = new ArrayList<>();
            skuList.add(SKU_AD_BLOCK);
            skuList.add(SKU_AD_BLOCK_ANNUALLY_500);
            billing.querySkuDetails("subs", skuList, new o() {
                @Override
                public void a(com.android.billingclient.api.h_2 billingResult,
                                                 List<m> skuDetailsList) {

                    try {
                        for (m skuDetails : skuDetailsList) {
                            RadioButton radio = null;

                            if (skuDetails.b().equals(SKU_AD_BLOCK)) {
                                monthlyDetails = skuDetails;
                                radio = findViewById(R.id.radioButtonAdBlockMonthly);
                            } else {
                                annualyDetails = skuDetails;
                                radio = findViewById(R.id.radioButtonAdBlockAnnually);
                            }

                            String title = skuDetails.d();

                            // The label keeps d() up to the first opening parenthesis. With no
                            // parenthesis, indexOf returns -1, substring throws, and the full text
                            // is kept. a() goes on the second line.
                            try {
                                title = title.substring(0, title.indexOf("("));
                            } catch (Throwable e) {
                            }

                            radio.setText(
                                    "  " + title + "\n" +
                                            "  " + skuDetails.a()
                            );
                        }
                    } catch (Throwable e) {
                    }
                }
            });
        }

        /**
         * An empty list means nothing is owned: every ad-free flag is cleared, and if
         * App.isPurchased was true just before, launchPending is set. Otherwise each purchase is
         * acknowledged if needed and its f() value is set true as a flag. Verification then runs
         * at once for a purchase made in this session, or only after the stored expiry has passed.
         */
        @Override
        public void onPurchasesUpdated(List<com.android.billingclient.api.j> purchases) {
            if (purchases.size() == 0) {
                boolean currentStatus = app.isPurchased();

                // 未購入の時
                for (String key : AD_FREE_SKUS) {
                    prefs.putBoolean(key, false);
                }

                if (currentStatus == true) {
                    app.launchPending = true;
                }
            } else {
                for (com.android.billingclient.api.j purchase : purchases) {
                    // 購入済み (purchase state 1) で未承認の場合
                    if (purchase.c() == 1) {
                        // Only items with c() equal to 1 and g() false are acknowledged. The
                        // builder takes d(), the same value verifyPurchase sends as
                        // purchase_token.
                        if (!purchase.g()) {
                            // Acknowledge purchase
                            com.android.billingclient.api.a_2.b_2 builder = com.android.billingclient.api.a_2.c();
                            builder.a(purchase.d());

                            com.android.billingclient.api.a_2 acknowledgePurchaseParams = builder.a();

                            billing.acknowledgePurchase(acknowledgePurchaseParams);
                        }
                    }

                    String flag = purchase.f();
                    prefs.putBoolean(flag, true);

                    // The stored expiry defaults to 0, so a purchase never verified before always
                    // passes the now > tmp test below and goes to the server.
                    long tmp = prefs.getLong(flag + "-ExpiryTimeMillis", 0);
                    Date expiryTimeMillis = new Date(tmp);

                    if (purchaseRequested == true) {
                        // 有効期間を自動更新
                        long now = System.currentTimeMillis();
                        // Writes a provisional expiry 27 days ahead before the server answers, so
                        // later updates skip re-verification until then. verifyPurchase overwrites
                        // it with the server's value.
                        long delta = TimeUnit.DAYS.toMillis(27);
                        tmp = now + delta;
                        prefs.putLong(flag + "-ExpiryTimeMillis", tmp);

                        showLoadingDialog();
                        verifyPurchase(purchase);
                    } else {
                        // 有効期限を過ぎていた場合にサーバとの認証を行う
                        long now = System.currentTimeMillis();
                        if (now > tmp) {
                            verifyPurchase(purchase);
                        }
                    }
                } // for
            }
        }
    }

    AlertDialog loadingDialog;
    BillingManager billing;
    /**
     * Set true in startPurchase and never reset here, so every later update in this activity is
     * handled as a user purchase.
     */
    boolean purchaseRequested = false;

    m monthlyDetails;
    RadioGroup groupRadio;
    m annualyDetails;

    /**
     * Returns the first SKU, in list order, whose preference flag is true, or null when none is;
     * startPurchase uses it to name the monthly plan being replaced.
     */
    String findOwnedSku(String[] targetList) {
        for (String sku : targetList) {
            if (prefs.getBoolean(sku, false) == true) {
                return sku;
            }
        }

        return null;
    }

    void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Does nothing when subscriptions are unsupported. The monthly option buys only when no annual
     * flag is set. The annual option passes any owned monthly SKU as the plan to replace, or an
     * empty list when none is owned, and also buys only when no annual flag is set.
     */
    public void startPurchase() {
        // 有料継続課金の場合のみ

        if (billing.areSubscriptionsSupported2() == false) {
            return;
        }

        // Set before launching so that the resulting onPurchasesUpdated shows the loading dialog
        // and records the verified order.
        purchaseRequested = true;

        if (groupRadio.getCheckedRadioButtonId() == R.id.radioButtonAdBlockMonthly) {
            if (app.isAnyFlagSet(skuAnnually) == false) {
                // 年間継続タイプを未購入の時だけ購入処理を行う

                billing.launchPurchase(monthlyDetails, "subs");
            }
        } else if (groupRadio.getCheckedRadioButtonId() == R.id.radioButtonAdBlockAnnually) {
            ArrayList<String> oldSkus = new ArrayList<>();
            String targetSku = findOwnedSku(skuMonthly);
            if (targetSku != null) {
                oldSkus.add(targetSku);
            }

            if (app.isAnyFlagSet(skuAnnually) == false) {
                // 年間継続タイプを未購入の時だけ購入処理を行う
                billing.launchPurchaseFlow(annualyDetails, oldSkus, "subs");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        prefs = app.prefs;

        app.logEventWithParam("purchase_activity_open", null, null);

        // app and prefs are assigned first because the billing listener reads them.
        billing = new BillingManager(this, new PurchaseBillingListener());

        setupViews();
    }

    @Override
    protected void onDestroy() {
        if (billing != null) {
            billing.destroy();
        }

        super.onDestroy();
    }

    void setupViews() {
        if (PurchaseActivity.variant.equals("default") == true) {
            setContentView(R.layout.activity_purchase);
        } else {
            setContentView(R.layout.activity_purchase_variant);
        }

        {
            ImageButton ib = (ImageButton) findViewById(R.id.imageButtonReturn);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        {
            groupRadio = (RadioGroup) findViewById(R.id.radioGroup);
            // Annual is preselected, so pressing buy without touching the group starts the annual
            // flow.
            groupRadio.check(R.id.radioButtonAdBlockAnnually);
        }

        {
            Button btn = (Button) findViewById(R.id.buttonPurchase);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startPurchase();
                }
            });
        }
    }

    /**
     * Shows a non-cancelable dialog with a transparent background; it is closed by
     * dismissLoadingDialog after a requested purchase is verified.
     */
    void showLoadingDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View loadingLayout = inflater.inflate(R.layout.dialog_loading,
                (ViewGroup) findViewById(R.id.linearLayoutMain));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(loadingLayout);
        builder.setCancelable(false);

        loadingDialog = builder.create();
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.show();
    }

    /**
     * Posts five fields taken from the purchase as a form to the verification server. OkHttp uses
     * a 15 s connect timeout and 20 s read and write timeouts. The call is queued through
     * FirebasePerfOkHttpClient, so the callback runs on an OkHttp worker thread. onFailure does
     * nothing.
     */
    void verifyPurchase(com.android.billingclient.api.j purchase) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("package_name", purchase.b());
        formBuilder.add("purchase_id", purchase.f());
        formBuilder.add("purchase_token", purchase.d());
        formBuilder.add("purchase_receipt", purchase.a());
        formBuilder.add("purchase_signature", purchase.e());

        FormBody formBody = formBuilder.build();

        Request.Builder mainBuilder = new Request.Builder();
        // 購入情報をサーバで検証する
        mainBuilder.url("https://purchase-verify.example");
        mainBuilder.post(formBody);

        Request request = mainBuilder.build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();

        clientBuilder.connectTimeout(15000, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(20000, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(20000, TimeUnit.MILLISECONDS);

        okhttp3.Call call = clientBuilder.build().newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                // The JSON must carry startTimeMillis, expiryTimeMillis and, for requested
                // purchases, orderId. A missing key throws, and the rest of the update is skipped.
                try {
                    String str = response.body().string();

                    JSONObject json = new JSONObject(str);
                    long start = json.getLong("startTimeMillis");

                    long expiry = json.getLong("expiryTimeMillis");

                    String flag = purchase.f();

                    // The server expiry replaces the provisional one and decides the flag: an
                    // expiry of 1000 with now at 2000 clears it, while a later expiry keeps it
                    // set.
                    prefs.putLong(flag + "-ExpiryTimeMillis", expiry);

                    long now = System.currentTimeMillis();

                    if (now > expiry) {
                        prefs.putBoolean(flag, false);
                    } else {
                        prefs.putBoolean(flag, true);
                    }

                    if (purchaseRequested == true) {
                        // ユーザーによる購入リクエストの場合に有効化する
                        String uuid = prefs.getString("uuid", "none");

                        if (uuid.equals("none") == true) {
                            uuid = UUID.randomUUID().toString();
                            prefs.putString("uuid", uuid);
                        }

                        DatabaseReference ref =
                                FirebaseDatabase.getInstance().getReference("userId/" + uuid + "/orderId");

                        // The whole accumulated order list, not just the new id, is written to
                        // both preferences and the database node, so the node matches the local
                        // list.
                        ArrayList<String> ids = prefs.getStringList("orderIdList", null);

                        if (ids == null) {
                            ids = new ArrayList<>();
                        }

                        String orderId = json.getString("orderId");
                        ids.add(orderId);

                        prefs.putStringList("orderIdList", ids);
                        ref.setValue(ids);

                        prefs.putString("lastOrderId", orderId);

                        dismissLoadingDialog();

                        app.openCameraActivity();
                    }
                } catch (Throwable e) {
                }
            }
        });
    }
}
