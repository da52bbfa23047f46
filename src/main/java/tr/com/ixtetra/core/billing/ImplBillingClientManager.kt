package tr.com.ixtetra.core.billing

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.coroutine.DispatcherProvider
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.utils.toRevXProduct
import tr.com.ixtetra.core.utils.toRevXPurchase
import tr.com.ixtetra.core.utils.toRevXPurchaseHistory
import kotlin.math.min

/**
 * Implementation of [BillingClientManager].
 *
 * It is just a wrapper of the native [BillingClient].
 *
 * @param setupCompletionListener Lifecycle hook of [BillingClientManager] that will be triggered when setup completed.
 * @param newPurchaseListener Custom implementation of Google [BillingClient.PurchasesUpdatedListener]
 */
@Suppress("unused") // Public APIs
class ImplBillingClientManager private constructor(
    application: Application,
    override var setupCompletionListener: SetupCompletionListener?,
    override var newPurchaseListener: NewPurchaseListener?
) : BillingClientManager, BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Holder for the [BillingClient] instance building and it will automatically start connection.
     */
    private val billingClient: BillingClient

    /**
     * Delay before the next [BillingClient.startConnection] retry.
     *
     * It starts at 1 second and doubles after every retry, up to a maximum of 15 minutes.
     */
    private var reconnectMilliseconds = Constants.RECONNECT_TIMER_START_MILLISECONDS

    /**
     * Each LiveData holds a mutable map that the response handlers change in place before posting
     * it again.
     */
    private val skusWithSkuDetails = MutableLiveData(mutableMapOf<String, RevXProduct>())
    private val previousPurchases = MutableLiveData(mutableMapOf<String, RevXPurchaseHistory>())
    private val currentPurchases = MutableLiveData(mutableMapOf<String, RevXPurchase>())

    init {
        billingClient = BillingClient
            .newBuilder(application)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // A freshly built client is not ready, so the connection starts at construction;
        // setupCompletionListener fires once setup returns OK.
        if (!billingClient.isReady) {
            Logger.info("BillingClient: Start connection...")
            billingClient.startConnection(this)
        }
    }

    /**
     * Implementation of [BillingClientStateListener.onBillingSetupFinished]
     *
     * If setup is successful then setup completion listener will be called to notify developers.
     * Otherwise, it will try to connect billing client again.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val rc = billingResult.responseCode
        val db = billingResult.debugMessage
        Logger.debug("onBillingSetupFinished: responseCode: $rc message: $db")

        // Successfully connected
        if (rc == BillingClient.BillingResponseCode.OK) {
            Logger.info("BillingClient: Connection established")

            // Reset the connection timeout to 1 second for future disconnections
            reconnectMilliseconds = Constants.RECONNECT_TIMER_START_MILLISECONDS

            // Notify developers
            setupCompletionListener?.onSetupComplete()
        }

        // Connection is failed, retry
        else {
            retryBillingServiceConnectionWithExponentialBackoff()
        }
    }

    /**
     * Implementation of [BillingClientStateListener.onBillingServiceDisconnected]
     *
     * Try to restart the connection with the back-off policy.
     */
    override fun onBillingServiceDisconnected() {
        // Disconnects and failed setups share one delay counter, so alternating failures keep
        // doubling it until a setup returns OK.
        retryBillingServiceConnectionWithExponentialBackoff()
    }

    /**
     * Implementation of [BillingClient.querySkuDetailsAsync]
     *
     * It will query available item names (product ids) and their details from the Google Play.
     * Retrieved item details will save to [skusWithSkuDetails] map.
     *
     * @param productIds Array of product id strings for query for.
     * @param type [ProductType] to define the product is a [ProductType.Inapp] item or [ProductType.Subs] subscription.
     * @param callback When this method called [billingClient] initiates an async operation to fetch item details.
     * In order to access details, you should either use the built-in [skusWithSkuDetails] [LiveData] or a trailing lambda.
     */
    override fun queryProductDetails(
        productIds: List<String>,
        type: ProductType,
        callback: ((List<RevXProduct>) -> Unit)?
    ) {
        // Each query starts its own coroutine on the IO dispatcher, so results arrive from the
        // billing callback and are posted to the LiveData, not set on it.
        CoroutineScope(DispatcherProvider.IO).launch {
            val skuDetailsParams = SkuDetailsParams
                .newBuilder()
                .setType(type.text)
                .setSkusList(productIds)
                .build()

            billingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->
                onSkuDetailsResponse(billingResult, skuDetailsList, type, callback)
            }
        }
    }

    /**
     * Implementation of [BillingClient.queryPurchaseHistoryAsync]
     *
     * If function executed successfully, history records will save to the [previousPurchases] map.
     *
     * @param type [ProductType] to define the product is a [ProductType.Inapp] item or [ProductType.Subs] subscription.
     * @param callback When this method called [billingClient] initiates an async operation to fetch item details.
     * In order to access details, you should either use the built-in [previousPurchases] [LiveData] or a trailing lambda.
     */
    override fun queryPurchaseHistory(
        type: ProductType,
        callback: ((List<RevXPurchaseHistory>) -> Unit)?
    ) {
        CoroutineScope(DispatcherProvider.IO).launch {
            billingClient.queryPurchaseHistoryAsync(type.text) { billingResult, purchaseHistoryList ->
                onPurchaseHistoryResponse(
                    billingResult,
                    purchaseHistoryList,
                    type,
                    callback
                )
            }
        }
    }

    /**
     * Implementation of [BillingClient.queryPurchasesAsync]
     *
     * If function executed successfully, records will be saved in the [currentPurchases] map.
     *
     * @param type [ProductType] to define the product is a [ProductType.Inapp] item or [ProductType.Subs] subscription.
     * @param callback When this method called [billingClient] initiates an async operation to fetch item details.
     * In order to access details, you should either use the built-in [currentPurchases] [LiveData] or a trailing lambda.
     */
    override fun queryPurchases(
        type: ProductType,
        callback: ((List<RevXPurchase>) -> Unit)?
    ) {
        CoroutineScope(DispatcherProvider.IO).launch {
            billingClient.queryPurchasesAsync(type.text) { billingResult, purchaseList ->
                onQueryPurchasesResponse(billingResult, purchaseList, type, callback)
            }
        }
    }

    /**
     * Implementation of [BillingClient.launchBillingFlow]
     *
     * Initiate the billing flow for an in-app product or subscription and displays the Google Play system dialog.
     *
     * @param activity Usually your current activity from onCreate, onResume or other lifecycle hooks.
     * @param product [RevXProduct] that you want to launch a flow.
     * @param upgradedProduct Optional product whose current purchase will be replaced to upgrade or downgrade a subscription.
     */
    override fun purchaseProduct(
        activity: Activity,
        product: RevXProduct,
        upgradedProduct: RevXProduct?
    ) {

        // Billing parameters are rebuilt from the product's stored JSON, so originalJson has to be
        // the JSON the SKU details came from.
        val billingFlowParamsBuilder = BillingFlowParams
            .newBuilder()
            .setSkuDetails(SkuDetails(product.originalJson))

        CoroutineScope(DispatcherProvider.IO).launch {

            // A replacement is found only in purchases cached by an earlier queryPurchases. If
            // upgradedProduct is null or has no cached purchase, the flow is launched as a plain
            // purchase.
            val currentSubscription = findPurchaseForProduct(upgradedProduct)

            if (currentSubscription != null) {
                // The old purchase is identified to Play by its purchase token.
                val subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(currentSubscription.purchaseToken)
                    .build()

                billingFlowParamsBuilder.setSubscriptionUpdateParams(subscriptionUpdateParams)
            }

            val billingResult = billingClient
                .launchBillingFlow(activity, billingFlowParamsBuilder.build())

            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Logger.error("Launch billing flow failed: " + billingResult.debugMessage)
            }
        }
    }

    /**
     * Implementation of [PurchasesUpdatedListener.onPurchasesUpdated]
     *
     * On success, the most recent purchase is picked by its PurchaseTime attribute
     * and reported to the [newPurchaseListener].
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchaseList: MutableList<Purchase>?
    ) {
        val rc = billingResult.responseCode
        val db = billingResult.debugMessage
        when (rc) {
            BillingClient.BillingResponseCode.OK -> {
                Logger.debug("onPurchasesUpdated: responseCode: $rc message: $db")
                // An OK result with a null or empty list is only logged, so newPurchaseListener is
                // not called.
                if (purchaseList.isNullOrEmpty()) {
                    Logger.error("onPurchasesUpdated: Empty Purchase List Returned from OK response!")
                } else {
                    // We just need to process the most recent purchase
                    val lastPurchase = purchaseList.maxByOrNull { it.purchaseTime }!!

                    // The type comes from the latest purchase's first SKU. It is found only if
                    // queryProductDetails has already cached that SKU; otherwise the purchase is
                    // treated as a subscription.
                    val productType = findProductTypeForPurchase(lastPurchase)

                    // Every purchase in the update is stored, not only the latest, and all of them
                    // get the single type found for the latest one.
                    processPurchaseList(purchaseList, productType)

                    // Responds with newly purchased product
                    newPurchaseListener?.onNewPurchaseComplete(lastPurchase.toRevXPurchase(productType))

                }
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.info("onPurchasesUpdated: User canceled the purchase")
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Logger.info("onPurchasesUpdated: The user already owns this item")
            }

            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                Logger.error("onPurchasesUpdated: Developer error thrown")
            }

            else -> {
                Logger.error("onPurchasesUpdated: responseCode: $rc message: $db")
            }
        }
    }


    // <editor-fold desc="Helpers">

    companion object {
        @Volatile
        private var instance: ImplBillingClientManager? = null

        /**
         * Handler object to retry connection to the [BillingClient]
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Returns the single instance of [ImplBillingClientManager], creating it on first use.
         *
         * @param app Application instance.
         * @param setupCompletionListener Custom implementation of Google [BillingClient.BillingClientStateListener]
         * @param newPurchaseListener Custom implementation of Google [BillingClient.PurchasesUpdatedListener]
         */
        fun getInstance(
            app: Application,
            setupCompletionListener: SetupCompletionListener? = null,
            newPurchaseListener: NewPurchaseListener? = null
        ): ImplBillingClientManager =
            instance ?: synchronized(this) {
                // Double-checked locking with the @Volatile field means only the first caller's
                // listeners reach the constructor. Later calls get the existing instance and their
                // listener arguments are ignored, though both listeners stay assignable through
                // their properties.
                instance ?: ImplBillingClientManager(app, setupCompletionListener, newPurchaseListener).also { instance = it }
            }
    }

    /**
     * Try to restart the connection with the back-off policy
     * and save the reconnection to a millisecond variable.
     *
     * [onBillingSetupFinished] will handle the rest.
     */
    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        // The runnable runs on the main looper after the current delay, and the delay is doubled
        // only after scheduling. Delays therefore run 1 s, 2 s, 4 s, up to 512 s on the tenth
        // retry. The next doubling gives 1,024,000 ms, so every later retry waits the 900,000 ms
        // cap.
        handler.postDelayed({
            billingClient.startConnection(this)
        }, reconnectMilliseconds)
        // Capped at 15 minutes
        reconnectMilliseconds = min(reconnectMilliseconds * 2, Constants.RECONNECT_TIMER_MAX_TIME_MILLISECONDS)
    }

    /**
     * Handle response of the [queryProductDetails] query.
     */
    private fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: List<SkuDetails>?,
        type: ProductType,
        callback: ((List<RevXProduct>) -> Unit)?
    ) {
        val rc = billingResult.responseCode
        val db = billingResult.debugMessage

        when (rc) {
            BillingClient.BillingResponseCode.OK -> {
                // A null list with an OK code is handled as no products found.
                val skuDetails = skuDetailsList.orEmpty().map { it.toRevXProduct() }

                Logger.debug("onSkuDetailsResponse: responseCode: $rc message: $db")
                Logger.debug("onSkuDetailsResponse: Found ${skuDetails.size} SkuDetails as ${type.text}")

                // Sent details to coroutine listener
                callback?.invoke(skuDetails)

                // Apply details to our map variable
                val currentRecords = skusWithSkuDetails.value ?: mutableMapOf()
                for (skuDetail in skuDetails) {
                    currentRecords[skuDetail.productId] = skuDetail
                }

                // Sent details to LiveData listener
                skusWithSkuDetails.postValue(currentRecords)
            }

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                Logger.error("onSkuDetailsResponse: responseCode: $rc message: $db")
                // On failure the callback gets an empty list, the same result as a successful
                // query with no products.
                callback?.invoke(emptyList())
            }
        }
    }

    /**
     * Handle response of the [queryPurchaseHistory] query.
     */
    private fun onPurchaseHistoryResponse(
        billingResult: BillingResult,
        purchaseHistoryList: List<PurchaseHistoryRecord>?,
        type: ProductType,
        callback: ((List<RevXPurchaseHistory>) -> Unit)?
    ) {
        val rc = billingResult.responseCode
        val db = billingResult.debugMessage

        if (rc == BillingClient.BillingResponseCode.OK) {
            // Each record is tagged with the type that was queried, because the record itself is
            // not used to find its type.
            val purchaseHistory = purchaseHistoryList.orEmpty().map { it.toRevXPurchaseHistory(type) }

            Logger.debug("onPurchaseHistoryResponse: responseCode: $rc message: $db")
            Logger.debug("onPurchaseHistoryResponse: Found ${purchaseHistory.size} purchase(s) as ${type.text}")

            // Sent details to coroutine listener
            callback?.invoke(purchaseHistory)

            // Apply details to our map variable
            val currentRecords = previousPurchases.value ?: mutableMapOf()
            for (purchase in purchaseHistory) {
                // History is keyed by purchaseToken, so a record fetched again replaces its
                // earlier copy instead of being added twice.
                currentRecords[purchase.purchaseToken] = purchase
            }

            // Sent details to LiveData listener
            previousPurchases.postValue(currentRecords)
        }

        // All other scenarios
        else {
            Logger.error("onPurchaseHistoryResponse: responseCode: $rc message: $db")
            // On failure the callback gets an empty list and the cached history is left unchanged.
            callback?.invoke(emptyList())
        }
    }

    /**
     * Handle response of the [queryPurchases] query.
     */
    private fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchaseList: List<Purchase>,
        type: ProductType,
        callback: ((List<RevXPurchase>) -> Unit)?
    ) {
        val rc = billingResult.responseCode
        val db = billingResult.debugMessage

        if (rc == BillingClient.BillingResponseCode.OK) {
            Logger.debug("onQueryPurchasesResponse: responseCode: $rc message: $db")

            // The callback is passed on so it receives the converted list before the LiveData is
            // posted.
            processPurchaseList(purchaseList, type, callback)

        }

        // All other scenarios
        else {
            Logger.error("onQueryPurchasesResponse: responseCode: $rc message: $db")
            // On failure the callback gets an empty list and currentPurchases is not changed.
            callback?.invoke(emptyList())
        }
    }

    private fun findPurchaseForProduct(product: RevXProduct?): RevXPurchase? {
        // A null product means no upgrade, so there is no purchase to replace.
        product ?: return null

        // Takes the first cached purchase whose product ids include this product; the map order
        // decides between several matches.
        return currentPurchases.value?.values?.firstOrNull {
            product.productId in it.productIds
        }
    }

    private fun findProductTypeForPurchase(purchase: Purchase?): ProductType {
        // Check if we have any products registered for that Inapp items, otherwise assume it is a subscription
        val productType = purchase?.let {
            val purchaseProductId = it.skus.first()
            skusWithSkuDetails.value?.get(purchaseProductId)?.type
        }
        // Falls back to Subs when there is no purchase or when the SKU is not in the product
        // cache.
        return productType ?: ProductType.Subs
    }

    private fun processPurchaseList(
        purchaseList: List<Purchase>,
        productType: ProductType,
        callback: ((List<RevXPurchase>) -> Unit)? = null
    ) {

        // One type is applied to the whole list; callers pass the queried type, or the type found
        // for the latest purchase.
        val convertedList = purchaseList.map { it.toRevXPurchase(productType) }

        Logger.debug("processPurchaseList: Found ${purchaseList.size} purchase(s)")

        // Sent details to coroutine listener
        callback?.invoke(convertedList)

        // Apply details to our map variable
        val currentRecords = currentPurchases.value ?: mutableMapOf()
        for (purchase in convertedList) {
            // Current purchases are keyed by orderId; a purchase seen again with the same orderId
            // overwrites the earlier entry.
            currentRecords[purchase.orderId] = purchase
        }

        // Sent details to LiveData listener
        currentPurchases.postValue(currentRecords)
    }

    // </editor-fold>
}
