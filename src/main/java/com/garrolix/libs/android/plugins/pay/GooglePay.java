/*
 * Implements the app's PayChannel over one BillingClient, which init creates and which must exist
 * before any other call. Each store operation goes through whenReady, which connects on demand and
 * sends setup failures to a per-call handler. pay fetches the product's details, opens the store's
 * purchase screen and keeps the caller's callback in pendingCallback until onPurchasesUpdated
 * answers it. handlePending and loadStoreInAppFormattedPrice each query in-app items and then
 * subscriptions, nesting the second query in the first one's callback. Result codes: 1 billing
 * unavailable, 2 no product id, 3 cancelled, 4 store error or nothing owned, 5 purchase taken or
 * already owned.
 */
package com.garrolix.libs.android.plugins.pay;

import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;

import app.util.TextUtils2;
import app.util2.Logger;

import pay.PayCallback;
import pay.PayChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play in-app payment through the Play Billing library. A product is bought in the store
 * with the account id attached (obfuscated account id); Google tells the server of the purchase,
 * and the server delivers it to that account, so a finished purchase is reported as code 5 (the
 * message says it will be added) and the account refresh shows it.
 */
public class GooglePay implements PayChannel, PurchasesUpdatedListener {
    private static final Logger logger = Logger.forClass(GooglePay.class);

    /**
     * The application context, used for message strings so no activity is held.
     */
    private Context context = null;
    /**
     * Null until init; this object is registered on it as the purchase listener.
     */
    private BillingClient billingClient = null;

    /**
     * Callback of the purchase flow now open in the store, waiting for onPurchasesUpdated.
     */
    private PayCallback pendingCallback = null;

    @Override
    public String getChannelName() {
        return "GOOGLE_PLAY";
    }

    @Override
    public void init(Context context, Map params) {
        this.context = context.getApplicationContext();
        // With pending purchases enabled, a purchase can arrive in a state other than PURCHASED;
        // onPurchasesUpdated tells the two apart.
        billingClient = BillingClient.newBuilder(this.context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Runs task once the billing service is connected, connecting first when needed; otherwise
     * runs onUnavailable with the setup result.
     */
    private void whenReady(Runnable task, UnavailableHandler onUnavailable) {
        // Runs the task at once when connected; otherwise the task runs later, from the setup
        // callback.
        if (billingClient.isReady()) {
            task.run();
            return;
        }
        // Each call made while the client is not ready starts its own connection with its own
        // listener.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    task.run();
                } else {
                    logger.e("Billing setup failed: " + billingResult.getDebugMessage());
                    onUnavailable.onUnavailable(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next call connects again.
            }
        });
    }

    /**
     * Lets each caller choose its own failure branch; the handlers shown here do not read the
     * result.
     */
    private interface UnavailableHandler {
        void onUnavailable(BillingResult billingResult);
    }

    @Override
    public void pay(BasePluginActivity activity, Map params, PayCallback callback) {
        // GOOGLE_SKU is required, GOOGLE_SKU_TYPE is optional and ACCOUNT_ID is read as a Long.
        String sku = (String) params.get("GOOGLE_SKU");
        String skuType = (String) params.get("GOOGLE_SKU_TYPE");
        Long accountId = (Long) params.get("ACCOUNT_ID");
        if (TextUtils2.isEmpty(sku)) {
            if (callback != null) {
                callback.onFailure(getChannelName(), 2, "Missing Google Play product id");
            }
            return;
        }
        // Only "subs", in any letter case, selects a subscription; a null or any other value buys
        // an in-app product.
        String type = BillingClient.SkuType.SUBS.equalsIgnoreCase(skuType) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        whenReady(() -> {
            List<String> skus = new ArrayList<>();
            skus.add(sku);
            // Details for the single product are needed because the flow is built from SkuDetails,
            // not from an id.
            SkuDetailsParams detailsParams = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
            billingClient.querySkuDetailsAsync(detailsParams, (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    if (callback != null) {
                        callback.onFailure(getChannelName(), 4, billingResult.getDebugMessage());
                    }
                    return;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .setObfuscatedAccountId(String.valueOf(accountId))
                        .build();
                // Stored before launching, because the answer comes later through
                // onPurchasesUpdated. A second pay replaces an earlier waiting callback.
                pendingCallback = callback;
                // launchBillingFlow is called on the activity's UI thread.
                activity.runOnUiThread(() -> {
                    BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
                    if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        // Cleared after a failed launch, so a later update is not sent to this
                        // callback.
                        pendingCallback = null;
                        if (callback != null) {
                            callback.onFailure(getChannelName(), 4, launchResult.getDebugMessage());
                        }
                    }
                });
            });
        }, billingResult -> {
            if (callback != null) {
                callback.onFailure(getChannelName(), 1, context.getString(R.string.lib_plugins_ggzfbky));
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Read and cleared first, so each flow is answered at most once; any later update is only
        // logged.
        PayCallback callback = pendingCallback;
        pendingCallback = null;
        int code = billingResult.getResponseCode();
        if (callback == null) {
            logger.d("Purchase update without a payment in progress: " + code);
        } else if (code == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            // The store took the payment (or is still taking it); the server learns of the
            // purchase from Google and delivers it to the account attached to it.
            if (purchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                callback.onFailure(getChannelName(), 5, context.getString(R.string.lib_plugins_zfcgsddz));
            } else {
                callback.onFailure(getChannelName(), 5, context.getString(R.string.lib_plugins_zfclz));
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel gets its own code, 3, apart from store errors.
            callback.onFailure(getChannelName(), 3, billingResult.getDebugMessage());
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An item that is already owned is reported with code 5, the same as a purchase.
            callback.onFailure(getChannelName(), 5, context.getString(R.string.lib_plugins_nyyyghfgm));
        } else {
            // Any other response code, or OK with no purchases, is reported as a store error.
            callback.onFailure(getChannelName(), 4, billingResult.getDebugMessage());
        }
    }

    /**
     * Restores purchases: succeeds when the store still holds a purchase for this Google account
     * (in-app products or subscriptions); the server delivers it and a later account refresh
     * shows it.
     */
    @Override
    public void handlePending(PayCallback callback) {
        whenReady(() -> {
            // Subscriptions are queried inside the in-app callback, so both lists are in hand when
            // the result is decided.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inappResult, inappPurchases) -> {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subsPurchases) -> {
                    boolean owned = false;
                    // A null list is skipped, so a failed query counts as having no purchases.
                    for (List<Purchase> list : new List[]{inappPurchases, subsPurchases}) {
                        if (list != null) {
                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // One PURCHASED item in either list is enough; pending ones do
                                    // not count.
                                    owned = true;
                                }
                            }
                        }
                    }
                    // The queries still run when callback is null; only the report is skipped.
                    if (callback == null) {
                        return;
                    }
                    if (owned) {
                        // Success carries an empty map.
                        callback.onSuccess(getChannelName(), new HashMap());
                    } else {
                        callback.onFailure(getChannelName(), 4, context.getString(R.string.lib_plugins_mykhfdgm));
                    }
                });
            });
        }, billingResult -> {
            if (callback != null) {
                callback.onFailure(getChannelName(), 1, context.getString(R.string.lib_plugins_ggzfbky));
            }
        });
    }

    /**
     * Loads the store's formatted prices (in the user's currency) for the given product ids.
     * The map passed on holds product id to price for the ids the store knows.
     */
    public void loadStoreInAppFormattedPrice(List skuDetailsList, OnLoadDataCallback callback) {
        // Elements are converted with String.valueOf, so any element type is accepted.
        List<String> skus = new ArrayList<>();
        for (Object sku : skuDetailsList) {
            skus.add(String.valueOf(sku));
        }
        whenReady(() -> {
            // Both queries fill the same map; put replaces an earlier entry with the same id.
            Map<String, String> prices = new HashMap<>();
            SkuDetailsParams inappParams = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build();
            billingClient.querySkuDetailsAsync(inappParams, (inappResult, inappDetails) -> {
                addPrices(prices, inappDetails);
                SkuDetailsParams subsParams = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.SUBS).build();
                billingClient.querySkuDetailsAsync(subsParams, (subsResult, subsDetails) -> {
                    addPrices(prices, subsDetails);
                    // True when either query answered OK, even if no prices were found. For
                    // example, an OK in-app query and a failed subscription query still give true.
                    boolean success = inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            || subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    callback.onLoadData(success, prices);
                });
            });
        }, billingResult -> {
            // A setup failure passes false with an empty map.
            callback.onLoadData(false, new HashMap());
        });
    }

    private static void addPrices(Map<String, String> prices, List<SkuDetails> details) {
        if (details != null) {
            for (SkuDetails skuDetails : details) {
                // Keyed by product id, so ids the store does not know are simply absent.
                prices.put(skuDetails.getSku(), skuDetails.getPrice());
            }
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Play Billing answers through PurchasesUpdatedListener, not through onActivityResult.
    }
}
