// Stand-in for the Adjust SDK, which is not to be had here: it records the player ids it was
// asked to track.
package tracking

import network.utils.TrackingConfig

object AdjustTracker {
    val trackedUserIds = mutableListOf<String>()

    fun trackAdjustKey() {
        trackedUserIds.add(TrackingConfig.getUserId())
    }
}
