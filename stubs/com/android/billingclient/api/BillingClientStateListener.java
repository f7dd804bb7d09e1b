// Stand-in for the billing library (com.android.billingclient:billing), which no registry here
// serves.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
}
