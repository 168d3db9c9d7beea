// Stand-in for the store's in-app billing service (Google Play In-app Billing), which no registry
// here serves: it reaches no store and refuses every purchase, so it always answers unpaid. Only
// test code may set s_paid to make it answer paid.
package com.android.vending.billing;

public class BillingService {
    /** Set only by tests. */
    public static boolean s_paid = false;

    /**
     * Buys the product sku; true when it has been paid.
     */
    public static boolean purchase(String sku) {
        return s_paid;
    }
}
