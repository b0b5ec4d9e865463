/*
 * Checks how values are cleaned on their way to or from the wire. Message ids and timestamps go
 * through MessageWireFields, and Dp sizes are turned into whole dp. It also covers the served
 * presentation fields, the lenient Moshi adapter that reads them, and exact matching of format and
 * CTA variant names. Each test feeds edge values straight to one function and compares the result.
 * Null is the expected result wherever a value is dropped.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.internal.AdDimensions.Companion.wholeDp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.time.Instant
import java.time.temporal.ChronoUnit
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WireRulesTest {
    /**
     * One emoji as a surrogate pair: two UTF-16 chars but one code point.
     */
    private val emoji = "\uD83D\uDE00"

    @Test
    fun messageIdIsTrimmedLimitedByCodePointsAndPrintableOnly() {
        assertNull(MessageWireFields.messageId(null))
        // The inner space stays; the leading spaces and the trailing newline are trimmed.
        assertEquals("a b", MessageWireFields.messageId("  a b\n"))
        assertNull(MessageWireFields.messageId(" \t "))
        // Trimmed whitespace does not count; emoji count as one code point each.
        val max = "a".repeat(256)
        assertEquals(max, MessageWireFields.messageId(" $max "))
        // This is 512 chars counted as 256 code points, so it is kept; 257 emoji are one too many.
        assertEquals(emoji.repeat(256), MessageWireFields.messageId(emoji.repeat(256)))
        assertNull(MessageWireFields.messageId(emoji.repeat(257)))
        // Tab, no-break space, zero-width space, private use, lone surrogate, line separator,
        // unassigned.
        for (bad in listOf("\t", "\u00A0", "\u200B", "\uE000", "\uD800", "\u2028", "\u0378")) {
            // assertNull's first argument is its failure message, so a failing case shows the
            // offending character.
            assertNull(bad, MessageWireFields.messageId("a${bad}b"))
        }
        // A rejected character is logged by code point, so the tab case shows up as U+0009.
        assertTrue(ShadowLog.getLogs().any { "U+0009" in it.msg })
    }

    @Test
    fun timestampBoundsAreInclusiveAndFormatHasThreeTruncatedDigits() {
        // now sets the upper bound: timestamps up to one day after it are kept.
        val now = Instant.parse("2024-03-01T10:00:05Z")
        assertNull(MessageWireFields.timestamp(null, now))
        val earliest = MessageWireFields.EARLIEST_TIMESTAMP
        // EARLIEST_TIMESTAMP itself is accepted, so the lower bound is inclusive. One millisecond
        // earlier is dropped.
        assertEquals("2020-01-01T00:00:00.000Z", MessageWireFields.timestamp(earliest, now))
        assertNull(MessageWireFields.timestamp(earliest.minusMillis(1), now))
        val latest = now.plus(1, ChronoUnit.DAYS)
        assertEquals("2024-03-02T10:00:05.000Z", MessageWireFields.timestamp(latest, now))
        assertNull(MessageWireFields.timestamp(latest.plusMillis(1), now))
        // .9999 s becomes .999, not 1.000, so extra digits are cut rather than rounded.
        assertEquals(
            "2024-03-01T10:00:05.999Z",
            MessageWireFields.timestamp(Instant.parse("2024-03-01T10:00:05.9999Z"), now),
        )
    }

    @Test
    fun wholeDpFloorsIntoOneToMaxAndDropsTheRest() {
        // 180.9 dp becomes 180, and a null width stays null.
        assertEquals(AdDimensions(maxHeight = 180, maxWidth = null), AdDimensions.of(180.9.dp, null))
        assertEquals(320, 320.7.dp.wholeDp())
        // Values below 1 are raised to 1 rather than dropped.
        assertEquals(1, 0.4.dp.wholeDp())
        assertEquals(65_535, 65_535.9.dp.wholeDp())
        // Above 65,535 the value is dropped, not clamped; NaN and infinity are dropped as well.
        assertNull(70_000.dp.wholeDp())
        assertNull(Dp(Float.NaN).wholeDp())
        assertNull(Dp(Float.POSITIVE_INFINITY).wholeDp())
    }

    @Test
    fun presentationValuesFallBackByHeightAndFloorClampTapInset() {
        // With no served format, a height under 100 gives Strip, while 100 or more, or no height
        // at all, gives Card.
        assertEquals(AdPresentationValues(format = AdFormat.Strip), AdPresentationValues.from(null, 99))
        assertEquals(AdPresentationValues(format = AdFormat.Card), AdPresentationValues.from(null, 100))
        assertEquals(AdFormat.Card, AdPresentationValues.from(null, null).format)
        // An unknown format falls back by height; a served one wins over the height.
        assertEquals(AdFormat.Strip, AdPresentationValues.from(AdPresentation(format = "Card"), 50).format)
        assertEquals(AdFormat.Strip, AdPresentationValues.from(AdPresentation(format = "strip"), 500).format)
        val served = AdPresentationValues.from(AdPresentation(ctaEnabled = false, ctaVariant = "icon_bounce"), null)
        assertEquals(false, served.sentCtaEnabled)
        assertEquals(CtaVariant.IconBounce, served.sentCtaVariant)
        fun inset(v: Double) = AdPresentationValues.from(AdPresentation(tapInset = v), null).sentTapInset
        // tap_inset is floored and clamped to 0..14: 3.7 gives 3, 20.2 gives 14, -0.5 and 0.5 give
        // 0, and NaN gives null.
        assertEquals(3, inset(3.7))
        assertEquals(14, inset(20.2))
        assertEquals(0, inset(-0.5))
        assertEquals(0, inset(0.5))
        assertNull(inset(Double.NaN))
    }

    @Test
    fun lenientAdapterNullsWrongTypesAndSkipsUnknownKeys() {
        // There are three items: a plain string, then an object whose known keys all have wrong
        // types plus a nested unknown key, then an object with unknown data and tap_inset given as
        // a string.
        val reader = JsonReader.of(
            Buffer().writeUtf8(
                """["not an object",
                {"format":7,"cta_enabled":"yes","cta_variant":true,"tap_inset":"wide","x":{"format":"card"}},
                {"extra":[1,{"a":2}],"format":"strip","cta_enabled":false,"cta_variant":"icon","tap_inset":"2.5"}]""",
            ),
        )
        reader.beginArray()
        // An item that is not an object reads as null instead of failing the whole array.
        assertNull(LenientAdPresentationAdapter.fromJson(reader))
        // Each wrongly typed field becomes null. The nested x object is skipped whole, so its
        // format is not picked up.
        assertEquals(AdPresentation(), LenientAdPresentationAdapter.fromJson(reader))
        // The unknown extra array is skipped, and the string "2.5" is read as the number 2.5.
        assertEquals(AdPresentation("strip", false, "icon", 2.5), LenientAdPresentationAdapter.fromJson(reader))
        // endArray only succeeds if each item was fully consumed, so this also proves that skipped
        // values left the reader in place.
        reader.endArray()

        val out = Buffer()
        LenientAdPresentationAdapter.toJson(JsonWriter.of(out), AdPresentation(format = "card", tapInset = 3.0))
        // Unset fields are left out of the output instead of being written as null.
        assertEquals("""{"format":"card","tap_inset":3.0}""", out.readUtf8())
    }

    @Test
    fun wireValuesMatchExactlyAndCtaFallsBackToControl() {
        val variants = mapOf(
            "control" to CtaVariant.Control,
            "icon" to CtaVariant.Icon,
            "icon_bounce" to CtaVariant.IconBounce,
            "icon_shimmer" to CtaVariant.IconShimmer,
        )
        variants.forEach { (wire, variant) -> assertEquals(variant, CtaVariant.fromWireValue(wire)) }
        // Names must match exactly and in case; null, empty or unknown names all give Control.
        for (other in listOf(null, "", "ICON", "bounce")) {
            assertEquals(CtaVariant.Control, CtaVariant.fromWireValue(other))
        }
        assertEquals(AdFormat.Strip, AdFormat.fromWireValue("strip"))
        assertEquals(AdFormat.Card, AdFormat.fromWireValue("card"))
        // Unlike CtaVariant, AdFormat has no default, so a wrong case or null gives null.
        assertNull(AdFormat.fromWireValue("Strip"))
        assertNull(AdFormat.fromWireValue(null))
    }
}
