package ad.elo.androidsdk

import ad.elo.androidsdk.internal.IdentityStore
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import ad.elo.stubs.AdServerStub
import ad.elo.stubs.FakeAndroidKeyStore
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

/**
 * Starts the ad server stand-in and configures Elo against it, with the process-wide SDK state
 * reset, since Robolectric keeps statics between tests; stops the server after the test.
 */
class StubbedElo(
    private val configuration: (String) -> EloConfiguration = { baseUrl ->
        EloConfiguration(EloNetworkConfiguration("pub-1", "unit-1"), baseUrl = baseUrl)
    },
) : ExternalResource() {
    lateinit var server: AdServerStub

    override fun before() {
        FakeAndroidKeyStore.install()
        AdTrackingRegistry.reset()
        IdentityStore.resetForTesting()
        Elo.shutdown()
        Elo.enable()
        Elo.setListener(null)
        Elo.setDebugObserver(null)
        server = AdServerStub().start()
        Elo.configure(ApplicationProvider.getApplicationContext(), configuration(server.baseUrl))
    }

    override fun after() {
        server.close()
    }
}

/** A one-turn conversation. */
fun userSays(text: String) = listOf(ChatMessage(MessageRole.USER, text))
