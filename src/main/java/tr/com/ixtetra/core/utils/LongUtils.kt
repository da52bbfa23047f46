package tr.com.ixtetra.core.utils

import java.util.Date

/**
 * The receiver is epoch milliseconds. For toPrice below, 1990000 micros gives 1.99.
 */
fun Long.toDate(): Date = Date(this)

// Converts micro units to the plain price value
fun Long.toPrice(): Double = this.toDouble() / (1000 * 1000)
