// Stand-in for the store's billing service (a billing service, not rebuilt). It answers unpaid:
// nothing is owned and no buy intent is given. Only a test's own call to setOwned changes that.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingService extends IInAppBillingService.Stub {

    private final ArrayList<String> owned = new ArrayList<>();

    /** For tests only: reports the item as owned from now on. */
    public void setOwned(String sku) {
        owned.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        return bundle;
    }
}
