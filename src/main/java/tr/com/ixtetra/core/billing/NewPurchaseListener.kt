/*
 * Callback that receives a newly completed purchase as a RevXPurchase.
 */
package tr.com.ixtetra.core.billing

interface NewPurchaseListener {
    fun onNewPurchaseComplete(purchase: RevXPurchase)
}
