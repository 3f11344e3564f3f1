// Stand-in for the payment SDK's log listener (the billing service is not to be had here).
package pay

interface LogListener {
    fun onLog(tag: String, msg: String)

    fun onError(tag: String, msg: String, e: Throwable?)
}
