/*
 * Declares two chrome values, Standard and Bare, with no other members.
 */
package ad.elo.androidsdk

public enum class EloAdChrome {
  Standard,
  Bare,
}
