/*
 * Joins product and purchase querying with an optional setup-completion listener.
 */
package tr.com.ixtetra.core.billing

interface BillingClientManager: ProductInformationProvider, PurchaseInformationProvider {
    var setupCompletionListener: SetupCompletionListener?
}
