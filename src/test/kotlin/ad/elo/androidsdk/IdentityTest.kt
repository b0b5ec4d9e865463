/*
 * Checks how the user identity set on Elo reaches the ad request and how it survives a restart of
 * IdentityStore. Each check loads an ad against the StubbedElo server and reads the JSON body of
 * the last ad request that server recorded. The rule resets the identity store before each test.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.IdentityRecord
import ad.elo.androidsdk.internal.IdentityStore
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    @get:Rule val rule = StubbedElo()

    private fun nextRequest(): JSONObject {
        // The load only makes the SDK send a request; its result is ignored.
        runBlocking { Elo.loadAd(userSays("bikes")) }
        return rule.server.adRequests().last()
    }

    private fun visitorId() = nextRequest().getString("visitor_id")

    @Test
    fun userIdentifierBecomesVisitorIdUntilClearedAndOverlongIsIgnored() {
        val anon = visitorId()
        // With no identifier set, the visitor id is anon_ followed by a lowercase UUID-shaped
        // value, and later checks expect this same value back whenever the identifier is cleared.
        assertTrue(anon, anon.matches(Regex("anon_[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")))
        Elo.setUserIdentifier("u-1")
        assertEquals("u-1", visitorId())
        Elo.setUserIdentifier(null)
        assertEquals(anon, visitorId())
        Elo.setUserIdentifier("u-2")
        // A blank identifier acts like clearing it, so the anonymous id comes back rather than
        // u-2.
        Elo.setUserIdentifier("  ")
        assertEquals(anon, visitorId())
        // 256 repeats of one emoji is accepted whole, while one character more is ignored and
        // leaves the previous value in place.
        val max = "😀".repeat(256)
        Elo.setUserIdentifier(max)
        assertEquals(max, visitorId())
        Elo.setUserIdentifier(max + "x")
        assertEquals(max, visitorId())
    }

    @Test
    fun userDataReachesRequestUntilClearedAndUserIdentitySetsBoth() {
        Elo.setUserData(EloUserData(age = 30, gender = "female", email = "a@b.c", phone = "+351 1"))
        val user = nextRequest().getJSONObject("user")
        assertEquals(30, user.getInt("age"))
        assertEquals(listOf("female", "a@b.c", "+351 1"), listOf("gender", "email", "phone").map(user::getString))
        Elo.setUserData(null)
        assertFalse(nextRequest().has("user"))
        // setUserIdentity sets the visitor id and the user data together; fields left unset are
        // absent, so the user object holds only age.
        Elo.setUserIdentity("u-9", EloUserData(age = 41))
        val body = nextRequest()
        assertEquals("u-9", body.getString("visitor_id"))
        assertEquals("{\"age\":41}", body.getJSONObject("user").toString())
    }

    @Test
    fun savedIdentityIsReadBackAfterRestart() {
        // Simulates a process restart by clearing the store's state and attaching it to the
        // application context again, so current() must return what was saved.
        fun restart() {
            IdentityStore.resetForTesting()
            IdentityStore.attach(ApplicationProvider.getApplicationContext<Context>())
        }
        Elo.setUserIdentity("u-7", EloUserData(age = 30, gender = "f", email = "e@x", phone = "1"))
        restart()
        assertEquals(IdentityRecord("u-7", 30, "f", "e@x", "1"), IdentityStore.current())
        Elo.setUserIdentity(null, null)
        restart()
        // Clearing both with nulls leaves a default IdentityRecord after the restart.
        assertEquals(IdentityRecord(), IdentityStore.current())
    }
}
