/*
 * Immutable chat turn; id and createdAt are optional and default to null.
 */
package ad.elo.androidsdk

import java.time.Instant

data class ChatMessage @JvmOverloads constructor(
    val role: MessageRole,
    val content: String,
    val id: String? = null,
    val createdAt: Instant? = null
)
