// Stand-in for the billing library (com.android.billingclient:billing), which no registry here
// serves: one bought product; a() is its product id.
package com.android.billingclient.api;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String a() {
        return sku;
    }
}
