/*
 * Validation contract that reports through callbacks, either with an exception or with a possibly
 * null response string.
 */
package tr.com.ixtetra.transactions.network

import tr.com.ixtetra.core.network.Api

interface TransactionsApi : Api {

    fun validate(
        purchaseInfo: PurchaseInformation,
        onFailure: (Exception) -> Unit,
        onResponse: (String?) -> Unit
    )

}
