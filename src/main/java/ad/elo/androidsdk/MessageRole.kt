package ad.elo.androidsdk

/** Who wrote a chat turn; sent as the lowercased name (user, assistant, system). */
public enum class MessageRole {
    USER,
    ASSISTANT,
    SYSTEM,
}
