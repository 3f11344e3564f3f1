/*
 * Tests NetworkUtils' connected flag and state JSON on Wi-Fi and then VPN, using Robolectric
 * shadows. state checks that ip is an object and removes it, so the rest compares as an exact
 * string.
 */
package network.utils

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.*
import android.net.wifi.WifiManager
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    private fun state() = JSONObject(NetworkUtils.getNetworkState()).apply { assertTrue(remove("ip") is JSONObject) }.toString()

    @Test
    fun stateOnWifiAndVpnAfterTheCallback() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).run { addTransportType(TRANSPORT_WIFI); addCapability(NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setRssi(-55) })

        // Exactly one network callback must already be registered; the test calls it by hand.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onAvailable(cm.activeNetwork!!)
        // Being available alone is not enough: netConnected turns true only once the capabilities
        // include VALIDATED.
        assertFalse(NetworkUtils.netConnected)
        shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED)
        callback.onCapabilitiesChanged(cm.activeNetwork!!, caps)
        assertTrue(NetworkUtils.netConnected)
        assertEquals("""{"isNetConnected":true,"isOpenVpn":false,"networkType":"WIFI","wifiRssi":-55}""", state())
        shadowOf(caps).addTransportType(TRANSPORT_VPN)
        // No callback follows this change, yet the state reads VPN and drops wifiRssi, so it is
        // expected to follow the current capabilities.
        assertEquals("""{"isNetConnected":true,"isOpenVpn":true,"networkType":"VPN"}""", state())
    }
}
