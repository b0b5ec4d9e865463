/*
 * Stores the latest layout coordinates for each tap region and for the card container. Callers set
 * both from layout. On request, it converts every region that is still attached into a rectangle
 * in the container's space.
 */
package ad.elo.androidsdk.internal.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Latest [LayoutCoordinates] for the tappable parts of the native card.
 * Coordinates are converted to container-local [Rect]s only when [frames] is
 * called.
 */
internal class AdTapRegions {
    private val regions = HashMap<AdTapRegion, LayoutCoordinates>()
    var container: LayoutCoordinates? = null

    fun set(region: AdTapRegion, coordinates: LayoutCoordinates) {
        // A later call for the same region replaces the earlier coordinates, so each region has at
        // most one entry.
        regions[region] = coordinates
    }

    /**
     * Container-local bounds per attached region. Empty if the container is
     * not set or not attached.
     */
    fun frames(): Map<AdTapRegion, Rect> {
        val local = container ?: return emptyMap()
        if (!local.isAttached) {
            return emptyMap()
        }
        // Detached regions are dropped, not measured. clipBounds = false keeps each region's full
        // size even where the container would clip it.
        return regions
            .filterValues { it.isAttached }
            .mapValues { (_, coords) -> local.localBoundingBoxOf(coords, clipBounds = false) }
    }
}
