/*
 * Robolectric tests of GameLauncher. One sets the ad id, drains the main looper, and expects both
 * trackers started once and the id in the Sentry user. The other maps brands to game type names
 * and checks which brand source wins.
 */
package app.gamelauncher

import analytics.*
import android.app.content.utils.ext.AppPrefs
import android.os.Looper
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameLauncherTest {
    @Test
    fun sentryUserAndTrackersStartOnceTheAdIdIsFetched() {
        AnalyticsTracker.adId = "ad-1"
        assertEquals(0, EventTracker.events.size)
        // Nothing may start before this: the assertion above checks that no event exists until the
        // posted main-thread work runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("start", "start"), AnalyticsTracker.events + EventTracker.events)
        Sentry.configureScope { assertEquals("ad-1", it.user!!.data!!["google_adid"]) }
    }

    @Test
    fun gameTypeByBrandAndBrandFromMemoryThenSavedThenBuild() {
        mapOf("r5" to "R5", "pkm" to "R5M", "gr" to "GR", "other" to "R5")
            .forEach { (brand, type) -> GameLauncher.setBrandChannel(brand, "c"); assertEquals(brand, type, GameLauncher.getGameTypeName()) }
        AppPrefs.prefs.putString("sp_brand", "gr")
        assertEquals("other", GameLauncher.getBrand())
        GameLauncher.setBrandChannel("", "")
        // Clearing the in-memory brand with empty strings is expected to give "r5", not the "gr"
        // saved above; only a save made after the clearing is returned.
        assertEquals("r5", GameLauncher.getBrand())
        AppPrefs.prefs.putString("sp_brand", "gr")
        assertEquals("gr", GameLauncher.getBrand())
    }
}
