package ad.elo.androidsdk

/** Global SDK configuration. */
public data class EloConfiguration(
    public val elo: EloNetworkConfiguration,
    public val coppa: Boolean = false,
    public val tfua: Boolean = false,
    public val logLevel: LogLevel = LogLevel.Warn,
    /** Overrides the auction host; null keeps the default. */
    val baseUrl: String? = null,
    /** Whether the device's geo location may be shared. */
    val shareGeoLocation: Boolean = true,
    /** Precision used for shared geo coordinates. */
    val geoLocationPrecision: Int? = 2,
)
