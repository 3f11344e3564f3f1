/*
 * Holds the project config as parsed from the server; host is null until the server sets it.
 */
package android.app.content.data

/** The project config the report server gives (GET project_conf); reports go to voucher.host. */
class ReportConfig {
    var voucher: Voucher = Voucher()

    class Voucher {
        var host: String? = null
    }
}
