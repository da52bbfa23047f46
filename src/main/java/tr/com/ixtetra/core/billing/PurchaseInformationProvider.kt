package tr.com.ixtetra.core.billing

import android.app.Activity

/**
 * History and current purchases are queried separately, per product type. Callbacks are optional.
 * A null upgradedProduct means a plain purchase rather than an upgrade from an existing product.
 */
interface PurchaseInformationProvider {

    var newPurchaseListener: NewPurchaseListener?

    /**
     * Queries purchase history list and returns the result.
     *
     * @param type of product to be queried as purchase history.
     * @param callback to listen result.
     */
    fun queryPurchaseHistory(
        type: ProductType,
        callback: ((List<RevXPurchaseHistory>) -> Unit)? = null,
    )

    /**
     * Queries purchases list and returns the result.
     *
     * @param type of product to be queried as purchases.
     * @param callback to listen result.
     */
    fun queryPurchases(
        type: ProductType,
        callback: ((List<RevXPurchase>) -> Unit)? = null,
    )

    /**
     * Launches the purchase process for the given product.
     *
     * @param activity object to create the purchase flow.
     * @param product to be purchased.
     * @param upgradedProduct as existing product to be picked
     *                        for use as upgrade request.
     */
    fun purchaseProduct(
        activity: Activity,
        product: RevXProduct,
        upgradedProduct: RevXProduct? = null,
    )
}
