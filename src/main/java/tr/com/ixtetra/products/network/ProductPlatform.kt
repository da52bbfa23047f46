/*
 * Pairs each platform constant with its lowercase text form.
 */
package tr.com.ixtetra.products.network

enum class ProductPlatform(val text: String) {
    Android("android"),
    IOS("ios")
}
