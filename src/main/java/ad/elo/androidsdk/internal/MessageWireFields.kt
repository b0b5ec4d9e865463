/*
 * Checks a message's id and timestamp before they go on the wire. Each function returns either the
 * value to send or null. A null input gives null silently, and a rejected value gives null plus a
 * warning. Neither function throws.
 */
package ad.elo.androidsdk.internal

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoUnit

/**
 * Checks values a conversation message carries on the wire — its `id` and its `timestamp` —
 * before they are sent with the request. Values that fail a check are dropped with a warning.
 */
internal object MessageWireFields {

    /** The longest permitted `id`, counted in Unicode code points. */
    const val MAX_ID_CODE_POINTS: Int = 256

    /** The earliest permitted `timestamp`. */
    val EARLIEST_TIMESTAMP: Instant = Instant.parse("2020-01-01T00:00:00Z")

    /** The most a `timestamp` may lie ahead of `now`, in days. */
    private const val MAX_FUTURE_DAYS: Long = 1

    /**
     * Always prints exactly three fractional-second digits followed by Z; a whole second prints as
     * "05.000Z", for example.
     */
    private val formatter: DateTimeFormatter = DateTimeFormatterBuilder()
        .appendInstant(3) // exactly 3 fractional-second digits
        .toFormatter()

    /**
     * Returns [id], trimmed, if it is non-empty, at most [MAX_ID_CODE_POINTS] code points long and
     * made only of printable characters; otherwise drops it and says why.
     */
    fun messageId(id: String?): String? {
        if (id == null) return null
        // Trimming happens before every check, so leading or trailing whitespace never causes a
        // rejection and does not count toward the length.
        val trimmed = id.trim()
        if (trimmed.isEmpty()) {
            EloLogger.warn("Dropping a message id that is empty.")
            return null
        }
        // The length is counted in code points, not chars. An emoji stored as a surrogate pair
        // counts as 1, so 256 such emoji, 512 chars in all, still pass.
        val codePoints = trimmed.codePointCount(0, trimmed.length)
        if (codePoints > MAX_ID_CODE_POINTS) {
            EloLogger.warn(
                "Dropping a message id of $codePoints code points; the limit is $MAX_ID_CODE_POINTS.",
            )
            return null
        }
        var i = 0
        while (i < trimmed.length) {
            // codePointAt returns a lone surrogate unchanged, and isPrintable then rejects it as
            // SURROGATE.
            val c = trimmed.codePointAt(i)
            if (!isPrintable(c)) {
                // The hex is padded to four digits, so a tab (9) is reported as U+0009.
                val hex = Integer.toHexString(c).uppercase().padStart(4, '0')
                EloLogger.warn(
                    "Dropping a message id that contains the non-printable character " +
                        "U+$hex.",
                )
                return null
            }
            i += Character.charCount(c)
        }
        return trimmed
    }

    /**
     * Returns [createdAt] in the wire format if it lies between [EARLIEST_TIMESTAMP] and one day
     * after [now], and otherwise drops it and says why.
     */
    fun timestamp(createdAt: Instant?, now: Instant = Instant.now()): String? {
        if (createdAt == null) return null
        // Both bounds are inclusive: exactly EARLIEST_TIMESTAMP passes, and so does exactly one
        // day after now. now defaults to the current clock.
        if (createdAt < EARLIEST_TIMESTAMP || createdAt > now.plus(MAX_FUTURE_DAYS, ChronoUnit.DAYS)) {
            EloLogger.warn(
                "Dropping a message time of ${format(createdAt)}; it must be between " +
                    "$EARLIEST_TIMESTAMP and one day from now.",
            )
            return null
        }
        return format(createdAt)
    }

    /**
     * Whether a code point may appear inside an `id`.
     *
     * A plain space is allowed; unassigned, whitespace-separator, control, format, private-use and
     * surrogate code points are not.
     */
    private fun isPrintable(codePoint: Int): Boolean {
        // A plain space is checked first because its type, SPACE_SEPARATOR, would otherwise reject
        // it; other spaces, such as the no-break space, are still rejected.
        if (codePoint == ' '.code) return true
        return when (Character.getType(codePoint)) {
            Character.UNASSIGNED.toInt(),
            Character.SPACE_SEPARATOR.toInt(),
            Character.CONTROL.toInt(),
            Character.FORMAT.toInt(),
            Character.PRIVATE_USE.toInt(),
            Character.SURROGATE.toInt(),
            Character.LINE_SEPARATOR.toInt(),
            Character.PARAGRAPH_SEPARATOR.toInt(),
            -> false
            else -> true
        }
    }

    /**
     * Truncation drops sub-millisecond digits instead of rounding them, so 999.9 ms prints as
     * .999.
     */
    private fun format(instant: Instant): String =
        formatter.format(instant.truncatedTo(ChronoUnit.MILLIS))
}
