/*
 * Value record of an ad's position, size, window size and visible fraction.
 */
package ad.elo.androidsdk.internal

data class AdViewabilitySnapshot(
  val x: Float,
  val y: Float,
  val width: Float,
  val height: Float,
  val windowWidth: Float,
  val windowHeight: Float,
  val visibleFraction: Float,
)
