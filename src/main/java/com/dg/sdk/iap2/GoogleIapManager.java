package com.dg.sdk.iap2;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dg.sdk.DGSDKListener;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.receipt.ReceiptVerifier;
import com.dg.sdk.util.log.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class GoogleIapManager
{
    private static GoogleIapManager instance;
    private Activity activity;
    private WebView webView;
    /**
     * JavaScript that invokeCallback loads into webView with a "javascript:" prefix; it is
     * replaced on every purchase call, and when null or empty no callback runs.
     */
    private String callbackScript;
    private static String TAG = "SeaGoogleIAPManager";
    // 内购实例
    private BillingClient billingClient;
    // 连接
    private boolean connected;
    /**
     * Filled by the querySkuDetails response and null until that arrives, so findSkuDetails finds
     * nothing before the first response.
     */
    private List<SkuDetails> skuDetailsList;

    // 内购监听器
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
    {
        // The billing library calls this after a billing flow. OK with a list reports each
        // purchase; ITEM_ALREADY_OWNED resubmits owned items; any other code, or OK with a null
        // list, just runs the page callback.
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
        {
            int responseCode = billingResult.getResponseCode();
            // 成功
            if ((responseCode == BillingClient.BillingResponseCode.OK) && (purchases != null))
            {
                for (Purchase purchase : purchases)
                {
                    onPurchaseSuccess(purchase);
                }
            }
            else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                Logger.info("game","已经有用了这个商品，发送到服务端去吧");
            	// An owned, unconsumed product cannot be bought again, so its PURCHASED records
            	// are fetched and sent through verification once more.
            	queryPendingPurchases();
            }
            else
            {
                invokeCallback();
            }
        }
    };
    private ArrayList<Purchase> pendingPurchases = new ArrayList<Purchase>();

    /**
     * Linear scan by exact product id; returns null when the list is null, empty or has no match,
     * which purchase treats as an unknown product.
     */
    private SkuDetails findSkuDetails(String value)
    {
        if (skuDetailsList != null && skuDetailsList.size() > 0)
        {
            for (SkuDetails skuDetails : skuDetailsList)
            {
                // 从详情中匹配id
                if (value.equals(skuDetails.getSku()))
                {
                    return skuDetails;
                }
            }
        }
        return null;
    }

    // 补单
    private void consumePurchase(final Purchase purchase)
    {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        
        if (purchase == null){
            //补单失败
            notifyUi("-1",purchase,"purchase:purchase is null.");
            return;
        }
        // On OK the purchase is reported with status "1" and one stored entry with the same
        // account id is dropped; on any other code the purchase stays in pendingPurchases and only
        // an error is logged.
        ConsumeResponseListener listener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken)
            {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    Logger.error("game ","消耗成功了");
                    notifyUi("1", purchase, "BillingResponseCode:" + responseCode);
                    // 恢复状态
                    for (Purchase item : pendingPurchases)
                    {
                        if (item.getAccountIdentifiers().getObfuscatedAccountId().equalsIgnoreCase(purchase.getAccountIdentifiers().getObfuscatedAccountId()))
                        {
                            pendingPurchases.remove(item);
                            // Only the first matching entry is removed, and leaving the loop right
                            // after remove keeps the for-each from continuing over a changed list.
                            break;
                        }
                	}
                }
                else
                {
                    // 2.补单失败
                    Logger.error(TAG, "Error while consuming: " + "Consume error");
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Posts sendPurchaseResult to the UI thread, where the verifier's answer is also handled, so
     * pendingPurchases is read and written from that thread.
     */
    private void notifyUi(final String status, final Purchase purchase, final String message)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sendPurchaseResult(status, purchase, message);
            }
        });
    }

    // 成功了
    private void onPurchaseSuccess(final Purchase purchase)
    {
        // Every new or re-queried purchase is sent with status "-2"; the receipt check decides
        // whether it is then consumed.
        notifyUi("-2", purchase, "iap success");
    }

    private void sendPurchaseResult(final String status, final Purchase purchase, final String message)
    {
        // The comparator gives plain string order, so the verifier receives the keys as message,
        // purchaseData, purchaseSign, purchaseToken, status.
        TreeMap<String, String> tm = new TreeMap<String, String>(new Comparator<String>()
        {
            public int compare(String obj1, String obj2)
            {
                return obj1.compareTo(obj2);
            }
        });

        // Empty strings stand in when purchase is null, so every map value is non-null.
        String purchaseData = "";
        String purchaseSign = "";
        String purchaseToken = "";

        if (purchase != null)
        {
            purchaseData = purchase.getOriginalJson();
            purchaseSign = purchase.getSignature();
            purchaseToken = purchase.getPurchaseToken();
            pendingPurchases.add(purchase);
        }

            tm.put("status", status);
            tm.put("purchaseData", purchaseData);
            tm.put("purchaseSign", purchaseSign);
            tm.put("purchaseToken", purchaseToken);
            tm.put("message", message);
            
            Log.i("status = ", status);
            Log.i("purchaseData = ", purchaseData);
            Log.i("purchaseSign = ", purchaseSign);
            Log.i("purchaseToken = ", purchaseToken);
            Log.i("message = ", message);

        ReceiptVerifier receiptVerifier = new ReceiptVerifier();
        // receiptStatus picks the next step. "-2" consumes every stored purchase whose account id
        // equals topupId, which can be several when one purchase was stored more than once. "1"
        // runs the page callback, and null or any other value does nothing.
        receiptVerifier.verify(tm, new DGSDKListener(){
            @Override
            public void purchase(final boolean isSuccess, String message, String topupId, final String receiptStatus)
            {
                super.purchase(isSuccess, message, topupId, receiptStatus);
                Log.i("receiptStatus = ", receiptStatus);
                Log.i("isSuccess = ", ""+isSuccess);
                Log.i("message = ", message);
                Log.i("topupId = ", topupId);
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (receiptStatus != null && receiptStatus.equalsIgnoreCase("-2"))
                        {
                            for (Purchase purchase : pendingPurchases)
                            {
                                Logger.error(TAG,"getDeveloperPayload ="+purchase.getAccountIdentifiers().getObfuscatedAccountId());
                                // 匹配topupid和订单一样
                                if (purchase.getAccountIdentifiers().getObfuscatedAccountId().equalsIgnoreCase(topupId))
                                {
                                    // 补单
                                    Logger.error(TAG,"topupId = "+topupId);
                                    // Consuming is asynchronous; its result arrives in
                                    // consumePurchase's listener, which sends the purchase again
                                    // with status "1".
                                    consumePurchase(purchase);
                                }
                            }
                        }
                        else if (receiptStatus != null && receiptStatus.equalsIgnoreCase("1"))
                        {
                            invokeCallback();
                        }

                    }
                });
            }
        });
    }

    GoogleIapManager()
    {
    }

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized GoogleIapManager getInstance()
    {
        if (instance == null)
        {
            instance = new GoogleIapManager();
        }
        return instance;
    }

    /**
     * Uses the webView and callbackScript from the latest purchase call; the page is told that
     * the flow finished but not how.
     */
    private void invokeCallback()
    {
        Logger.error(TAG,"onBuyFinish =" + callbackScript);
        if (callbackScript != null && !callbackScript.equals(""))
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:" + GoogleIapManager.this.callbackScript);
                }
            });
        }
    }

    /**
     * Asks for in-app details of the configured product ids. With no ids it returns early and
     * leaves skuDetailsList as it was. The response replaces the list whatever its result code.
     */
    private void querySkuDetails()
    {
        List<String> skuList = new ArrayList<String>();
        Logger.error("game",SdkState.getInstance().config.productIds.toString());
        if(SdkState.getInstance().config.productIds.size() < 1)
        {
            Logger.info("game","商品信息为空，查看配置文件");
            return;
        }
        skuList.addAll(SdkState.getInstance().config.productIds);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> outSkuDetailsList)
                    {
                        skuDetailsList = outSkuDetailsList;
                    }
                });
    }

    /**
     * Fetches owned in-app purchases and resends only those in the PURCHASED state; pending ones
     * are skipped until they complete.
     */
    public void queryPendingPurchases()
    {
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener()
		{
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                {
                    for (Purchase purchase : purchases)
                    {
                        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                        	onPurchaseSuccess(purchase);
                        }
                    }
                }
            }
        };
        
        // 查询购买
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    // 初始化gp内购
    public void init(Activity act)
    {
        // The activity set here is used for UI-thread posts until purchase replaces it with the
        // WebView's context.
        activity = act;
        //创建了billingClient实例
        billingClient = BillingClient.newBuilder(act).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // 连接内购
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingServiceDisconnected()
            {
            }

            // 连接
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // 连接
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    // 连接成功
                    connected = true;
                    // Product details are requested only after a successful setup; the disconnect
                    // handler is empty, so the client does not reconnect on its own.
                    querySkuDetails();
                }
            }
        });
    }

    // 充值
    public void purchase(WebView view, String productId, String orderId, String script)
    {
        webView = view;
        callbackScript = script;
        // The WebView's context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) view.getContext();
        SkuDetails skuDetails = findSkuDetails(productId);
        if (skuDetails == null)
        {
            // An unknown id starts a fresh detail query and ends this attempt at once through the
            // callback; a later purchase call can succeed once the list has loaded.
            querySkuDetails();
            invokeCallback();
        }
        else
        {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    // orderId 订单号
                    .setObfuscatedAccountId(orderId)
                    .build();
            // A non-OK launch ends the attempt here; after an OK launch the outcome arrives in
            // onPurchasesUpdated.
            int responseCode = billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK)
            {
                invokeCallback();
            }
        }
    }
}
