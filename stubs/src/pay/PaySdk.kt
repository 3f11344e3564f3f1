// Stand-in for the payment and ad SDK, which is not to be had here: it answers unpaid. Only a
// test's own call may set paymentAvailable or adShowable; a launch never pays.
package pay

import android.content.Context

class PaySdk private constructor() {
    private var listener: LogListener? = null
    var paymentAvailable = false
    var adShowable = false

    fun init(context: Context, listener: LogListener) {
        this.listener = listener
        listener.onLog("PaySdk", "init ${context.packageName}")
    }

    fun isAdShowable(context: Context): Boolean = adShowable

    fun isPaymentAvailable(): Boolean = paymentAvailable

    /** No purchase goes through: the result is always false. */
    fun launch(context: Context, json: String, callback: (Boolean) -> Unit) {
        listener?.onLog("PaySdk", "launch (stand-in, unpaid): $json")
        callback(false)
    }

    companion object {
        val instance: PaySdk by lazy { PaySdk() }
    }
}
