/*
 * Placeholders shown while an ad loads: a strip-height one and a card-height one. Both draw plain
 * grey bars inside the same chrome as the ad (adChrome) and carry the accessibility label, when
 * there is one, as their content description.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.EloAdStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Strip-height loading placeholder: thumbnail, two text bars and a CTA bar in one row. */
@Composable
internal fun EloInlineBannerLoadingView(
    style: EloAdStyle,
    accessibilityLabel: String?,
    modifier: Modifier = Modifier,
) {
    LoadingFrame(style, accessibilityLabel, modifier.height(AdSlotMetrics.stripHeight)) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Bar(Modifier.fillMaxHeight().aspectRatio(1f))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Bar(Modifier.fillMaxWidth(0.6f).height(12.dp))
                Bar(Modifier.fillMaxWidth(0.9f).height(10.dp))
            }
            Bar(Modifier.size(width = 72.dp, height = 28.dp))
        }
    }
}

/** Card-height loading placeholder: an image bar beside three text bars. */
@Composable
internal fun EloAdLoadingView(
    style: EloAdStyle,
    accessibilityLabel: String?,
    modifier: Modifier = Modifier,
) {
    LoadingFrame(style, accessibilityLabel, modifier.height(AdSlotMetrics.cardMinimumHeight)) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Bar(Modifier.fillMaxHeight().aspectRatio(1f))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Bar(Modifier.fillMaxWidth(0.7f).height(14.dp))
                Bar(Modifier.fillMaxWidth().height(10.dp))
                Bar(Modifier.fillMaxWidth(0.8f).height(10.dp))
            }
        }
    }
}

/** Full-width ad chrome carrying [accessibilityLabel] as its content description when set. */
@Composable
private fun LoadingFrame(
    style: EloAdStyle,
    accessibilityLabel: String?,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val label = if (accessibilityLabel != null) {
        Modifier.semantics { contentDescription = accessibilityLabel }
    } else {
        Modifier
    }
    Box(modifier.fillMaxWidth().then(label).adChrome(style)) { content() }
}

@Composable
private fun Bar(modifier: Modifier) {
    Box(modifier.background(AdPlaceholderColor, RoundedCornerShape(4.dp)))
}
