package app.bridge

import android.webkit.WebView

/** The page that holds the game's WebView, as GameBridge and OneSignalManager reach it. */
interface WebHost {
    /** Runs the block with the WebView on the main thread. */
    fun runOnWebView(block: (WebView) -> Unit)

    /** Runs the JavaScript in the page. */
    fun evaluateJs(js: String)
}
