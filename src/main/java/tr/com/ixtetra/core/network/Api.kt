package tr.com.ixtetra.core.network

import tr.com.ixtetra.core.SystemInfo

internal interface Api {
    /**
     * Returns its result directly instead of through callbacks like HttpClient.
     */
    fun getSystemInfo(): SystemInfo
}
