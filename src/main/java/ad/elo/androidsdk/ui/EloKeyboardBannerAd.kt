/*
 * Shows a sponsored banner in the keyboard/input area using Compose. EloKeyboardBannerAd forwards
 * its arguments to KeyboardBannerSlot with the default strip height. KeyboardBannerSlot turns the
 * size limits into AdDimensions and gets an owned ad result with a loading flag. If there is
 * neither a loaded ad nor a wanted placeholder, it emits nothing. Otherwise it draws the ad, or a
 * loading view chosen by the height limit, inside a modifier that clips the content and caps its
 * height.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.EloAdDisclosure
import ad.elo.androidsdk.EloAdStyle
import ad.elo.androidsdk.internal.AdDimensions
import ad.elo.androidsdk.internal.AdFormat
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Height cap applied by bannerSlotHeight; it is separate from the maxHeight passed to
 * KeyboardBannerSlot.
 */
private val MaxContentHeight = 140.dp

/**
 * Strip height used by the default keyboard banner slot.
 */
val KeyboardBannerMaxHeight: Dp = AdSlotMetrics.stripHeight

/**
 * Clips the content and caps its reported height at [MaxContentHeight].
 */
private fun Modifier.bannerSlotHeight(): Modifier = clipToBounds()
    .layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
        // The child is measured with no height limit, so a 200dp child reports 140dp and
        // clipToBounds hides the rest, while a 60dp child keeps 60dp.
        val height = placeable.height.coerceAtMost(MaxContentHeight.roundToPx())
        layout(placeable.width, height) {
            // Placing the child at the origin means any clipping trims the bottom of the content.
            placeable.place(0, 0)
        }
    }

/**
 * Small banner for the input/keyboard area.
 *
 * Renders nothing unless an ad is loaded or a loading placeholder is shown.
 */
@Composable
fun EloKeyboardBannerAd(
    messages: List<ChatMessage>,
    modifier: Modifier = Modifier,
    contextObjects: List<ContextObject> = emptyList(),
    style: EloAdStyle = EloAdStyle.Default,
    sponsoredLabel: EloAdDisclosure = EloAdDisclosure.default,
    showLoadingPlaceholder: Boolean = true,
    loadingAccessibilityLabel: String? = "Loading sponsored content",
    onResult: (AdResult) -> Unit = {},
) = KeyboardBannerSlot(
    messages = messages,
    contextObjects = contextObjects,
    style = style,
    sponsoredLabel = sponsoredLabel,
    showLoadingPlaceholder = showLoadingPlaceholder,
    loadingAccessibilityLabel = loadingAccessibilityLabel,
    onResult = onResult,
    modifier = modifier,
)

/**
 * Constraint-aware slot version of [EloKeyboardBannerAd].
 */
@Composable
fun KeyboardBannerSlot(
    messages: List<ChatMessage>,
    modifier: Modifier = Modifier,
    contextObjects: List<ContextObject> = emptyList(),
    maxHeight: Dp? = KeyboardBannerMaxHeight,
    maxWidth: Dp? = null,
    style: EloAdStyle = EloAdStyle.Default,
    sponsoredLabel: EloAdDisclosure = EloAdDisclosure.default,
    showLoadingPlaceholder: Boolean = true,
    loadingAccessibilityLabel: String? = "Loading sponsored content",
    onResult: (AdResult) -> Unit = {},
) {
    val constraints = AdDimensions.of(maxHeight, maxWidth)
    // Supplies the result and isLoading values read below, and reports results through onResult.
    val ownedAd = rememberOwnedAdResult(messages, contextObjects, constraints, onResult)
    val ad = (ownedAd.result as? AdResult.Loaded)?.ad
    // A loaded ad always shows, but while loading with showLoadingPlaceholder false nothing is
    // drawn, and a finished result that is not Loaded draws nothing too.
    val shouldShow = ad != null || (ownedAd.isLoading && showLoadingPlaceholder)
    if (!shouldShow) return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
    ) {
        // The height cap comes before the paddings, so the 12dp vertical padding counts toward the
        // 140dp limit.
        val slotModifier = Modifier
            .bannerSlotHeight()
            .padding(horizontal = 16.dp)
            .padding(top = 4.dp, bottom = 8.dp)

        if (ad != null) {
            // The ad's own format picks the layout here, not the format derived from the
            // constraints.
            AdContentView(
                ad = ad,
                format = ad.format,
                style = style,
                sponsoredLabel = sponsoredLabel,
                modifier = slotModifier,
            )
        } else if (AdFormat.fallback(constraints.maxHeight) == AdFormat.Strip) {
            // A strip-shaped placeholder is used when the fallback format for the height limit is
            // Strip.
            EloInlineBannerLoadingView(style = style, accessibilityLabel = loadingAccessibilityLabel, modifier = slotModifier)
        } else {
            // Any other fallback format gets the general loading view.
            EloAdLoadingView(style = style, accessibilityLabel = loadingAccessibilityLabel, modifier = slotModifier)
        }
    }
}
