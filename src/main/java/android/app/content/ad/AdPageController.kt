/*
 * Lets the bridge ask the game page to reload; ShowAdPage does this by reloading its WebHelper.
 */
package android.app.content.ad

/** The game page as the bridge's refresh reaches it. */
interface AdPageController {
    fun refresh()
}
