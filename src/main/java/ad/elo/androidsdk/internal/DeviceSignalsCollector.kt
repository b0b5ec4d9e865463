/*
 * Gathers device signals by handing the context, consent and geolocation straight to
 * DeviceInfo.deviceSignals and suspending until it returns.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.internal.device.DeviceGeoLocation
import ad.elo.androidsdk.internal.device.DeviceInfo
import android.content.Context

internal class DeviceSignalsCollector {
  suspend fun collect(
    ctx: Context,
    consent: ConsentSignals,
    geo: DeviceGeoLocation,
  ): DeviceSignals =
    DeviceInfo.deviceSignals(
      ctx,
      consent,
      geo,
    )
}
