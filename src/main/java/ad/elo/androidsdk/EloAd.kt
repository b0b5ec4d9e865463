/*
 * Models an ad whose public fields hold its content, while the click URL, tracker, renderer and
 * release hook are held in an internal Handle. Presentation values are cached on the instance and
 * mirrored into AdPresentationRegistry under the ad's id. Any object with the same id can read
 * them from there. releaseResources runs the release hook at most once per instance.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.AdFormat
import ad.elo.androidsdk.internal.AdPresentationRegistry
import ad.elo.androidsdk.internal.AdPresentationValues
import ad.elo.androidsdk.internal.CtaVariant
import ad.elo.androidsdk.mediation.tracking.AdRenderer
import ad.elo.androidsdk.mediation.tracking.AdTracker
import ad.elo.androidsdk.mediation.tracking.NoopAdTracker

@ConsistentCopyVisibility
public data class EloAd private constructor(
  public val id: String,
  public val creativeId: String,
  public val title: String,
  public val description: String?,
  public val imageUrl: String?,
  public val ctaText: String?,
  private val handle: Handle,
) {
  /**
   * Volatile so that a value set on one thread is seen by readers on other threads without
   * locking.
   */
  @Volatile
  private var loadedPresentation: AdPresentationValues? = null
  private val releaseLock = Any()
  /**
   * Guarded by releaseLock and never reset, so every call after the first does nothing.
   */
  private var released = false

  public constructor(
    id: String,
    creativeId: String,
    title: String,
    description: String?,
    imageUrl: String?,
    ctaText: String? = null,
    clickUrl: String,
    tracker: AdTracker,
    renderer: AdRenderer? = null,
    onRelease: (() -> Unit)? = null,
  ) : this(
    id = id,
    creativeId = creativeId,
    title = title,
    description = description,
    imageUrl = imageUrl,
    ctaText = ctaText,
    handle = Handle(
      clickUrl = clickUrl,
      tracker = tracker,
      renderer = renderer,
      onRelease = onRelease,
    ),
  )

  /**
   * Overload for ads with no tracking: it passes NoopAdTracker and no release hook.
   */
  public constructor(
    id: String,
    creativeId: String,
    title: String,
    description: String?,
    imageUrl: String?,
    ctaText: String? = null,
    clickUrl: String,
    renderer: AdRenderer? = null,
  ) : this(
    id = id,
    creativeId = creativeId,
    title = title,
    description = description,
    imageUrl = imageUrl,
    ctaText = ctaText,
    clickUrl = clickUrl,
    tracker = NoopAdTracker,
    renderer = renderer,
  )

  internal val clickUrl: String
    get() = handle.clickUrl

  internal val tracker: AdTracker
    get() = handle.tracker

  internal val renderer: AdRenderer?
    get() = handle.renderer

  internal val onRelease: (() -> Unit)?
    get() = handle.onRelease

  /**
   * Grouped into one private constructor parameter, so these members stay out of the public API
   * but still count in data-class equals and hashCode.
   */
  internal data class Handle(
    val clickUrl: String,
    val tracker: AdTracker,
    val renderer: AdRenderer?,
    val onRelease: (() -> Unit)?,
  )

  /**
   * Reads use the instance cache first and fall back to the registry entry for id. Writes update
   * both, so other objects with this id see the value.
   */
  internal var presentation: AdPresentationValues
    get() = loadedPresentation
      ?: AdPresentationRegistry.get(id)
    set(value) {
      loadedPresentation = value
      AdPresentationRegistry.set(id, value)
    }

  internal val format: AdFormat
    get() = presentation.format

  internal val ctaVariant: CtaVariant
    get() = presentation.ctaVariant

  /** Invokes the release hook at most once, outside the lock. */
  public fun releaseResources() {
    // The first caller gets the hook and sets released. Later or concurrent callers get null.
    val release = synchronized(releaseLock) {
      if (released) {
        null
      } else {
        released = true
        onRelease
      }
    }
    release?.invoke()
  }
}
