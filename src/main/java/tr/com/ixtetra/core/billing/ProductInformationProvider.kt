package tr.com.ixtetra.core.billing

/**
 * The type defaults to Subs, so in-app products must pass InApp explicitly. The callback may be
 * omitted and defaults to null.
 */
interface ProductInformationProvider {

    /**
     * Query product information. Fetched products
     * will be passed to the callback.
     *
     * @param productIds is list of product id's placed on Google Play
     * @param type is product type to select product list request value. Default value is SUBSCRIPTION.
     * @param callback is notifier when operation completed.
     */
    fun queryProductDetails(
        productIds: List<String>,
        type: ProductType = ProductType.Subs, //Default value of query request type is subscription
        callback: ((List<RevXProduct>) -> Unit)? = null,
    )
}
