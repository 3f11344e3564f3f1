/*
 * Returns the system lookup reordered with IPv4 first; sortedBy is stable, so order within each
 * family stays.
 */
package app.network

import okhttp3.Dns
import java.net.Inet4Address
import java.net.InetAddress

/** The system's lookup with IPv4 addresses first, since many networks still route IPv6 badly. */
class DnsResolver : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        Dns.SYSTEM.lookup(hostname).sortedBy { if (it is Inet4Address) 0 else 1 }
}
