/*
 * Product kinds with their string codes, plus conversion back from a code and a subscription
 * check.
 */
package tr.com.ixtetra.core.billing

enum class ProductType(val text: String) {
    //In App Purchases
    InApp(text = "inapp"),
    //Subscribers
    Subs(text = "subs"),
}

/**
 * Matching is exact, so any other string, such as "SUBS", returns null.
 */
fun String.toProductType(): ProductType? {
    return when (this) {
        ProductType.Subs.text -> ProductType.Subs
        ProductType.InApp.text -> ProductType.InApp
        else -> null
    }
}

fun ProductType.isSubscription(): Boolean {
    return this == ProductType.Subs
}
