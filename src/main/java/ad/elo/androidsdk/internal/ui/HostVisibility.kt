package ad.elo.androidsdk.internal.ui

/** Whether the host view can show an impression; [epoch] counts the changes. */
internal data class HostVisibility(val visible: Boolean, val epoch: Int = 0) {
    /** The same value when [visible] is unchanged, else the new value with the next epoch. */
    fun updating(visible: Boolean): HostVisibility =
        if (visible == this.visible) this else HostVisibility(visible, epoch + 1)
}
