/*
 * Holds per-platform secret credentials; an Android entry is the only one defined.
 */
package tr.com.ixtetra.applications.network

data class SecretCredentials(
    var android: AndroidCredential?
)
