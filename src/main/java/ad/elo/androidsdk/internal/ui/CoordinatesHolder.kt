/*
 * Provides a single mutable slot for layout coordinates, which starts out null.
 */
package ad.elo.androidsdk.internal.ui

import androidx.compose.ui.layout.LayoutCoordinates

/** Mutable holder for a [LayoutCoordinates] value. */
internal class CoordinatesHolder {
    var value: LayoutCoordinates? = null
}
