/*
 * STAND-IN for the app store's billing service, which cannot be had here. It answers every
 * purchase question "not paid", so the ad-free purchase is never granted.
 */
package stub.billing;

import android.content.Context;

public final class BillingClient {
    private BillingClient() {
    }

    public static boolean isPurchased(Context context, String sku) {
        return false;
    }
}
