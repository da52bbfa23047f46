package tr.com.ixtetra.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import java.lang.ref.WeakReference
import tr.com.ixtetra.core.utils.getLocale

/**
 * configure must run before any getter that reads these lateinit fields. Otherwise they throw
 * UninitializedPropertyAccessException.
 */
object SystemInfo {
    /**
     * Held weakly so this singleton does not keep the Context alive. Once it is collected, get()
     * returns null and the getters return their fallbacks.
     */
    private lateinit var context: WeakReference<Context>
    lateinit var clientId: String

    //Currently logged in user's RevenueX user id.
    lateinit var revenueXUserId: String

    /**
     * System information object should be configured before
     * to use. Android context should be passed to reach
     * application information.
     */
    fun configure(
        context: WeakReference<Context>,
        clientId: String,
        revenueXUserId: String
    ) {
        this.context = context
        this.clientId = clientId
        this.revenueXUserId = revenueXUserId
    }

    //Fixed value for RevenueX API endpoint usage, unless the "revenuex.rootUrl" system property
    //points it at another server
    val rootUrl: String get() {
        return System.getProperty("revenuex.rootUrl") ?: Constants.ROOT_URL
    }

    //Fixed value for RevenueX API header usage
    val platform: String get() {
        return Constants.ANDROID_PLATFORM
    }

    //Return current android system's major, minor and patch version values in string format
    //Ex: 8, 9, 9.0, 10, 13, 13.0.1, ...
    val platformVersion: String get() {
        return Build.VERSION.RELEASE
    }

    //Return current device/simulator's model name
    //Ex: samsung-beyond-2, zer0lte, pixel_3a_xl_api_33, ...
    val deviceName: String get() {
        return Build.MODEL
    }

    //Return current application's internal version string
    //Ex: "1.5.0a", "1.0", "premium-5", "9876dvv", ...
    val applicationVersion: String get() {
        // Falls back to an empty string when the context has been collected or the application
        // has no versionName.
        context.get()?.run {
            return packageManager
                .getPackageInfo(applicationInfo.packageName, 0)
                .versionName ?: ""
        }
        return ""
    }

    //Return whether current application's build is debuggable.
    //When the context is no longer available, sandbox is assumed.
    val isSandbox: Boolean get() {
        context.get()?.run {
            applicationInfo.also {
                // FLAG_DEBUGGABLE is a single bit in the flags bitmask, so any nonzero result
                // means the build is debuggable.
                return (it.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            }
        }
        return true
    }

    //Return country code for locale. This value can be used as user's region as well.
    //Ex: "tr", "us", "uk"
    val region: String get() {
        context.get()?.run {
            return getLocale().country
        }
        return ""
    }

    //Return full locale string with local/region code.
    //Ex: "en-us", "fr-fr", "tr-tr", ...
    fun getLanguage(): String {
        context.get()?.run {
            // Joins language and country with "-", e.g. "en" and "US" give "en-US".
            return "${getLocale().language}-${getLocale().country}"
        }
        return ""
    }
}
