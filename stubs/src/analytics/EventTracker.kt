// Stand-in for the event analytics SDK, which is not to be had here: it records the events.
package analytics

object EventTracker {
    val events = mutableListOf<String>()

    fun start() {
        events.add("start")
    }

    fun trackEnterGame() {
        events.add("enter_game")
    }
}
