/*
 * Describes the device's network condition as a JSON string, built from ConnectivityManager
 * capabilities, the active transport, per-interface IPv4 addresses and Wi-Fi signal strength.
 * getNetworkState combines isNetConnected, isOpenVpn, getIpAddresses, getNetworkType and
 * getWifiRssi, and isNetConnected caches its answer in netConnected. registerNetworkCallback
 * re-runs these checks as matching networks appear, change or drop, and asks ReportLogManager to
 * deal with error reports when one becomes available. The connectivity manager is fetched lazily
 * from the GameLauncher context, so that context must exist before the first call.
 */
package network.utils

import android.app.content.net.log.ReportLogManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import app.gamelauncher.GameLauncher
import logging.Logger
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URI
import java.net.URISyntaxException
import java.util.Collections
import org.json.JSONObject

object NetworkUtils {

    private const val NAME = "NetworkUtils"

    @JvmStatic
    var netConnected: Boolean = false
        private set

    @JvmStatic
    fun getNetworkState(): String {
        GameLauncher.checkInitialized()
        val jsonObject = JSONObject()
        // An exception stops the filling midway, so the returned JSON may hold only the keys put
        // before it: if getNetworkType throws, the result has isNetConnected, isOpenVpn and ip but
        // no networkType.
        try {
            val connected = isNetConnected()
            jsonObject.put("isNetConnected", connected)
            jsonObject.put("isOpenVpn", isOpenVpn())
            jsonObject.put("ip", getIpAddresses())
            // A network that is active but not validated is still reported as NONE. Because
            // getNetworkType checks VPN first, a VPN running over Wi-Fi reports VPN and gets no
            // wifiRssi.
            if (connected) {
                val networkType = getNetworkType()
                jsonObject.put("networkType", networkType)
                if ("WIFI" == networkType) {
                    jsonObject.put("wifiRssi", getWifiRssi(GameLauncher.getContext()))
                }
            } else {
                jsonObject.put("networkType", "NONE")
            }
        } catch (e: Exception) {
            Logger.e(NAME, "getNetworkState: ", e)
        }
        val networkState = jsonObject.toString()
        Logger.d(NAME, "getNetworkState: $networkState")
        return networkState
    }

    /**
     * Created on first use, so the GameLauncher context must be set before any method here runs.
     */
    private val lazyConnectivityManager = lazy { createConnectivityManager() }
    private val connectivityManager get() = lazyConnectivityManager.value

    private fun createConnectivityManager(): ConnectivityManager {
        return GameLauncher.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    @JvmStatic
    fun isNetConnected(): Boolean {
        var result = false
        // No active network, or no capabilities for it, caches false and returns false before any
        // logging.
        val nc = connectivityManager.activeNetwork?.let {
            connectivityManager.getNetworkCapabilities(it)
        } ?: return false.also { netConnected = it }
        val hasInternetCapability = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val hasValidatedCapability = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        Logger.d(
            NAME, "isNetConnected: hasCapability(NET_CAPABILITY_INTERNET)=${hasInternetCapability}"
        )
        Logger.d(
            NAME,
            "isNetConnected: hasCapability(NET_CAPABILITY_VALIDATED)=${hasValidatedCapability}"
        )
        // Both capabilities are required, so a network that offers internet but has not passed
        // validation counts as disconnected.
        result = hasInternetCapability && hasValidatedCapability
        netConnected = result
        return result
    }

    /**
     * Stands in "N/A" wherever hostAddress is null, for example inside the DNS server list.
     */
    private fun InetAddress.toHostString(): CharSequence = this.hostAddress ?: "N/A"

    private fun getWifiRssi(context: Context): Int {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wm.connectionInfo.rssi
    }

    fun getMobileNetworkType(): String {
        // Without network info the answer is the generic "MOBILE"; subtypes not listed below give
        // "UNKNOWN".
        val info = connectivityManager.activeNetworkInfo ?: return "MOBILE"
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN -> "2G"

            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"

            TelephonyManager.NETWORK_TYPE_LTE -> "4G"
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            else -> "UNKNOWN"
        }
    }

    fun getDnsServerList(): String? {
        val activeNetwork = connectivityManager.activeNetwork
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
        // Null when the active network has no link properties; otherwise the servers are joined
        // with ", ", and an empty list gives an empty string.
        return linkProperties?.dnsServers?.joinToString { it.toHostString() }
    }

    //    wifi 4g 5g vpn other none
    fun getNetworkType(): String {
        val activeNetwork = connectivityManager.activeNetwork ?: return "NONE"
        val nc = connectivityManager.getNetworkCapabilities(activeNetwork)
            ?: return "UNKNOWN"

        // The order decides mixed cases: a network carrying both VPN and WIFI transports reports
        // VPN, and cellular is resolved to a generation only when neither VPN nor WIFI is present.
        return when {
            nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> getMobileNetworkType()
            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "UNKNOWN"
        }
    }

    fun getDomainName(url: String): String? {
        try {
            val uri = URI(url)
            val domain = uri.host
            return domain ?: run {
                if (url.contains("://")) return null
                var temp = url
                if (url.contains("/")) temp = url.substringBefore("/")
                if (temp.contains("@")) temp = temp.substringAfter("@")
                return if (temp.contains(":")) temp.substringBefore(":") else temp
            }
        } catch (e: URISyntaxException) {
            Logger.w(NAME, "URISyntaxException for URL: $url - ${e.message}")
            return if (!url.contains("://") && url.contains(".")) {
                var temp = url
                if (url.contains("/")) temp = url.substringBefore("/")
                if (temp.contains("@")) temp = temp.substringAfter("@")
                if (temp.contains(":")) temp = temp.substringBefore(":")
                temp.removePrefix("www.")
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.w(NAME, "getDomainName: Error parsing domain for URL: $url - ${e.message}")
            return null
        }
    }

    /**
     * Also true when an interface named tun0 is up with a non-loopback IPv4 address, since only
     * such interfaces become keys in getIpAddresses.
     */
    fun isOpenVpn(): Boolean {
        val ipAddresses = getIpAddresses()
        val networkType = getNetworkType()
        // a tun0 interface also counts as an active VPN
        return networkType == "VPN" || ipAddresses.has("tun0")
    }

    fun registerNetworkCallback() {
        // Looks the manager up directly instead of through the lazy property. Each call registers
        // one more callback, and nothing here unregisters it.
        val cm = GameLauncher.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The request needs the INTERNET capability and matches networks on either the WIFI or the
        // CELLULAR transport.
        cm.registerNetworkCallback(NetworkRequest.Builder().apply {
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        }.build(), object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                Logger.d(NAME, "registerNetworkCallback onAvailable: ")
                // Called for its side effects, refreshing netConnected and logging the state; the
                // returned string is discarded.
                getNetworkState()
                ReportLogManager.instance.dealErrorReports()
            }

            override fun onCapabilitiesChanged(
                network: Network, capabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, capabilities)
                Logger.d(
                    NAME,
                    "registerNetworkCallback onCapabilitiesChanged: ${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}"
                )
                // A network is validated after onAvailable, so netConnected is refreshed here too.
                isNetConnected()
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                Logger.d(NAME, "registerNetworkCallback onLost: ")
                // Recomputes from whatever network is now active, which may be a different one
                // from the network that was lost.
                getNetworkState()
            }
        }
        )
    }

    /**
     * Maps interface name to IPv4 address. put replaces earlier values, so an interface with two
     * IPv4 addresses keeps only the last one.
     */
    fun getIpAddresses(): JSONObject {
        val json = JSONObject()
        try {
            val interfaces: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())

            for (netInterface in interfaces) {
                if (!netInterface.isUp || netInterface.isLoopback) continue

                val addresses: List<InetAddress> =
                    Collections.list(netInterface.inetAddresses)

                for (address in addresses) {
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        json.put(netInterface.name, address.hostAddress)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return json
    }

}
