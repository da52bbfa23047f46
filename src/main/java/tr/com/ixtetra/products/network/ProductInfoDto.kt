/*
 * Serializable product entry from the list response; all fields nullable, defaulting null.
 */
package tr.com.ixtetra.products.network

import java.io.Serializable

data class ProductInfoDto (var id: String? = null, var productId: String? = null, var platform: String? = null, var application: String? = null): Serializable
