package ad.elo.androidsdk.internal

import ad.elo.androidsdk.LogLevel
import android.util.Log

/** Writes the SDK's messages to logcat, dropping those below [level]. */
internal object EloLogger {
    private const val TAG = "Elo"

    @Volatile
    var level: LogLevel = LogLevel.Warn

    fun warn(message: String) {
        if (level <= LogLevel.Warn) Log.w(TAG, message)
    }
}
