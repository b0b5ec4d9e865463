package ad.elo.androidsdk

/** How much the SDK logs; a message is written when its level is at or above the set one. */
public enum class LogLevel {
    Debug,
    Info,
    Warn,
    Error,
    None,
}
