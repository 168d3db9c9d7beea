// Stand-in for the store's in-app billing service (Google Play In-app Billing), which no registry
// here serves: it reaches no store and refuses every purchase, so it always answers unpaid.
package com.android.vending.billing;

public class BillingService {
    /**
     * Buys the product sku; true when it has been paid.
     */
    public static boolean purchase(String sku) {
        return false;
    }
}
