/*
 * Contract for the transactions layer. It exposes current purchases and purchase history as
 * observable LiveData lists and can send either one. It starts product purchases and receives new
 * purchases as a NewPurchaseListener.
 */
package tr.com.ixtetra.transactions.manager

import android.app.Activity
import androidx.lifecycle.LiveData
import tr.com.ixtetra.core.billing.NewPurchaseListener
import tr.com.ixtetra.core.billing.RevXProduct
import tr.com.ixtetra.core.billing.RevXPurchase
import tr.com.ixtetra.core.billing.RevXPurchaseHistory

interface TransactionsManager : NewPurchaseListener {

    val purchases: LiveData<List<RevXPurchase>>

    val purchaseHistory: LiveData<List<RevXPurchaseHistory>>

    fun sendPurchaseHistory()

    fun sendActivePurchases()

    /**
     * upgradedProduct and callback default to null, so a plain purchase needs only an activity and
     * a product.
     */
    fun purchaseProduct(
        activity: Activity,
        product: RevXProduct,
        upgradedProduct: RevXProduct? = null,
        callback: ((RevXPurchase) -> Unit)? = null
    )
}
