/*
 * Hosts the game in a full-screen WebView and connects it to GameBridge. onCreate builds the
 * WebHelper views, gives the bridge both this activity and this page, registers the bridge under
 * BRIDGE_NAME and only then loads the Intent's address. Back presses, resume and pause are
 * forwarded to the bridge. The bridge and OneSignalManager reach the WebView through runOnWebView
 * and evaluateJs, which always run on the main thread.
 */
package android.app.content.ad

import android.app.content.helper.OneSignalManager
import android.app.content.utils.ext.AppPrefs
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import app.bridge.GameBridge
import app.bridge.WebHost
import app.gamelauncher.GameLauncher
import network.utils.SystemUtils
import utils.WindowUtils

/**
 * The game page: a WebView that loads the "url" of its Intent, with GameBridge registered as the
 * page's JavaScript interface.
 */
class ShowAdPage : FragmentActivity(), WebHost, AdPageController {
    lateinit var webHelper: WebHelper
        private set
    private lateinit var bridge: GameBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the first layout already uses it; the saved orientation
        // wins, and GameLauncher.orientation is used only when none is saved (getString gives "").
        SystemUtils.setOrientation(this, AppPrefs.prefs.getString(SystemUtils.ORIENTATION_KEY).ifEmpty { GameLauncher.orientation })
        super.onCreate(savedInstanceState)
        WindowUtils.setupFullscreen(this)
        webHelper = WebHelper(this)
        setContentView(webHelper.root)
        bridge = GameBridge(this)
        bridge.setActivity(this)
        bridge.setAdPage(this)
        // Registered before loadUrl because WebView exposes an added interface only to pages
        // loaded after the call.
        webHelper.webView.addJavascriptInterface(bridge, BRIDGE_NAME)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = bridge.goBack()
        })
        webHelper.webView.loadUrl(intent.getStringExtra("url").orEmpty())
    }

    override fun onResume() {
        super.onResume()
        webHelper.webView.onResume()
        bridge.onResume()
    }

    override fun onPause() {
        // Paused in the reverse order of onResume: the bridge first, then the WebView.
        bridge.onPause()
        webHelper.webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Cleared only while it still points at this page, so a newer page that has already taken
        // it keeps its reference.
        if (OneSignalManager.jsBridge === this) OneSignalManager.jsBridge = null
        webHelper.webView.destroy()
        super.onDestroy()
    }

    /**
     * runOnUiThread runs the block at once on the main thread and posts it from any other thread.
     */
    override fun runOnWebView(block: (WebView) -> Unit) = runOnUiThread { block(webHelper.webView) }

    override fun evaluateJs(js: String) = runOnWebView { it.evaluateJavascript(js, null) }

    override fun refresh() = webHelper.reload()

    companion object {
        /** The name the page's JavaScript calls the bridge by. */
        const val BRIDGE_NAME = "GameBridge"
    }
}
