package ad.elo.androidsdk.internal.device

/**
 * Whether the device location may be shared, and to how many decimal places it is rounded; a null
 * precision leaves it unrounded.
 */
internal data class DeviceGeoLocation(
    val share: Boolean,
    val precision: Int?,
)
