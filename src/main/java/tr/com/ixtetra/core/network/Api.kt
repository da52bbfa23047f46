/*
 * Exposes the system info object that API implementations carry.
 */
package tr.com.ixtetra.core.network

import tr.com.ixtetra.core.SystemInfo

interface Api {
    val systemInfo: SystemInfo
}
