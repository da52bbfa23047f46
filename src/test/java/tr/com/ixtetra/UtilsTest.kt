/*
 * Checks pure helpers from core.utils: joining URL parts, naming subscription periods given in ISO
 * 8601 form, and reading Longs as prices or dates.
 */
package tr.com.ixtetra

import org.junit.Assert.assertEquals
import org.junit.Test
import tr.com.ixtetra.core.utils.getConcatenatedUrl
import tr.com.ixtetra.core.utils.toDate
import tr.com.ixtetra.core.utils.toPrice
import tr.com.ixtetra.core.utils.toRevXPeriod
import java.util.Date

class UtilsTest {
    @Test
    fun urlsGetOneSlashBetweenTheirParts() {
        assertEquals("a/b", getConcatenatedUrl("a", "b"))
        assertEquals("a/b", getConcatenatedUrl("a/", "b"))
        assertEquals("a/b", getConcatenatedUrl("a", "/b"))
        // A slash is dropped from one side only, so slashes on both sides leave two.
        assertEquals("a//b", getConcatenatedUrl("a/", "/b"))
        // A single part still gets a trailing slash.
        assertEquals("a/", getConcatenatedUrl("a"))
    }

    @Test
    fun periodsMapToTheirNamesAndOthersToNull() {
        assertEquals(
            listOf("weekly", "monthly", "twoMonth", "threeMonth", "sixMonth", "yearly", null),
            listOf("P1W", "P1M", "P2M", "P3M", "P6M", "P1Y", "P1D").map { it.toRevXPeriod() }
        )
    }

    @Test
    fun longsAreMicrosOrEpochMillis() {
        // Micros divided by one million: 1_990_000 gives 1.99.
        assertEquals(1.99, 1_990_000L.toPrice(), 0.0)
        assertEquals(Date(1_700_000_000_000L), 1_700_000_000_000L.toDate())
    }
}
