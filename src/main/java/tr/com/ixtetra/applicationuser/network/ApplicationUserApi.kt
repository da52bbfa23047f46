package tr.com.ixtetra.applicationuser.network

import tr.com.ixtetra.core.network.Api

internal interface ApplicationUserApi : Api {
    /**
     * Errors go to onFailure; the user the server answers, which may be null, goes to onResponse.
     */
    fun openEvent(onFailure: (Exception) -> Unit, onResponse: (CurrentRevenueXUserDto?) -> Unit)

    fun setAttributes(
        attributes: Map<UserAttributes, String>,
        onFailure: (Exception) -> Unit,
        onResponse: (CurrentRevenueXUserDto?) -> Unit
    )
}
