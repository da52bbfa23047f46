package tr.com.ixtetra.core.utils

import java.util.Date
import tr.com.ixtetra.core.Constants

/**
 * The receiver is epoch milliseconds. For toPrice below, 1990000 micros gives 1.99.
 */
fun Long.toDate(): Date = Date(this)

// Converts micro units to the plain price value
fun Long.toPrice(): Double = this.toDouble() / Constants.MICRO_TO_CURRENCY_CONVERSION_RATE
