/*
 * Checks how ImplIdentityManager chooses the user id, using real encrypted preferences. With
 * nothing stored, it makes a 32-character lowercase hex id, stores it and returns the same id on
 * later calls. A given id is returned and replaces the stored one. A later call without an
 * argument then returns that given id.
 */
package tr.com.ixtetra

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.identity.ImplIdentityManager
import tr.com.ixtetra.core.sharedpref.EncryptedSharedPrefManager

@RunWith(RobolectricTestRunner::class)
class IdentityManagerTest {

    @Test
    fun givenIdWinsStoredIdStaysAndANewOneIsMadeOnce() {
        prepareHost()
        // The encrypted preferences must exist before the manager, and the stored() helper, read
        // or write through them.
        EncryptedSharedPrefManager.createSecureSharedPreferences(RuntimeEnvironment.getApplication())
        val manager = ImplIdentityManager(EncryptedSharedPrefManager)
        fun stored() = EncryptedSharedPrefManager.read(Constants.REVENUEX_USER_ID_KEY, String::class.java)

        val made = manager.getRevenueXUserId()
        assertTrue(made.matches(Regex("[0-9a-f]{32}")))
        assertEquals(made, stored())
        assertEquals(made, manager.getRevenueXUserId())

        assertEquals("given", manager.getRevenueXUserId("given"))
        assertEquals("given", stored())
        assertEquals("given", manager.getRevenueXUserId())
    }
}
