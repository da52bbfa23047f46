/*
 * Context helpers for locale and Application lookup.
 */
package tr.com.ixtetra.core.utils

import android.app.Application
import android.content.Context
import android.os.Build
import java.util.Locale

/**
 * From API 24 on, takes the first configured locale; below that, the older single field.
 */
fun Context.getLocale(): Locale =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        resources.configuration.locales[0]
    } else {
        resources.configuration.locale
    }

fun Context.getApplication(): Application = this.applicationContext as Application
