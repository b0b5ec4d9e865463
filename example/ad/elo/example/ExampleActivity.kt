/*
 * The example app: one Activity that configures Elo against the ad server named by its launching
 * Intent, preloads an ad for a short chat and shows the chat with EloKeyboardBannerAd below it.
 */
package ad.elo.example

import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloNetworkConfiguration
import ad.elo.androidsdk.MessageRole
import ad.elo.androidsdk.ui.EloKeyboardBannerAd
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText

class ExampleActivity : ComponentActivity() {

    private val conversation = listOf(
        ChatMessage(MessageRole.USER, "I'm in Lisbon for a week. Where can I rent a bike?"),
        ChatMessage(MessageRole.ASSISTANT, "Several shops near Cais do Sodré rent city and e-bikes by the day."),
        ChatMessage(MessageRole.USER, "Which one is good for riding along the river to Belém?"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val baseUrl = requireNotNull(intent.getStringExtra(EXTRA_BASE_URL)) { "missing $EXTRA_BASE_URL" }
        Elo.configure(
            this,
            EloConfiguration(EloNetworkConfiguration("example-publisher", "chat_keyboard"), baseUrl = baseUrl),
        )
        Elo.preloadAd(conversation)
        setContent {
            Column {
                conversation.forEach { BasicText("${it.role}: ${it.content}") }
                EloKeyboardBannerAd(messages = conversation)
            }
        }
    }

    companion object {
        /** The ad server base URL the activity configures Elo with. */
        const val EXTRA_BASE_URL = "ad.elo.example.BASE_URL"
    }
}
