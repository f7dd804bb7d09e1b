/*
 * Wraps a Play Billing client that connects once, at construction, and forwards purchase lists to
 * one listener. After a successful setup the listener gets onReady and then the owned in-app
 * purchases. Each later successful update from a purchase flow started by startPurchase arrives
 * through the same onPurchasesUpdated callback.
 */
package com.dormero.facecensor.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Connects the billing client at once. When connected it calls onReady and reports the purchases
 * already owned; later, every purchase the client reports as bought reaches the listener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;

    public interface BillingListener {
        void onReady();

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The manager itself is the client's purchase listener, so results of startPurchase come
        // back to onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // On any other response nothing is called, so the listener never sees onReady.
                if (result.getResponseCode() == BillingClient.OK) {
                    BillingManager.this.listener.onReady();
                    BillingManager.this.listener.onPurchasesUpdated(billingClient.queryPurchases("inapp"));
                }
            }
        });
    }

    /**
     * The outcome is not returned here; it arrives later in onPurchasesUpdated.
     */
    public void startPurchase(String sku, String type) {
        billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSku(sku).setType(type).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Results with a non-OK code and null lists are dropped without telling the listener.
        if (result.getResponseCode() == BillingClient.OK && purchases != null)
            listener.onPurchasesUpdated(purchases);
    }
}
