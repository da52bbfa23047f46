package tr.com.ixtetra.core.utils

import android.app.Application
import android.content.Context
import android.os.Build
import java.util.Locale

val Context.locale: Locale
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        resources.configuration.locales[0]
    } else {
        resources.configuration.locale
    }

val Context.application: Application
    get() = this.applicationContext as Application
