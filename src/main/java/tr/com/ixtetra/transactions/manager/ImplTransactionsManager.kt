/*
 * Gathers the user's store purchases and purchase history, publishes them as LiveData, and sends
 * each purchase token not yet recorded as validated to a server validation call. Both send methods
 * query subscriptions and then in-app items through nested callbacks, post the combined list, and
 * then validate its entries. Tokens the server answered are appended to an encrypted preference
 * array so that later runs skip them. Purchases completed through the provider's listener go
 * through the same check before the callback saved by purchaseProduct runs.
 */
package tr.com.ixtetra.transactions.manager

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.core.billing.PurchaseInformationProvider
import tr.com.ixtetra.core.billing.RevXProduct
import tr.com.ixtetra.core.billing.RevXPurchase
import tr.com.ixtetra.core.billing.RevXPurchaseHistory
import tr.com.ixtetra.core.billing.isSubscription
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.sharedpref.EncryptedSharedPrefManager
import tr.com.ixtetra.core.utils.getExceptionMessage
import tr.com.ixtetra.core.utils.toPrice
import tr.com.ixtetra.core.utils.toRevXPeriod
import tr.com.ixtetra.products.manager.ProductsManager
import tr.com.ixtetra.transactions.network.ProductInformation
import tr.com.ixtetra.transactions.network.PurchaseInformation
import tr.com.ixtetra.transactions.network.TransactionsApi

internal class ImplTransactionsManager(
    private val transactionsApi: TransactionsApi,
    private val purchaseInfoProvider: PurchaseInformationProvider,
    private val productsManager: ProductsManager,
    private val securePreferences: EncryptedSharedPrefManager,
    private val observerMode: Boolean
): TransactionsManager {

    /**
     * Holds only the callback from the most recent purchaseProduct call. It is never cleared, so
     * it also runs for later completions until another call replaces it.
     */
    private var purchaseCallback: ((RevXPurchase) -> Unit)? = null

    init {
        // Registers this instance to receive completed purchases through onNewPurchaseComplete as
        // soon as it is constructed.
        purchaseInfoProvider.newPurchaseListener = this
    }

    private val _purchaseHistory: MutableLiveData<List<RevXPurchaseHistory>> = MutableLiveData()
    override val purchaseHistory: LiveData<List<RevXPurchaseHistory>> = _purchaseHistory
    private val _purchases: MutableLiveData<List<RevXPurchase>> = MutableLiveData()
    override val purchases: LiveData<List<RevXPurchase>> = _purchases

    override fun sendPurchaseHistory() {
        // The in-app query starts only after the subscription query returns, so the combined list
        // puts subscriptions first, and nothing is posted unless both callbacks fire.
        purchaseInfoProvider.queryPurchaseHistory(ProductType.Subs) { subsHistory ->
            purchaseInfoProvider.queryPurchaseHistory(ProductType.InApp) { inAppHistory ->
                val totalHistory = subsHistory + inAppHistory
                Logger.debug("Purchase history: $totalHistory")
                // postValue can be called from any thread, which fits a provider callback.
                // Observers receive the list whatever the outcome of the validation that follows.
                _purchaseHistory.postValue(totalHistory)
                // Validation runs after posting and does not change the published list.
                validatePurchaseHistory(totalHistory)
            }
        }
    }

    /**
     * Follows the same nested order as sendPurchaseHistory, but queries current purchases rather
     * than history.
     */
    override fun sendActivePurchases() {
        purchaseInfoProvider.queryPurchases(ProductType.Subs) { subsPurchases ->
            purchaseInfoProvider.queryPurchases(ProductType.InApp) { inAppPurchases ->
                val activePurchases = subsPurchases + inAppPurchases
                Logger.debug("Active purchases: $activePurchases")
                _purchases.postValue(activePurchases)
                validatePurchases(activePurchases)
            }
        }
    }

    override fun purchaseProduct(
        activity: Activity,
        product: RevXProduct,
        upgradedProduct: RevXProduct?,
        callback: ((RevXPurchase) -> Unit)?
    ) {
        // In observer mode the callback is not stored and no flow is launched, so the caller's
        // callback never runs for this call.
        if (!observerMode) {
            purchaseCallback = callback
            purchaseInfoProvider.purchaseProduct(
                activity = activity,
                product = product,
                upgradedProduct = upgradedProduct
            )
        } else {
            Logger.warning("Tried to launch purchase flow in observer mode!")
        }
    }

    override fun onNewPurchaseComplete(purchase: RevXPurchase) {
        // A missing preference is read as an empty array, so every token is treated as
        // unvalidated.
        val syncedTokens = securePreferences.read(Constants.VALIDATED_PURCHASE_TOKENS, Array<String>::class.java) ?: emptyArray()
        // A token that was already validated skips the network and reports to the callback right
        // away.
        if (purchase.purchaseToken in syncedTokens) {
            purchaseCallback?.invoke(purchase)
            return
        }
        validatePurchase(
            purchaseToken = purchase.purchaseToken,
            isSubscription = purchase.type.isSubscription(),
            productIds = purchase.productIds
        ) { isSynced ->
            if (isSynced) {
                // A failed validation leaves the token unstored, so a later sendActivePurchases or
                // sendPurchaseHistory call sends it again. The callback runs in both cases.
                storeValidatedToken(purchase.purchaseToken)
            }
            purchaseCallback?.invoke(purchase)
        }
    }

    // Tokens already validated on the server are skipped; newly validated ones are stored.
    private fun validatePurchaseHistory(purchaseHistory: List<RevXPurchaseHistory>) {
        // The stored tokens are read once, before the loop. Tokens stored by callbacks that finish
        // during the loop are not seen by this pass.
        val syncedTokens = securePreferences.read(Constants.VALIDATED_PURCHASE_TOKENS, Array<String>::class.java) ?: emptyArray()
        for (history in purchaseHistory) {
            if (history.purchaseToken in syncedTokens) continue
            // History records pass isHistoryRecord, so only their product ids are sent, without
            // price or period.
            validatePurchase(
                purchaseToken = history.purchaseToken,
                isSubscription = history.type.isSubscription(),
                productIds = history.productIds,
                isHistoryRecord = true
            ) { isSynced ->
                if (isSynced) {
                    storeValidatedToken(history.purchaseToken)
                }
            }
        }
    }

    // Tokens already validated on the server are skipped; newly validated ones are stored.
    private fun validatePurchases(purchases: List<RevXPurchase>) {
        val syncedTokens = securePreferences.read(Constants.VALIDATED_PURCHASE_TOKENS, Array<String>::class.java) ?: emptyArray()
        for (purchase in purchases) {
            if (purchase.purchaseToken in syncedTokens) continue
            // Active purchases are enriched with catalog details in getPurchaseInformation.
            validatePurchase(
                purchaseToken = purchase.purchaseToken,
                isSubscription = purchase.type.isSubscription(),
                productIds = purchase.productIds
            ) { isSynced ->
                if (isSynced) {
                    storeValidatedToken(purchase.purchaseToken)
                }
            }
        }
    }

    /**
     * Appends to the tokens stored now, not to a caller's earlier copy, under one lock: validations
     * of history and active purchases finish concurrently and would otherwise drop each other's
     * tokens, which would then be sent again.
     */
    @Synchronized
    private fun storeValidatedToken(purchaseToken: String) {
        val syncedTokens = securePreferences.read(Constants.VALIDATED_PURCHASE_TOKENS, Array<String>::class.java) ?: emptyArray()
        // Appends the token without checking whether it is already there. For example, stored [a,
        // b] plus token c is written back as [a, b, c].
        securePreferences.write(Constants.VALIDATED_PURCHASE_TOKENS, syncedTokens + purchaseToken)
    }

    /**
     * Reports true for any response and false only on failure. The body of the response is logged
     * but never inspected.
     */
    private fun validatePurchase(
        purchaseToken: String,
        isSubscription: Boolean,
        productIds: List<String> = emptyList(),
        isHistoryRecord: Boolean = false,
        callback: (Boolean) -> Unit
    ) {
        val purchaseInformation = getPurchaseInformation(
            purchaseToken = purchaseToken,
            isSubscription = isSubscription,
            productIds = productIds,
            isHistoryRecord = isHistoryRecord
        )
        Logger.debug("Purchase information to validate: $purchaseInformation")
        transactionsApi.validate(
            purchaseInfo = purchaseInformation,
            onFailure = {
                Logger.error(it.getExceptionMessage(), it)
                callback.invoke(false)
            },
            onResponse = {
                Logger.debug("validatePurchase response: $it")
                callback.invoke(true)
            }
        )
    }

    private fun getPurchaseInformation(
        purchaseToken: String,
        isSubscription: Boolean,
        productIds: List<String> = emptyList(),
        isHistoryRecord: Boolean = false,
    ): PurchaseInformation {
        val purchasedProducts = mutableListOf<ProductInformation>()
        // Builds entries that carry only productId for each id.
        if (isHistoryRecord) {
            productIds.forEach { productId ->
                purchasedProducts += ProductInformation(productId = productId)
            }
        } else {
            // Keeps only catalog products whose id is in productIds. For example, with ids [a, b]
            // and a catalog holding only a, the request lists a alone. An empty catalog sends no
            // products.
            productsManager.getProducts()
                .filter { it.productId in productIds }
                .forEach { product ->
                    purchasedProducts += ProductInformation(
                        productId = product.productId,
                        period = product.subscriptionPeriod.toRevXPeriod(),
                        price = product.priceAmountMicros.toPrice(),
                        currency = product.priceCurrencyCode
                    )
                }
        }
        // The purchase token travels as receiptData.
        return PurchaseInformation(
            receiptData = purchaseToken,
            isSubscription = isSubscription,
            products = purchasedProducts
        )
    }

}
