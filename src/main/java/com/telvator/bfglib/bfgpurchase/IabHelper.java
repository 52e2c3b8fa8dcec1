/*
 * Drives in-app billing in a fixed order: startSetup binds to the store's service and, once the
 * service reports in-app support, marks the helper set up; only then do queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync get past checkSetupDone. Each of those claims the single
 * async slot in startAsync, which runs its task on the calling thread. Queries and consumes then
 * move the service calls to a background thread and post the outcome back through mMainHandler,
 * where endAsync frees the slot. A purchase instead keeps the slot, request code and listener
 * until the activity hands the screen's result to handleActivityResult. The binder is shared
 * across threads through the volatile mService.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (billing API v3, in-app items): binds to it,
 * reads owned purchases and product details, runs the purchase screen and consumes purchases.
 * <p>
 * Every purchase the store reports is checked against the app's Base64 X.509 RSA public key
 * (SHA1withRSA over the purchase data). A purchase that fails the check is not handed on.
 * </p>
 * Asynchronous operations run one at a time; this class refuses a second one with
 * IllegalStateException while one is in progress. Queries and consumes run on a background
 * thread. Every listener is called on the main thread, after the helper has become free, so a
 * listener may start the next operation.
 */
public class IabHelper
{
    private static final String TAG = "IabHelper";

    // Store response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * startSetup also reports this code when the service cannot be bound at all.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Helper result codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's own codes are negative, so they never collide with the store's codes 0 to 8
     * that getResponseDesc lists.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_NULL_POINTER = -1011;

    /**
     * Passed as the API version on every call to the billing service, from the support check to
     * consume.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";
    /**
     * querySkuDetails sends at most this many SKUs per getSkuDetails call.
     */
    private static final int SKU_DETAILS_BATCH_SIZE = 20;

    // Keys of the store's bundles and result intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inventory is null whenever result is not a success, so a failed query never hands out a
     * partly filled inventory.
     */
    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, GoogleInventory inventory);
    }

    /**
     * purchase is non-null only together with an OK result; every failure, cancellation and failed
     * verification delivers null.
     */
    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, GooglePurchase purchase);
    }

    /**
     * The purchase passed to consumeAsync comes back unchanged, so the listener knows which item
     * the result is for.
     */
    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(GooglePurchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Every posted listener call goes to the main looper, whichever thread finished the work.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * True only after isBillingSupported answered OK for the current connection; checkSetupDone
     * refuses every operation while it is false.
     */
    private boolean mSetupDone = false;
    /**
     * Set by dispose and not cleared afterwards; while it is set, posted results reach no listener
     * and onServiceConnected returns without storing the service.
     */
    private boolean mDisposed = false;
    /**
     * Volatile because background threads read it through getService while the main thread sets
     * and clears it in the connection callbacks.
     */
    private volatile IInAppBillingService mService;
    /**
     * Non-null from a bind attempt until dispose, a failed bind or the next startSetup unbinds it.
     */
    private ServiceConnection mServiceConn;

    /**
     * Read and written only inside the synchronized startAsync, endAsync and isAsyncInProgress, so
     * the check and the claim happen as one step.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    // The purchase flow waiting for its result in handleActivityResult
    private int mRequestCode;
    /**
     * Set just before the purchase screen starts, and cleared when starting it fails, when
     * handleActivityResult takes the result, or on dispose; while it is null, handleActivityResult
     * ignores every result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param context         binds to the store service through its application context
     * @param base64PublicKey the app's public key from the store, Base64 X.509; purchases are
     *                        verified with it
     */
    public IabHelper(Context context, String base64PublicKey)
    {
        // The application context means the service binding does not hold on to the activity that
        // created the helper.
        mContext = context.getApplicationContext();
        // Not checked here; verifyPurchase rejects every purchase when the key is empty or cannot
        // be decoded.
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds to the store's billing service and checks that it supports in-app items. The
     * listener gets the result on the main thread.
     *
     * @param restart true to bind again when the helper was set up before (for example after the
     *                service was lost); false refuses a helper that is already set up.
     */
    public void startSetup(final OnIabSetupFinishedListener listener, boolean restart)
    {
        // With restart true, a helper that was set up may bind again, for example after
        // onServiceDisconnected left mService null; with false, a second setup is refused.
        if (mSetupDone && !restart)
        {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        // An earlier connection is unbound before the new one is made, so this helper holds at
        // most one binding.
        if (mServiceConn != null)
        {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
            mService = null;
        }
        // Cleared before binding, so operations stay refused until the new connection has
        // confirmed billing support.
        mSetupDone = false;

        bfgLog.d(TAG, "Starting in-app billing setup.");
        // The system calls these on the main thread, after the bind request completes or when the
        // service process goes away.
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                bfgLog.d(TAG, "Billing service disconnected.");
                // mSetupDone stays true, but getService now throws RemoteException, so every later
                // operation fails with IABHELPER_REMOTE_EXCEPTION until startSetup is called again
                // with restart true.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // A connection that completes after dispose is dropped and its listener is not
                // called.
                if (mDisposed)
                {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try
                {
                    int response = getService().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any code other than OK leaves the helper not set up, and the listener
                    // receives that code; for example 3 gives result 3 with "Error checking for
                    // billing v3 support."
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support.");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // The listener learns the outcome whether setup succeeded or failed.
                if (listener != null)
                {
                    listener.onIabSetupFinished(result);
                }
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        // The package name makes the intent explicit, so only the store app's billing service can
        // answer it.
        serviceIntent.setPackage(STORE_PACKAGE);
        // When binding is refused, the listener is called right away on the caller's thread,
        // before startSetup returns, and onServiceConnected never runs.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            mServiceConn = null;
            if (listener != null)
            {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }
        }
    }

    /**
     * @return true while the helper is bound and holds the service interface
     */
    public boolean hasService()
    {
        // Both are needed: the connection exists as soon as binding starts, but mService is set
        // only once the service has connected.
        return mServiceConn != null && mService != null;
    }

    /**
     * Unbinds from the service. Results of operations still running are dropped.
     */
    public void dispose()
    {
        bfgLog.d(TAG, "Disposing.");
        // Cleared first, so any operation started after this point is refused by checkSetupDone.
        mSetupDone = false;
        if (mServiceConn != null)
        {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        // Dropping the purchase listener makes handleActivityResult ignore a purchase screen that
        // returns after dispose.
        mPurchaseListener = null;
    }

    /**
     * Reads the owned purchases and, when asked, the details of the owned SKUs plus moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        // Checked before startAsync, so a refused call does not leave the async slot claimed.
        checkSetupDone("queryInventory");
        startAsync("refresh inventory", new Runnable()
        {
            @Override
            public void run()
            {
                // The service calls below block, so they leave the thread that called
                // queryInventoryAsync; only the hand-off runs inside startAsync's lock.
                bfgUtils.runTaskOnBackgroundThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A fresh inventory for every query, so nothing from an earlier query
                        // carries over.
                        GoogleInventory inventory = new GoogleInventory();
                        final IabResult result = queryInventory(querySkuDetails, moreSkus, inventory);
                        final GoogleInventory resultInventory = result.isSuccess() ? inventory : null;
                        mMainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // endAsync runs even after dispose, so the slot is always freed
                                // once the background work ends.
                                endAsync();
                                if (!mDisposed && listener != null)
                                {
                                    listener.onQueryInventoryFinished(result, resultInventory);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Opens the store's purchase screen for the SKU. The outcome arrives through
     * handleActivityResult, which the activity's onActivityResult must call. A failure to open the
     * screen goes to the listener on the main thread.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData)
    {
        checkSetupDone("launchPurchaseFlow");
        startAsync("launchPurchaseFlow", new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    bfgLog.d(TAG, "Constructing buy intent for " + sku);
                    // Runs on the calling thread inside startAsync, so the buy intent is requested
                    // synchronously.
                    Bundle buyIntentBundle = getService().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                    int response = getResponseCodeFromBundle(buyIntentBundle);
                    // A refusal here, such as 7 for an item already owned, goes to the listener
                    // with that code and frees the slot through failPurchaseFlow.
                    if (response != BILLING_RESPONSE_RESULT_OK)
                    {
                        failPurchaseFlow(listener, new IabResult(response, "Unable to buy item"));
                        return;
                    }

                    // A bundle without BUY_INTENT gives null here, and the call on it below throws
                    // NullPointerException, which is reported as IABHELPER_NULL_POINTER.
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    mRequestCode = requestCode;
                    // Stored before the screen starts, so handleActivityResult can match the
                    // result to this flow.
                    mPurchaseListener = listener;
                    // The async slot stays claimed until handleActivityResult receives a result
                    // with this request code; until then every other operation is refused.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                }
                catch (IntentSender.SendIntentException e)
                {
                    // Cleared so that a later result carrying the same request code is not taken
                    // as the outcome of this failed flow.
                    mPurchaseListener = null;
                    failPurchaseFlow(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."));
                }
                catch (RemoteException e)
                {
                    mPurchaseListener = null;
                    failPurchaseFlow(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"));
                }
                catch (NullPointerException e)
                {
                    mPurchaseListener = null;
                    failPurchaseFlow(listener, new IabResult(IABHELPER_NULL_POINTER, "Null pointer while starting purchase flow"));
                }
            }
        });
    }

    /**
     * Posts rather than calling directly, so endAsync and the listener run on the main thread
     * after launchPurchaseFlow has returned, even when it failed inside that call.
     */
    private void failPurchaseFlow(final OnIabPurchaseFinishedListener listener, final IabResult result)
    {
        bfgLog.e(TAG, "Purchase flow failed: " + result);
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                endAsync();
                if (!mDisposed && listener != null)
                {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        });
    }

    /**
     * Takes the result of the store's purchase screen. A bought item is passed on only when its
     * signature verifies against the app's key.
     *
     * @return true if the result belonged to the purchase flow in progress
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result for another request code returns false so the activity can handle it itself;
        // after dispose or a finished flow, mPurchaseListener is null and every result is ignored.
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The listener is taken and cleared and the slot freed before anything is reported, so a
        // repeated result is ignored and the listener may start a new operation.
        endAsync();

        IabResult result;
        GooglePurchase purchase = null;
        if (data == null)
        {
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Null data in IAB activity result.");
        }
        else
        {
            // A missing RESPONSE_CODE, or missing extras, reads as OK here.
            int response = getResponseCodeFromBundle(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

            // Cases, traced: RESULT_OK with code 0 goes on to verification; RESULT_OK with code 7
            // reports 7 "Problem purchasing item."; RESULT_CANCELED reports -1005 whatever the
            // code; any other result code reports -1008.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
            {
                if (purchaseData == null || dataSignature == null)
                {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchase data or signature.");
                }
                else
                {
                    try
                    {
                        // Parsed before verification so the failure message can name the SKU; the
                        // purchase is then dropped if the signature does not check out.
                        purchase = new GooglePurchase(purchaseData, dataSignature);
                        if (verifyPurchase(purchaseData, dataSignature))
                        {
                            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                        }
                        else
                        {
                            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                            purchase = null;
                        }
                    }
                    catch (JSONException e)
                    {
                        // purchase stays null here, because the constructor threw before the
                        // assignment.
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            }
            else if (resultCode == Activity.RESULT_OK)
            {
                result = new IabResult(response, "Problem purchasing item.");
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            }
            else
            {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown purchase response.");
            }
        }

        // Called directly on the thread that delivered the activity result, not posted through
        // mMainHandler.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes an owned purchase so the item can be bought again.
     */
    public void consumeAsync(final GooglePurchase purchase, final OnConsumeFinishedListener listener)
    {
        checkSetupDone("consume");
        startAsync("consume", new Runnable()
        {
            @Override
            public void run()
            {
                bfgUtils.runTaskOnBackgroundThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The blocking consumePurchase call runs here on the background thread.
                        final IabResult result = consume(purchase);
                        mMainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                endAsync();
                                if (!mDisposed && listener != null)
                                {
                                    listener.onConsumeFinished(purchase, result);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private IabResult consume(GooglePurchase purchase)
    {
        String token = purchase.getToken();
        String sku = purchase.getSku();
        // optString leaves the token empty when the purchase data had no purchaseToken; such a
        // purchase fails with -1007 without any call to the service.
        if (TextUtils.isEmpty(token))
        {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing its token for sku " + sku);
        }
        try
        {
            int response = getService().consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                return new IabResult(response, "Successful consume of sku " + sku);
            }
            // A store refusal keeps its code, for example 8 when the item is not owned.
            return new IabResult(response, "Error consuming sku " + sku);
        }
        catch (RemoteException e)
        {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + sku);
        }
    }

    /**
     * Runs an asynchronous operation. This helper takes one at a time and refuses another with
     * IllegalStateException until endAsync.
     */
    protected synchronized void startAsync(String operation, Runnable task)
    {
        // Check and claim happen under the same lock, so two threads cannot both start an
        // operation.
        if (mAsyncInProgress)
        {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        bfgLog.d(TAG, "Starting async operation: " + operation);
        // The task runs on the calling thread while this lock is held; queries and consumes only
        // hand work to a background thread here, but a purchase requests its buy intent and starts
        // the screen inside it.
        task.run();
    }

    /**
     * Marks the current asynchronous operation as finished.
     */
    protected synchronized void endAsync()
    {
        bfgLog.d(TAG, "Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    protected synchronized boolean isAsyncInProgress()
    {
        return mAsyncInProgress;
    }

    private void checkSetupDone(String operation)
    {
        if (!mSetupDone)
        {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private IInAppBillingService getService() throws RemoteException
    {
        // A local copy of the volatile field, so a disconnect between the check and the return
        // cannot hand back null.
        IInAppBillingService service = mService;
        if (service == null)
        {
            // Turning a missing service into RemoteException lets every caller's RemoteException
            // handling report IABHELPER_REMOTE_EXCEPTION.
            throw new RemoteException("Billing service not connected");
        }
        return service;
    }

    private IabResult queryInventory(boolean querySkuDetails, List<String> moreSkus, GoogleInventory inventory)
    {
        try
        {
            // Purchases come first because querySkuDetails asks for the details of the owned SKUs.
            int response = queryPurchases(inventory);
            // A failed signature check returns -1003 here and skips the details;
            // queryInventoryAsync then sees a failed result and hands out no inventory.
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails)
            {
                response = querySkuDetails(inventory, moreSkus);
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        }
        catch (RemoteException e)
        {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        }
        catch (JSONException e)
        {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Adds the owned purchases whose signature verifies. Any that fail the check are left out and
     * make the query report IABHELPER_VERIFICATION_FAILED.
     */
    private int queryPurchases(GoogleInventory inventory) throws RemoteException, JSONException
    {
        boolean verificationFailed = false;
        // Null asks the store for the first page; each later page uses the token the previous page
        // returned.
        String continueToken = null;
        do
        {
            Bundle ownedItems = getService().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // A bundle that reports OK but lacks either list counts as a bad response.
            if (purchaseDataList == null || signatureList == null)
            {
                return IABHELPER_BAD_RESPONSE;
            }

            for (int i = 0; i < purchaseDataList.size(); ++i)
            {
                String purchaseData = purchaseDataList.get(i);
                // A data entry with no matching signature gets null, and verifyPurchase then
                // rejects it.
                String signature = i < signatureList.size() ? signatureList.get(i) : null;
                if (verifyPurchase(purchaseData, signature))
                {
                    // Bad JSON in verified data throws JSONException, which queryInventory reports
                    // as IABHELPER_BAD_RESPONSE.
                    inventory.addPurchase(new GooglePurchase(purchaseData, signature));
                }
                else
                {
                    bfgLog.w(TAG, "Purchase signature verification failed, not adding item: " + purchaseData);
                    // The remaining purchases are still checked; the failure is reported only
                    // after every page has been read.
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Adds the details of the owned SKUs and of moreSkus, asked for in batches of 20.
     */
    private int querySkuDetails(GoogleInventory inventory, List<String> moreSkus) throws RemoteException, JSONException
    {
        // The owned SKUs are the inventory's keys, which GoogleInventory stores lowercased; the
        // contains check keeps a SKU already listed from being asked for twice.
        ArrayList<String> skuList = new ArrayList<String>(inventory.getAllOwnedSkus());
        if (moreSkus != null)
        {
            for (String sku : moreSkus)
            {
                if (!skuList.contains(sku))
                {
                    skuList.add(sku);
                }
            }
        }

        // Batches, traced: 45 SKUs give the ranges 0–20, 20–40 and 40–45, so three calls with 20,
        // 20 and 5 SKUs; an empty list makes no call and returns OK.
        for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH_SIZE)
        {
            // Copied into a new ArrayList because putStringArrayList takes an ArrayList, not a
            // subList view.
            ArrayList<String> batch = new ArrayList<String>(skuList.subList(start, Math.min(start + SKU_DETAILS_BATCH_SIZE, skuList.size())));
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, batch);
            Bundle skuDetails = getService().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);

            ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            // Details already added from earlier batches stay in the inventory, but the failed
            // result makes queryInventoryAsync discard it.
            if (detailsList == null)
            {
                int response = getResponseCodeFromBundle(skuDetails);
                // A bundle without a details list and without a code reads as OK, and that is then
                // reported as -1002.
                return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
            }
            for (String json : detailsList)
            {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * @return true if the signature is the app key's SHA1withRSA signature of the data
     */
    private boolean verifyPurchase(String signedData, String signature)
    {
        // Each empty input fails the check without touching the key.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64))
        {
            bfgLog.e(TAG, "Purchase verification failed: missing data, signature or key.");
            return false;
        }
        try
        {
            // Decoding with the standard alphabet: text that is not Base64 throws
            // IllegalArgumentException, which is caught below and counts as a failed check.
            byte[] keyBytes = android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // Verified against the UTF-8 bytes of the exact purchase JSON text, which is why
            // GooglePurchase keeps that text unchanged.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e)
        {
            bfgLog.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * The store leaves RESPONSE_CODE out when it is OK, and sends it as an Integer or a Long.
     */
    private static int getResponseCodeFromBundle(Bundle bundle)
    {
        // A null bundle reads as OK too, since its code is null.
        Object code = bundle != null ? bundle.get(RESPONSE_CODE) : null;
        if (code == null)
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Number)
        {
            // Number covers both Integer and Long; intValue turns either into the int code.
            return ((Number) code).intValue();
        }
        // For example, a code sent as a String reports -1002.
        bfgLog.e(TAG, "Unexpected type for response code: " + code.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * @return a short text for a store or helper result code
     */
    static String getResponseDesc(int code)
    {
        // Store codes 0 to 8 and the helper's negative codes have fixed texts; any other code,
        // such as 42, gives "42:Unknown".
        switch (code)
        {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            case IABHELPER_NULL_POINTER: return "-1011:Null pointer during purchase";
            default: return code + ":Unknown";
        }
    }
}
