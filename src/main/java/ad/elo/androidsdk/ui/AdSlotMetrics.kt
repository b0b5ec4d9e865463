package ad.elo.androidsdk.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Heights of the ad layouts: the one-row strip and the smallest room a card needs. */
internal object AdSlotMetrics {
    val stripHeight: Dp = 64.dp
    val cardMinimumHeight: Dp = 100.dp
}
