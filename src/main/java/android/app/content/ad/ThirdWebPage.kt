/*
 * Opens the Intent's "url" in a WebHelper page with no game bridge attached. Back moves through
 * the WebView's history and closes the page when there is nothing left to go back to.
 */
package android.app.content.ad

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity

/** A plain web page in the app for the "url" of its Intent (third-party games, links). */
class ThirdWebPage : FragmentActivity() {
    private lateinit var webHelper: WebHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webHelper = WebHelper(this)
        setContentView(webHelper.root)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webHelper.webView.canGoBack()) webHelper.webView.goBack() else finish()
            }
        })
        webHelper.webView.loadUrl(intent.getStringExtra("url").orEmpty())
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, while its window still exists.
        webHelper.webView.destroy()
        super.onDestroy()
    }
}
