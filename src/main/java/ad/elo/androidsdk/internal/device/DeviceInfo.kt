/*
 * Builds the device signals for an ad request from the Android build fields, the default locale
 * and, when allowed, the last known location. deviceSignals decides whether location may be read,
 * fetches it off the main thread through lastKnownLocation, then rounds each coordinate with round
 * before placing it in DeviceSignals.
 */
package ad.elo.androidsdk.internal.device

import ad.elo.androidsdk.internal.ConsentSignals
import ad.elo.androidsdk.internal.DeviceSignals
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Describes the device for an ad request. */
internal object DeviceInfo {
    const val SDK_VERSION: String = "1.0.0"

    /**
     * The device's signals; the last known location goes with them, rounded to the geo precision,
     * only while sharing is on, a location permission is granted and COPPA does not apply.
     */
    suspend fun deviceSignals(ctx: Context, consent: ConsentSignals, geo: DeviceGeoLocation?): DeviceSignals {
        // Location is read only when a geo setting exists, sharing is on and COPPA does not apply;
        // a null geo gives no coordinates.
        val location = if (geo != null && geo.share && !consent.coppa) {
            // Location lookups can block, so they run on the IO dispatcher.
            withContext(Dispatchers.IO) { lastKnownLocation(ctx) }
        } else {
            null
        }
        return DeviceSignals(
            os = "android",
            osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
            model = Build.MODEL ?: "unknown",
            sdkVersion = SDK_VERSION,
            locale = Locale.getDefault().toLanguageTag(),
            lat = location?.latitude?.let { round(it, geo?.precision) },
            lon = location?.longitude?.let { round(it, geo?.precision) },
        )
    }

    private fun lastKnownLocation(ctx: Context): Location? {
        // Either the fine or the coarse location permission is enough.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            // The newest fix by time across the enabled providers wins; providers with no fix are
            // dropped, and no fix at all gives null.
            manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            // A permission revoked between the check and this call gives no location rather than a
            // crash.
            null
        }
    }

    /**
     * For example, 52.123456 at precision 2 gives 52.12, and 52.125 rounds half up to 52.13.
     */
    private fun round(value: Double, precision: Int?): Double =
        if (precision == null) value else BigDecimal.valueOf(value).setScale(precision, RoundingMode.HALF_UP).toDouble()
}
