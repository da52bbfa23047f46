/*
 * Serializable pair of an Android package id and its service account credentials.
 */
package tr.com.ixtetra.applications.network

import java.io.Serializable

data class AndroidCredential(
    var packageId: String?,
    var serviceAccountCredentials: String?
): Serializable
